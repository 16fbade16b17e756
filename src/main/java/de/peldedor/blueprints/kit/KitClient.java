/*
 * Carries the client's requests to the server and routes the replies back. Each outgoing preview
 * or action takes an id from one counter and parks its callback in a map under that id; the
 * receive methods remove the callback under the same class lock and call it, so each reply reaches
 * one caller at most once. The kit index arrives in numbered chunks that are collected in a buffer
 * and inflated after the last one. Status replies bypass the callback maps: they replace a
 * volatile snapshot, notify listeners, and promote the plan saved by build() to the last built
 * plan when the event is "built".
 */
package de.peldedor.blueprints.kit;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side bridge: requests to the server and the replies dispatched back
 * onto here. Holds the kit index for the UI and the build status that drives
 * the progress overlay.
 *
 * <p>Every request carries an id the server echoes back, so several can be in
 * flight at once and each reply reaches the callback that asked for it.</p>
 */
public final class KitClient {

    private KitClient() {}

    /** A block the client can render. */
    public record Block(BlockPos pos, BlockState state) {}

    public record EntityMark(String type, Vec3 pos) {}

    /** Everything a hover preview needs. */
    public record Preview(int id, PieceRef ref, KitTransform transform,
                          List<Block> blocks, List<EntityMark> entities,
                          List<BlockPos> loot, boolean overflow,
                          boolean refused, boolean busy) {}

    /**
     * Fingerprint of the installed-mod set — the same key the server's kit
     * cache uses.
     */
    public static String modSetKey() { return KitCache.modKey(); }

    /** Reply from an assembly operation (validate / grow / attach / build). */
    public record Result(int id, KitNetwork.Action action, boolean ok,
                         Component message, CompoundTag data) {

        @Nullable
        public KitAssembly assembly() {
            // Parses a new assembly on every call; null when the reply carries no Assembly tag.
            return data.m_128441_("Assembly") ? KitAssembly.load(data.m_128469_("Assembly")) : null;
        }

        public KitService.Conflicts conflicts() {
            // A reply without a Conflicts tag yields the shared NONE value rather than null.
            return data.m_128441_("Conflicts")
                    ? KitService.Conflicts.load(data.m_128469_("Conflicts"))
                    : KitService.Conflicts.NONE;
        }

        @Nullable
        public KitAssembly.Placed piece() {
            return data.m_128441_("Piece") ? KitAssembly.Placed.load(data.m_128469_("Piece")) : null;
        }
    }

    public record Status(boolean running, int percent, int placed, int total,
                         boolean undoJob, int undoBlocks, String event) {
        public static final Status IDLE = new Status(false, 0, 0, 0, false, 0, "");
    }

    /**
     * Both fields are volatile, so a snapshot replaced by a receive method is visible to readers
     * on other threads without taking the class lock.
     */
    private static volatile KitIndex index = KitIndex.EMPTY;
    private static volatile Status status = Status.IDLE;
    private static final List<Runnable> indexListeners = new CopyOnWriteArrayList<>();
    private static final List<Consumer<Status>> statusListeners = new CopyOnWriteArrayList<>();
    /**
     * Plain HashMaps, touched only inside static synchronized methods or synchronized
     * (KitClient.class) blocks, which all use the same lock.
     */
    private static final Map<Integer, Consumer<Preview>> previews = new HashMap<>();
    private static final Map<Integer, Consumer<Result>> results = new HashMap<>();
    /**
     * Reassembly buffer for index chunks; it is emptied when part 0 arrives and again after the
     * full index is loaded.
     */
    private static final ByteArrayOutputStream parts = new ByteArrayOutputStream();
    /**
     * One counter serves both previews and actions, so an id is never in both maps at once.
     */
    private static int nextId = 1;

    // The last build the server confirmed, as the tag we sent: "has the player
    // changed the plan since" is answered without a server round trip.
    private static final List<Consumer<Status>> builtListeners = new CopyOnWriteArrayList<>();
    /**
     * build() stores its saved tag here; it becomes lastBuilt only when a "built" status arrives,
     * and an "undone" status clears lastBuilt.
     */
    @Nullable private static CompoundTag pendingBuild;
    @Nullable private static CompoundTag lastBuilt;

    public static KitIndex index() { return index; }
    public static Status status() { return status; }

    /** Fires when the catalogue arrives. */
    public static void onIndex(Runnable listener) { indexListeners.add(listener); }
    public static void onStatus(Consumer<Status> listener) { statusListeners.add(listener); }

    /** Fires on a completed build only, with the server's final status. */
    public static void onBuilt(Consumer<Status> listener) { builtListeners.add(listener); }

    /** Whether this exact assembly is the one last built. */
    public static boolean built(@Nullable KitAssembly a) {
        CompoundTag last = lastBuilt;
        // Compares the whole saved tag, so name, options and nextId count as well as pieces. For
        // example, renaming a built plan makes this false even when no piece has moved.
        return a != null && last != null && last.equals(a.save());
    }

    public static synchronized int requestPreview(PieceRef ref, KitTransform t,
                                                  KitOptions options,
                                                  Consumer<Preview> callback) {
        int id = nextId++;
        previews.put(id, callback);
        KitNetwork.sendToServer(
                new KitNetwork.PreviewRequest(id, ref, t, options));
        return id;
    }

    private static synchronized int action(KitNetwork.Action action,
                                           CompoundTag payload,
                                           @Nullable Consumer<Result> callback) {
        int id = nextId++;
        // The payload is compressed before the size check, so the limit applies to the bytes
        // actually sent.
        byte[] data = KitNetwork.deflate(payload);
        // An oversized request is answered locally and never enters the results map, so nothing is
        // left waiting for a reply. The callback runs while the class lock is still held.
        if (data.length > KitNetwork.MAX_ACTION_BYTES) {
            // Too big to send: answer the caller with a refusal right away.
            if (callback != null) {
                callback.accept(new Result(id, action, false,
                        Component.m_237115_("message.architectblueprints.kit.plan_too_big"),
                        new CompoundTag()));
            }
            return id;
        }
        // Without a callback nothing is registered, and receiveResult drops the reply for that id.
        if (callback != null) results.put(id, callback);
        KitNetwork.sendToServer(new KitNetwork.ActionMessage(id, action, data));
        return id;
    }

    private static CompoundTag with(KitAssembly a) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("Assembly", a.save());
        return t;
    }

    public static int attach(KitAssembly a, int parent, String parentConnector,
                             PieceRef ref, @Nullable String childConnector,
                             int choice, boolean snap, boolean commit,
                             Consumer<Result> callback) {
        CompoundTag t = with(a);
        t.m_128405_("Parent", parent);
        t.m_128359_("ParentConn", parentConnector);
        t.m_128365_("Ref", ref.save());
        // A null child connector leaves the key out of the tag rather than writing an empty
        // string.
        if (childConnector != null) t.m_128359_("ChildConn", childConnector);
        t.m_128405_("Choice", choice);
        t.m_128379_("Snap", snap);
        t.m_128379_("Commit", commit);
        return action(KitNetwork.Action.ATTACH, t, callback);
    }

    public static int validate(KitAssembly a, PieceRef ref, KitTransform transform,
                               int parent, Consumer<Result> callback) {
        CompoundTag t = with(a);
        t.m_128365_("Ref", ref.save());
        t.m_128365_("T", transform.save());
        t.m_128405_("Parent", parent);
        return action(KitNetwork.Action.VALIDATE, t, callback);
    }

    public static int grow(KitAssembly a, @Nullable Integer piece,
                           @Nullable String connector, int depth, long seed,
                           Consumer<Result> callback) {
        CompoundTag t = with(a);
        if (piece != null) t.m_128405_("Piece", piece);
        if (connector != null) t.m_128359_("Conn", connector);
        t.m_128405_("Depth", depth);
        t.m_128356_("Seed", seed);
        return action(KitNetwork.Action.GROW, t, callback);
    }

    public static int build(KitAssembly a, @Nullable Consumer<Result> callback) {
        // Recorded before sending, even if action() then refuses the payload as too big.
        pendingBuild = a.save();
        return action(KitNetwork.Action.BUILD, with(a), callback);
    }

    public static int cancel(@Nullable Consumer<Result> callback) {
        return action(KitNetwork.Action.CANCEL, new CompoundTag(), callback);
    }

    public static int undo(@Nullable Consumer<Result> callback) {
        return action(KitNetwork.Action.UNDO, new CompoundTag(), callback);
    }

    public static int saveBlueprint(KitAssembly a, String name, @Nullable Consumer<Result> callback) {
        CompoundTag t = with(a);
        t.m_128359_("Name", name);
        return action(KitNetwork.Action.SAVE_BLUEPRINT, t, callback);
    }

    public static int saveKit(String json, @Nullable Consumer<Result> callback) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Json", json);
        return action(KitNetwork.Action.SAVE_KIT, t, callback);
    }

    public static int requestCapture(String kitId, @Nullable Consumer<Result> callback) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Kit", kitId);
        return action(KitNetwork.Action.CAPTURE, t, callback);
    }

    public static int snap(PieceRef ref, KitTransform transform,
                           @Nullable String mode, Consumer<Result> callback) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("Ref", ref.save());
        t.m_128365_("T", transform.save());
        if (mode != null) t.m_128359_("Mode", mode);
        return action(KitNetwork.Action.SNAP, t, callback);
    }

    // ── Inbound ────────────────────────────────────────────────────────────

    static synchronized void receiveIndexPart(int part, int total, byte[] data) {
        // Parts are appended in arrival order. For example, with total = 3, parts 0, 1 and 2 are
        // concatenated, and part 2 triggers the inflate.
        if (part == 0) parts.reset();
        parts.write(data, 0, data.length);
        if (part == total - 1) {
            // Decompression is capped at 512 × 1024 × 1024 = 536,870,912 bytes.
            index = KitIndex.load(KitNetwork.inflate(parts.toByteArray(), 512L * 1024 * 1024));
            parts.reset();
            // Index listeners run inside this synchronized method, so they hold the class lock
            // while they run.
            for (Runnable r : indexListeners) r.run();
        }
    }

    static void receivePreview(int id, CompoundTag data) {
        Consumer<Preview> cb;
        // Removing the callback under the lock means a duplicate or unknown id finds null and is
        // ignored.
        synchronized (KitClient.class) { cb = previews.remove(id); }
        if (cb == null) return;
        List<EntityMark> ents = new ArrayList<>();
        for (Tag tag : data.m_128437_("Entities", 10)) {
            CompoundTag e = (CompoundTag) tag;
            ents.add(new EntityMark(e.m_128461_("Id"), new Vec3(
                    e.m_128459_("X"), e.m_128459_("Y"), e.m_128459_("Z"))));
        }
        List<BlockPos> loot = new ArrayList<>();
        // Each long in the Loot array is turned back into a BlockPos.
        for (long v : data.m_128467_("Loot")) loot.add(BlockPos.m_122022_(v));
        cb.accept(new Preview(id, PieceRef.load(data.m_128469_("Ref")),
                KitTransform.load(data.m_128469_("T")),
                KitNetwork.readBlocks(data), ents, loot,
                data.m_128471_("Overflow"), data.m_128471_("Refused"),
                data.m_128471_("Busy")));
    }

    static void receiveResult(int id, KitNetwork.Action action, boolean ok,
                              Component message, CompoundTag data) {
        // Status messages ignore the id and never consult the results map.
        if (action == KitNetwork.Action.STATUS) {
            status = new Status(data.m_128471_("Running"), data.m_128451_("Percent"),
                    data.m_128451_("Placed"), data.m_128451_("Total"),
                    data.m_128471_("Undo"), data.m_128451_("UndoBlocks"),
                    data.m_128461_("Event"));
            // Runs before the listeners, so a status listener calling built() already sees the
            // updated lastBuilt.
            if (status.event().equals("built")) lastBuilt = pendingBuild;
            else if (status.event().equals("undone")) lastBuilt = null;
            for (Consumer<Status> listener : statusListeners) listener.accept(status);
            // builtListeners fire after the general status listeners, and only for the "built"
            // event.
            if (status.event().equals("built")) {
                for (Consumer<Status> listener : builtListeners) listener.accept(status);
            }
            return;
        }
        Consumer<Result> callback;
        // The callback is taken under the lock but called after the lock is released.
        synchronized (KitClient.class) { callback = results.remove(id); }
        if (callback != null) callback.accept(new Result(id, action, ok, message, data));
    }

    /** Problem messages carried by a result. */
    public static List<String> problems(Result r) {
        List<String> out = new ArrayList<>();
        // NBT list element type 8 is the string tag; if the key is missing or holds another type,
        // the list is empty and so is the result.
        ListTag l = r.data().m_128437_("Problems", 8);
        for (int i = 0; i < l.size(); i++) out.add(l.m_128778_(i));
        return out;
    }
}
