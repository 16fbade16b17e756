package de.peldedor.blueprints.kit;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * A single low-priority background thread with one queue.
 * <p>
 * Tasks run off-thread and hand their result back as a main-thread
 * {@link Runnable} that {@link #drain} executes. Every task receives a
 * {@link BooleanSupplier} that turns true once the worker moved past the
 * generation the task was submitted for: a queued or running task for a stale
 * generation can bail out quickly instead of holding the thread.
 * <p>
 * Task results whose generation has gone stale in the meantime never run; a
 * task's <em>error</em> is logged only while its generation is still current.
 * A stuck task is handled by {@link #abandon}, which starts a fresh worker
 * past it; {@link #healthy} reports when too many stuck threads piled up (see
 * {@link #MAX_ABANDONED}).
 */
final class KitWorker {
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final AtomicInteger THREADS = new AtomicInteger();

    /** Number of still-alive abandoned threads at which {@link #healthy}
     *  reports false. */
    static final int MAX_ABANDONED = 2;

    private final Queue<Runnable> results = new ConcurrentLinkedQueue<>();
    private ExecutorService executor;
    private volatile int generation;
    /** Label of the task currently on the worker thread (null while idle). */
    private volatile @Nullable String running;
    private volatile long runningSince;
    /** Open tasks — submitted and not yet finished, queued or running. */
    private final AtomicInteger open = new AtomicInteger();
    /** The live worker thread; handed to quarantine by {@link #abandon}. */
    private volatile @Nullable Thread thread;

    private ExecutorService newExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            // The shared counter gives every replacement thread a distinct name, since abandon
            // creates new ones.
            Thread t = new Thread(r, "Architect Blueprints structure kits #" + THREADS.incrementAndGet());
            // Daemon threads never keep the JVM alive, which matters for quarantined threads that
            // may never finish.
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY + 1);
            // The newest thread is recorded so abandon can quarantine whatever thread is running
            // right now.
            thread = t;
            return t;
        });
    }

    /**
     * Queues a background task. {@code task} runs off-thread with the staleness
     * supplier and returns a main-thread hand-off (or null); it is dropped
     * entirely when the worker has moved past the submitting generation.
     * Failures are logged unless the generation went stale first.
     */
    synchronized void submit(String name, Function<BooleanSupplier, Runnable> task) {
        // The generation and the open counter are captured when the task is submitted, so the task
        // checks against the state it was queued under and not whatever state exists later.
        int gen = generation;
        AtomicInteger counter = open;
        counter.incrementAndGet();
        executor.execute(() -> {
            // A task that is still queued after abandon or shutdown returns without doing any
            // work.
            if (gen != generation) {
                return;
            }
            running = name;
            runningSince = System.nanoTime();
            BooleanSupplier cancelled = () -> gen != generation;
            try {
                Runnable apply = task.apply(cancelled);
                // The generation is checked again after the work, because it may have gone stale
                // while the task was running.
                if (apply != null && gen == generation) {
                    results.add(apply);
                }
            } catch (Throwable e) {
                if (gen == generation) {
                    LOGGER.warn("Structure kit: background task {} failed", name, e);
                }
            } finally {
                // A stale task must not clear running or decrement, since abandon already reset
                // both for the new generation and a late decrement would push open below zero.
                if (gen == generation) {
                    running = null;
                    counter.decrementAndGet();
                }
            }
        });
    }

    /** Runs pending results on the main thread with a time budget. */
    void drain(long budgetNanos) {
        long start = System.nanoTime();
        Runnable r;
        while ((r = results.poll()) != null) {
            r.run();
            // The budget is checked after each result, so at least one result always runs and the
            // last one may overrun the budget.
            if (System.nanoTime() - start > budgetNanos) {
                break;
            }
        }
    }

    boolean hasResults() {
        return !results.isEmpty();
    }

    /** Label of the current task, or null. */
    @Nullable String running() {
        return running;
    }

    long runningMillis() {
        // Divides nanoseconds by 1,000,000 to get milliseconds; for example 2,500,000 ns gives 2
        // ms.
        return running == null ? 0 : (System.nanoTime() - runningSince) / 1_000_000;
    }

    /**
     * Nothing queued, nothing running. Hand-off results that already arrived
     * are not counted; callers check {@link #hasResults} themselves.
     */
    boolean idle() {
        return open.get() == 0;
    }

    KitWorker() {
        executor = newExecutor();
    }

    private final List<Thread> abandonedThreads = new ArrayList<>();

    /** False once {@link #MAX_ABANDONED} worker threads handed over by
     *  {@link #abandon} are still alive. Prunes dead ones on the way. */
    synchronized boolean healthy() {
        abandonedThreads.removeIf(t -> !t.isAlive());
        return abandonedThreads.size() < MAX_ABANDONED;
    }

    /**
     * Hands the current worker thread over to quarantine and starts a fresh
     * worker. Queued tasks are dropped, pending results of the old generation
     * are no longer queued.
     */
    synchronized void abandon() {
        // Incrementing the generation makes every outstanding task, queued or running, stale at
        // once.
        generation++;
        running = null;
        open.set(0);
        Thread t = thread;
        if (t != null) {
            abandonedThreads.add(t);
        }
        // shutdownNow interrupts the thread, but a task that ignores the interrupt keeps its
        // thread alive, and healthy later counts it.
        executor.shutdownNow();
        executor = newExecutor();
    }

    synchronized void shutdown() {
        generation++;
        running = null;
        open.set(0);
        executor.shutdownNow();
        // Unlike abandon, shutdown also discards results that already arrived, and it starts no
        // new executor.
        results.clear();
    }
}
