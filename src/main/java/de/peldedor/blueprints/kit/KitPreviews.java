package de.peldedor.blueprints.kit;

import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Budgeted thumbnail rendering. Every preview request lands in a per-player
 * FIFO queue with a cap; the server tick drains the queues round-robin against
 * a time budget, so any burst of thumbnails is rendered in the background.
 */
public final class KitPreviews {
    /** Per-server-tick budget for all preview work combined. */
    static final long BUDGET_NANOS = 4_000_000L;
    /** Queue cap per player; the oldest request above the cap is answered BUSY. */
    static final int MAX_QUEUED = 256;
    /** player -> their pending requests, oldest first. */
    private static final Map<UUID, Deque<KitNetwork.PreviewRequest>> QUEUES = new LinkedHashMap<>();

    private KitPreviews() {
    }

    /** Queue one request. */
    static synchronized void enqueue(ServerPlayer player, KitNetwork.PreviewRequest request) {
        Deque<KitNetwork.PreviewRequest> q = QUEUES.computeIfAbsent(player.m_20148_(), k -> new ArrayDeque<>());
        q.addLast(request);
        while (q.size() > MAX_QUEUED) q.pollFirst().busy(player);
    }

    /** Total pending requests across all players (tests and metrics). */
    public static synchronized int queued() {
        int n = 0;
        for (Deque<KitNetwork.PreviewRequest> q : QUEUES.values()) n += q.size();
        return n;
    }

    /**
     * Test hook: enqueue a raw request (as if it had arrived in a packet).
     */
    public static void requestForTests(ServerPlayer player, int id, PieceRef ref, KitTransform t, KitOptions o) {
        enqueue(player, new KitNetwork.PreviewRequest(id, ref, t, o));
    }

    /** Hand an answer to the registered listener, if any. */
    static void answered(ServerPlayer player, int id, net.minecraft.nbt.CompoundTag payload) {
        Answer l = listener;
        if (l != null) l.answered(player.m_20148_(), id, payload);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || event.getServer() == null) return;
        process(event.getServer());
    }

    /**
     * Drain the queues round-robin until the budget is spent or the queues are
     * empty. Package-visible so tests can drive it with a fake player.
     */
    static synchronized void process(net.minecraft.server.MinecraftServer server) {
        // With no queues the pass returns before timing, so idle ticks never update maxTickNanos.
        if (QUEUES.isEmpty()) return;
        long start = System.nanoTime();
        boolean did = true;
        // Each outer round takes at most one request per player, for round-robin fairness; it
        // stops when a full round does nothing.
        while (did && System.nanoTime() - start < BUDGET_NANOS) {
            did = false;
            java.util.Iterator<java.util.Map.Entry<UUID, Deque<KitNetwork.PreviewRequest>>> it =
                    QUEUES.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<UUID, Deque<KitNetwork.PreviewRequest>> e = it.next();
                ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
                KitNetwork.PreviewRequest r = e.getValue().pollFirst();
                // A player who is offline and has no fake entry loses the whole queue; an emptied
                // queue is removed too.
                if (r == null || (player == null && !FAKE.containsKey(e.getKey()))) {
                    if (e.getValue().isEmpty() || (player == null && !FAKE.containsKey(e.getKey())))
                        it.remove();
                    continue;
                }
                ServerPlayer target = player != null ? player : FAKE.get(e.getKey());
                try {
                    r.answer(target);
                } catch (RuntimeException ex) {
                    LogUtils.getLogger().warn("Structure kit: preview of {} failed", r.ref(), ex);
                    // A failed render is still answered BUSY so the client does not wait forever.
                    r.busy(target);
                }
                did = true;
                // The budget is checked after every request, so one pass can exceed 4 ms by at
                // most one render.
                if (System.nanoTime() - start >= BUDGET_NANOS) break;
            }
        }
        long dt = System.nanoTime() - start;
        // Records the worst pass length, for metrics.
        if (dt > maxTickNanos) maxTickNanos = dt;
    }

    /** Longest single {@link #process} pass ever observed, in nanoseconds. */
    public static volatile long maxTickNanos;

    /** Test-fake players keyed by UUID (no real network connection exists). */
    static final Map<UUID, ServerPlayer> FAKE = new java.util.concurrent.ConcurrentHashMap<>();

    /** Register a fake player so its queue is drained (tests). */
    public static void registerFakeForTests(ServerPlayer player, boolean on) {
        if (on) FAKE.put(player.m_20148_(), player);
        else FAKE.remove(player.m_20148_());
    }

    /**
     * Receives preview answers. Answers are already correlated; the receiver
     * just routes them to whoever waits.
     */
    @FunctionalInterface
    public interface Answer {
        void answered(UUID player, int requestId, net.minecraft.nbt.CompoundTag answer);
    }

    /** Current receiver, read by the answer path. */
    @javax.annotation.Nullable
    public static volatile Answer listener;

}
