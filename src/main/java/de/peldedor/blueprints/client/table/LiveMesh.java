package de.peldedor.blueprints.client.table;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * The live-preview mesh. A requested block list is gathered after a debounce, optionally on
 * {@link #BACKGROUND}, and then baked; the previous mesh keeps drawing until its replacement has
 * been baked.
 */
final class LiveMesh implements AutoCloseable {
    /** A single low-priority daemon thread that gathers block lists. */
    static final ExecutorService BACKGROUND =
            Executors.newSingleThreadExecutor(r -> {
                // As a daemon thread it never keeps the game from exiting, and minimum priority
                // keeps it from taking time away from rendering.
                Thread t = new Thread(r, "Architect Blueprints preview");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });

    @Nullable
    private Object key;

    @Nullable
    private Supplier<List<BlockMesh.Entry>> pending;

    @Nullable
    private CompletableFuture<List<BlockMesh.Entry>> future;

    @Nullable
    private BlockMesh.Baking baking;

    @Nullable
    private BlockMesh mesh;

    @Nullable
    private String error;

    private boolean pendingOffThread;

    private long startAt;
    private int lastCount;
    /**
     * Volatile, so gathering code on BACKGROUND can read the latest token through current() and
     * stop early once its result is stale.
     */
    private volatile int generation;

    /** The current token; it advances on every new {@link #request} and on {@link #clear}. */
    int generation() {
        return generation;
    }

    /** Whether {@code generation} is still the latest request. */
    boolean current(int generation) {
        return this.generation == generation;
    }

    /**
     * Asks for the mesh of {@code key}; a key equal to the current one changes nothing. The block
     * list is gathered only once {@code debounce} milliseconds have passed.
     *
     * @return the generation token of this request
     */
    int request(Object key, boolean offThread, long debounce, Supplier<List<BlockMesh.Entry>> blocks) {
        // An equal key keeps the running work and returns the same token, so callers may
        // re-request every frame.
        if (Objects.equals(key, this.key)) return generation;
        this.key = key;
        generation++;
        this.pending = blocks;
        this.pendingOffThread = offThread;
        // Every new request pushes the start time back, so rapid key changes gather only once,
        // after the last one settles.
        this.startAt = System.currentTimeMillis() + debounce;
        return generation;
    }

    void clear() {
        // Advancing the token makes in-flight work from earlier requests stale as seen by
        // current().
        generation++;
        key = null;
        pending = null;
        // A running background future is dropped here, not cancelled; its result is never read
        // because the field no longer points to it.
        future = null;
        if (baking != null) {
            baking.cancel();
            baking = null;
        }
        if (mesh != null) {
            mesh.close();
            mesh = null;
        }
        error = null;
        lastCount = 0;
    }

    /** Starts the producer once its debounce has run out, and bakes a finished block list. */
    void tick() {
        // Only one gather runs at a time; a request made while a future is pending waits until
        // that future has been consumed.
        if (pending != null && future == null && System.currentTimeMillis() >= startAt) {
            Supplier<List<BlockMesh.Entry>> gather = pending;
            pending = null;
            if (pendingOffThread) {
                future = CompletableFuture.supplyAsync(gather, BACKGROUND);
            } else {
                // Gathered on this thread; a failure is kept as a failed future.
                try {
                    future = CompletableFuture.completedFuture(gather.get());
                } catch (RuntimeException e) {
                    future = CompletableFuture.failedFuture(e);
                }
            }
        }
        if (future != null && future.isDone()) {
            var done = future;
            future = null;
            List<BlockMesh.Entry> entries;
            try {
                // join wraps failures from supplyAsync in CompletionException, so the real cause
                // is taken from getCause below.
                entries = done.join();
                error = null;
            } catch (RuntimeException e) {
                // Keep the failure's message to show, and bake an empty mesh.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                error = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
                entries = List.of();
            }
            lastCount = entries.size();
            // A newer bake replaces an older one, so an out-of-date mesh can never arrive after a
            // newer one.
            if (baking != null) baking.cancel();
            final BlockMesh.Baking[] self = new BlockMesh.Baking[1];
            // The array lets the callback compare against its own Baking handle, which exists only
            // after bake returns; a superseded bake's callback leaves the newer handle in place.
            self[0] = BlockMesh.bake(entries, m -> {
                // The old mesh is closed only when its replacement arrives, so something is always
                // drawn in between.
                if (mesh != null) mesh.close();
                mesh = m;
                if (baking == self[0]) baking = null;
            });
            baking = self[0];
        }
    }

    /** The mesh to draw; null until the first bake finishes. */
    @Nullable
    BlockMesh mesh() {
        return mesh;
    }

    boolean busy() {
        // True from the request until the bake finishes, including the debounce wait.
        return pending != null || future != null || baking != null;
    }

    @Nullable
    String error() {
        return error;
    }

    int count() {
        return lastCount;
    }

    @Override
    public void close() {
        clear();
    }
}
