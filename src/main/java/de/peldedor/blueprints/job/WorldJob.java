/*
 * Runs one world-rewrite job for a player: chunk keys from the JobSource move from pending,
 * through a per-chunk queue of block changes built by source.generate, to being applied in place.
 * tick() is the driver. It lets the source prepare, plans up to two available chunks, then applies
 * queued changes in insertion order until the source's per-tick budget is spent or a cost item is
 * missing. apply() checks permissions and Forge events before each change, takes at most one plain
 * item per placement, and records prior states for undo. save() and load() persist the queues in a
 * palette-packed form.
 */
package de.peldedor.blueprints.job;

import de.peldedor.blueprints.terraform.TerrainSampler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.level.BlockEvent;

/**
 * A running world-rewrite job: pulls chunks from its {@link JobSource},
 * caches each chunk's block changes, and applies a capped number of
 * block changes per server tick.
 */
public final class WorldJob {
    /**
     * Caps how many available chunks source.generate turns into queues per tick; further available
     * chunks stay in pending for later ticks.
     */
    private static final int GENERATE_PER_TICK = 2;
    /**
     * Passed unchanged to source.prepare at the start of every tick.
     */
    private static final int PREPARE_BUDGET = 4000;

    public final UUID owner;
    public final ResourceKey<Level> dimension;
    public final JobSource source;

    /** Chunks not yet turned into a cached block-change queue. */
    private final Set<Long> pending = new LinkedHashSet<>();
    /** Generated chunk queues awaiting application, in placement order. */
    private final Map<Long, Queue> queued = new LinkedHashMap<>();
    /**
     * Original states of changed positions, in order of change, capped at source.undoLimit()
     * entries by remember().
     */
    private final List<BlockChange> undo = new ArrayList<>();
    /**
     * Fixed when the job is made and restored from the save, so progress() keeps one denominator
     * while pending and queued shrink.
     */
    private final int totalChunks;

    /**
     * Counts every PLACED result, and a removal counts here too.
     */
    private int placed;
    private int blocked;
    private boolean cancelled;
    /** Item missing on the last tick (null = not the bottleneck). */
    @Nullable
    private Item missing;
    /** Chunks not available on the last tick. */
    private int waitingChunks;
    /** Available chunks the source could not plan yet on the last tick. */
    private int planningChunks;
    /**
     * Last result of needs(), kept with needsTime so repeated polls within 20 ticks reuse one
     * scan.
     */
    @Nullable
    private List<JobStatus.Need> needsCache;
    private long needsTime = Long.MIN_VALUE;

    /**
     * A chunk's change list with a cursor: entries before the cursor have been handled, whether
     * done, blocked or applied.
     */
    private static final class Queue {
        final List<BlockChange> changes;
        int cursor;

        Queue(List<BlockChange> changes) {
            this.changes = changes;
        }
    }

    /**
     * Because pending is a LinkedHashSet, a chunk key the source lists twice is planned once and
     * counted once in totalChunks.
     */
    public WorldJob(UUID owner, ResourceKey<Level> dimension, JobSource source) {
        this.owner = owner;
        this.dimension = dimension;
        this.source = source;
        pending.addAll(source.chunks());
        totalChunks = pending.size();
    }

    /**
     * Used only by load(), so pending is not refilled from source.chunks() and the saved
     * totalChunks is kept.
     */
    private WorldJob(UUID owner, ResourceKey<Level> dimension, JobSource source, int totalChunks) {
        this.owner = owner;
        this.dimension = dimension;
        this.source = source;
        this.totalChunks = totalChunks;
    }

    /** Changes applied so far. */
    public int placed() {
        return placed;
    }

    /** Changes that could not be performed. */
    public int blocked() {
        return blocked;
    }

    /** Item the job is waiting for, or null. */
    @Nullable
    public Item missing() {
        return missing;
    }

    /** Chunks that were not available on the last tick. */
    public int waitingChunks() {
        return waitingChunks;
    }

    /** Chunks whose block changes have not been cached yet. */
    public int unplannedChunks() {
        return pending.size();
    }

    /** True while some available chunks could not be planned yet. */
    public boolean planning() {
        return planningChunks > 0;
    }

    /** Items (with stock and shortfall) the job currently needs from the player. */
    public List<JobStatus.Need> needs(ServerLevel level, ServerPlayer player) {
        long now = level.m_46467_();
        // Results are reused for 20 game ticks so status polling does not rescan every queue.
        // tick() clears the cache (needsCache = null) whenever a new queue is added.
        if (needsCache != null && now - needsTime < 20L) {
            return needsCache;
        }
        Map<Item, Integer> need = new LinkedHashMap<>();
        // A free source or the player's flag skips the scan, so only an empty list is returned.
        boolean free = source.free() || player.m_150110_().f_35937_;
        if (!free) {
            for (Queue q : queued.values()) {
                // Only the unapplied tail of each queue, from its cursor onward, is counted.
                for (int i = q.cursor; i < q.changes.size(); i++) {
                    BlockChange c = q.changes.get(i);
                    if (c.mode() == BlockChange.Mode.PLACE
                            && (!level.m_46749_(c.pos()) || level.m_8055_(c.pos()) != c.state())) {
                        Item item = source.costItem(c.state());
                        // A state whose cost item equals this item costs nothing, and apply()
                        // takes no slot for it either.
                        if (item != Items.f_41852_) {
                            need.merge(item, 1, Integer::sum);
                        }
                    }
                }
            }
        }
        List<JobStatus.Need> out = new ArrayList<>(need.size());
        Inventory inv = player.m_150109_();
        for (var e : need.entrySet()) {
            out.add(new JobStatus.Need(e.getKey(), e.getValue(), count(inv, e.getKey())));
        }
        // Sorts by shortfall, largest first, then by total need. For example, (need 10, lacking
        // 5), (need 64, lacking 0) and (need 20, lacking 5) come out as need 20, need 10, need 64.
        out.sort((a, b) -> b.lacking() != a.lacking()
                ? Integer.compare(b.lacking(), a.lacking()) : Integer.compare(b.need(), a.need()));
        needsCache = List.copyOf(out);
        needsTime = now;
        return needsCache;
    }

    /** Plain copies of an item in the main inventory and offhand (stacks with NBT never count). */
    public static int count(Inventory inventory, Item item) {
        int n = 0;
        // Main slots 0 to 35 are counted first. The offhand index follows them and the entries of
        // Inventory.f_150068_, the same slot findSlot() uses.
        for (int i = 0; i < 36; i++) {
            if (isPlain(inventory.m_8020_(i), item)) {
                n += inventory.m_8020_(i).m_41613_();
            }
        }
        int offhand = 36 + Inventory.f_150068_.length;
        if (isPlain(inventory.m_8020_(offhand), item)) {
            n += inventory.m_8020_(offhand).m_41613_();
        }
        return n;
    }

    /** Full status snapshot, built from the last tick's status. */
    public JobStatus report(ServerLevel level, ServerPlayer player, Status status) {
        JobStatus.State s = switch (status) {
            case DONE -> cancelled ? JobStatus.State.CANCELLED : JobStatus.State.DONE;
            case MISSING_ITEMS -> JobStatus.State.MISSING_ITEMS;
            // A tick that did nothing is shown as planning when some available chunk could not be
            // generated. It is shown as waiting when only unavailable chunks remained, and as
            // working otherwise.
            case WAITING -> planningChunks > 0 ? JobStatus.State.PLANNING
                    : waitingChunks > 0 ? JobStatus.State.WAITING_CHUNKS : JobStatus.State.WORKING;
            case WORKING -> JobStatus.State.WORKING;
        };
        // Finished or cancelled jobs report no needs, which avoids the inventory scan.
        List<JobStatus.Need> needs = s.running() ? needs(level, player) : List.of();
        return new JobStatus(source.type(), source.label(), s, (int) Math.floor(progress() * 100),
                placed, blocked, waitingChunks, pending.size(), needs, Component.m_237119_());
    }

    /** Fraction of chunks fully processed (0..1). */
    public double progress() {
        if (totalChunks == 0) return 1.0;
        // A chunk counts as processed once it has left both pending and queued. For example, 10
        // total with 3 pending and 2 queued gives 0.5, which report() floors to 50.
        return (double) (totalChunks - pending.size() - queued.size()) / totalChunks;
    }

    public boolean done() {
        // A job with no chunks at all is done from the start.
        return cancelled || (pending.isEmpty() && queued.isEmpty());
    }

    public void cancel() {
        cancelled = true;
        // Clearing both collections means a saved cancelled job loads back as done().
        pending.clear();
        queued.clear();
    }

    public boolean cancelled() {
        return cancelled;
    }

    public List<BlockChange> undoChanges() {
        return List.copyOf(undo);
    }

    /** The result of one {@link #tick}. */
    public enum Status {
        /** Made progress this tick. */
        WORKING,
        /** Applied and planned nothing this tick. */
        WAITING,
        /** Stalled on a missing item. */
        MISSING_ITEMS,
        /** Finished, or cancelled. */
        DONE
    }

    /**
     * Plan more chunks and apply up to the source's per-tick block budget of
     * changes.
     */
    public Status tick(ServerLevel level, ServerPlayer player, LongPredicate available) {
        // The source is prepared every tick before any chunk is generated. Its budget does not
        // depend on how many chunks are pending.
        if (done()) return Status.DONE;
        source.prepare(level, available, PREPARE_BUDGET);
        int generated = 0;
        int notReady = 0;
        int unloaded = 0;
        for (Iterator<Long> it = pending.iterator(); it.hasNext(); ) {
            long key = it.next();
            // Unavailable chunks are only counted and stay pending. They do not use up the
            // per-tick generation allowance.
            if (!available.test(key)) {
                unloaded++;
                continue;
            }
            // Once the allowance is used, remaining available chunks are skipped. They count
            // neither as unloaded nor as not ready.
            if (generated >= GENERATE_PER_TICK) {
                continue;
            }
            List<BlockChange> changes = source.generate(level, key, available);
            // A null list means the source cannot plan this chunk yet, so it stays pending and is
            // retried next tick.
            if (changes == null) {
                notReady++;
                continue;
            }
            // A chunk with an empty change list leaves pending without a queue and still counts
            // toward generated. It is therefore finished for progress().
            it.remove();
            generated++;
            if (!changes.isEmpty()) {
                queued.put(key, new Queue(new ArrayList<>(changes)));
                // A new queue changes what is needed, so the cached needs are dropped at once.
                needsCache = null;
            }
        }
        // Queued chunks that are not available add to waitingChunks alongside pending ones.
        for (long key : queued.keySet()) {
            if (!available.test(key)) {
                unloaded++;
            }
        }
        waitingChunks = unloaded;
        planningChunks = notReady;

        boolean free = source.free() || player.m_150110_().f_35937_;
        // At least one change is attempted per tick, even if the source reports zero or less.
        int budget = Math.max(1, source.blocksPerTick());
        int moved = 0;
        // Cleared each tick so missing only names an item that stalled this tick.
        missing = null;
        for (Iterator<Map.Entry<Long, Queue>> it = queued.entrySet().iterator();
             it.hasNext() && moved < budget; ) {
            Map.Entry<Long, Queue> entry = it.next();
            if (!available.test(entry.getKey())) {
                continue; // stalled - not something the budget waits for
            }
            Queue q = entry.getValue();
            while (q.cursor < q.changes.size() && moved < budget) {
                // Every result other than MISSING uses one unit of budget and advances the cursor.
                // This includes already-done and blocked changes.
                Result outcome = apply(level, player, q.changes.get(q.cursor), free);
                if (outcome == Result.MISSING) {
                    // The cursor is not advanced, so the same change is retried first on the next
                    // tick. Later queues wait behind it.
                    return Status.MISSING_ITEMS;
                }
                moved++;
                q.cursor++;
            }
            // A queue is dropped only once fully handled. A partly handled queue keeps its place
            // and is resumed first next tick.
            if (q.cursor >= q.changes.size()) {
                it.remove();
            }
        }
        player.m_150109_().m_6596_();
        if (done()) {
            return Status.DONE;
        }
        // Planning a chunk counts as progress even when nothing was applied.
        if (moved > 0 || generated > 0) {
            return Status.WORKING;
        }
        return Status.WAITING;
    }

    private enum Result {DONE, PLACED, BLOCKED, MISSING}

    private Result apply(ServerLevel level, ServerPlayer player, BlockChange change, boolean free) {
        BlockPos pos = change.pos();
        if (!level.m_46749_(pos)) {
            return Result.BLOCKED;
        }
        BlockState current = level.m_8055_(pos);
        if (change.mode() == BlockChange.Mode.REMOVE) {
            // Removing air already matches the target, so it returns DONE without counting
            // anything.
            if (current.m_60795_()) {
                return Result.DONE;
            }
            if (current.m_155947_() || current.m_60800_(level, pos) < 0) {
                blocked++; // block entity / indestructible
                return Result.BLOCKED;
            }
            if (!level.m_7966_(player, pos)) {
                blocked++;
                return Result.BLOCKED;
            }
            if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, current, player))) {
                blocked++;
                return Result.BLOCKED;
            }
            // With keepRemoved, the removed block's drops go to the player.
            List<ItemStack> drops = source.keepRemoved() && source.costItem(current) != Items.f_41852_
                    ? Block.m_49869_(current, level, pos, null) : List.of();
            // The old state is recorded and the neighbours are sampled before the world changes.
            // After the change, rememberSideEffects compares against that sample.
            remember(pos, current);
            BlockState[] around = neighbours(level, pos);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            ArchitectBlocks.removed(level, pos);
            rememberSideEffects(level, pos, around);
            for (ItemStack drop : drops) {
                if (!player.m_150109_().m_36054_(drop)) {
                    player.m_36176_(drop, false);
                }
            }
            placed++;
            return Result.PLACED;
        }
        // The adjusted state is kept only while it is still the requested block. Otherwise the
        // requested state is placed as given.
        BlockState target = Block.m_49931_(change.state(), level, pos);
        if (!target.m_60713_(change.state().m_60734_())) {
            target = change.state();
        }
        // Matching either the adjusted or the requested state counts as already placed.
        if (current == target || current == change.state()) {
            return Result.DONE; // already there
        }
        if (current.m_155947_() || current.m_60800_(level, pos) < 0) {
            blocked++;
            return Result.BLOCKED;
        }
        if (!level.m_7966_(player, pos)) {
            blocked++;
            return Result.BLOCKED;
        }
        // Decide what it costs before touching the world; the item is only taken
        // once the whole placement is known to have succeeded.
        Item item = source.costItem(target);
        int slot = -1;
        // A missing item returns before the world is touched and is not counted as blocked. The
        // job stalls and tick() retries the same change.
        if (!free && item != Items.f_41852_) {
            slot = findSlot(player.m_150109_(), item);
            if (slot < 0) {
                missing = item;
                return Result.MISSING;
            }
        }
        // The break event fires only for a current state that is not air and fails the second
        // check. Air or such replaceable blocks are overwritten without one.
        if (!current.m_60795_() && !current.m_247087_()
                && MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, current, player))) {
            blocked++; // breaking the existing block was vetoed
            return Result.BLOCKED;
        }
        // The snapshot is taken before the change, so a vetoed placement can be put back.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        // Drops are only given for an old block that is not air, holds no fluid and has a real
        // cost item.
        List<ItemStack> drops = source.keepRemoved() && !current.m_60795_() && current.m_60819_().m_76178_()
                && source.costItem(current) != Items.f_41852_
                ? Block.m_49869_(current, level, pos, null) : List.of();
        BlockState[] around = neighbours(level, pos);
        level.m_7731_(pos, target, 3);
        // Let other mods veto the placement; undo it if they do.
        if (ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP)) {
            // After a veto the old block is restored. No item is taken, no undo entry is written
            // and the computed drops are discarded.
            snapshot.restore(true, false);
            blocked++;
            return Result.BLOCKED;
        }
        for (ItemStack drop : drops) {
            if (!player.m_150109_().m_36054_(drop)) {
                player.m_36176_(drop, false);
            }
        }
        // The undo entry is written only after the placement survived the veto.
        remember(pos, current);
        // Record neighbours that turned to air as a side effect of the change.
        rememberSideEffects(level, pos, around);
        // Only fluid-free blocks that are neither natural nor loose count as placed builder blocks.
        if (target.m_60819_().m_76178_()
                && !TerrainSampler.isNatural(target)
                && !TerrainSampler.isLoose(target)) {
            ArchitectBlocks.placed(level, pos);
        } else {
            ArchitectBlocks.removed(level, pos);
        }
        // The cost item is taken last, only after the placement survived the veto. Its slot was
        // chosen by findSlot above.
        if (slot >= 0) {
            player.m_150109_().m_8020_(slot).m_41774_(1);
        }
        placed++;
        return Result.PLACED;
    }

    /** The six face neighbours, for {@link #rememberSideEffects}. */
    @Nullable
    private BlockState[] neighbours(ServerLevel level, BlockPos pos) {
        // With no undo room the sample is skipped. rememberSideEffects then returns at once.
        if (source.undoLimit() <= 0) {
            return null;
        }
        // Indexed by Direction ordinal, one entry per face.
        BlockState[] states = new BlockState[6];
        for (Direction d : Direction.values()) {
            states[d.ordinal()] = level.m_8055_(pos.m_121945_(d));
        }
        return states;
    }

    /** Remember face neighbours of {@code pos} that turned to air since {@code before}. */
    private void rememberSideEffects(ServerLevel level, BlockPos pos, @Nullable BlockState[] before) {
        if (before == null) {
            return;
        }
        for (Direction d : Direction.values()) {
            BlockState old = before[d.ordinal()];
            BlockPos n = pos.m_121945_(d);
            // Only neighbours that were solid before and are air now are recorded, with their
            // earlier state. Other neighbour changes are not undone.
            if (!old.m_60795_() && level.m_8055_(n).m_60795_()) {
                remember(n, old);
            }
        }
    }

    private void remember(BlockPos pos, BlockState original) {
        // Once undoLimit entries exist, later changes are applied without an undo record.
        if (undo.size() < source.undoLimit()) {
            undo.add(new BlockChange(pos.m_7949_(), original,
                    original.m_60795_() ? BlockChange.Mode.REMOVE : BlockChange.Mode.PLACE));
        }
    }

    /**
     * A plain stack of the item - a renamed or enchanted copy is kept by the
     * player and must never be consumed by a placement job.
     */
    private static int findSlot(Inventory inventory, Item item) {
        // The first matching main slot wins, and the offhand is used only when no main slot
        // matches.
        for (int i = 0; i < 36; i++) {
            if (isPlain(inventory.m_8020_(i), item)) return i;
        }
        int offhand = 36 + Inventory.f_150068_.length;
        return isPlain(inventory.m_8020_(offhand), item) ? offhand : -1;
    }

    private static boolean isPlain(ItemStack stack, Item item) {
        return stack.m_150930_(item) && !stack.m_41782_();
    }

    // ---------- persistence ----------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Owner", owner);
        tag.m_128359_("Dimension", dimension.m_135782_().toString());
        tag.m_128359_("Type", source.type());
        tag.m_128365_("Source", source.save());
        tag.m_128405_("TotalChunks", totalChunks);
        tag.m_128405_("Placed", placed);
        tag.m_128405_("Blocked", blocked);
        tag.m_128388_("Pending", pending.stream().mapToLong(Long::longValue).toArray());
        ListTag queues = new ListTag();
        for (Map.Entry<Long, Queue> e : queued.entrySet()) {
            Queue q = e.getValue();
            // Only the unapplied tail is written, so a loaded queue starts again at cursor 0 with
            // the same remaining work.
            CompoundTag qt = writeChanges(q.changes.subList(q.cursor, q.changes.size()));
            qt.m_128356_("Chunk", e.getKey());
            queues.add(qt);
        }
        tag.m_128365_("Queued", queues);
        tag.m_128365_("Undo", writeChanges(undo));
        return tag;
    }

    @Nullable
    public static WorldJob load(CompoundTag tag, ServerLevel anyLevel) {
        // Missing, waiting and planning counts, the needs cache and the cancelled flag are not
        // saved. They are rebuilt by the next tick().
        JobSource source = WorldJobs.loadSource(tag.m_128461_("Type"), tag.m_128469_("Source"));
        ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        // Returns null for an unknown source type, an unparsable dimension or a missing owner, so
        // the caller can skip the entry.
        if (source == null || dim == null || !tag.m_128403_("Owner")) {
            return null;
        }
        WorldJob job = new WorldJob(tag.m_128342_("Owner"),
                ResourceKey.m_135785_(Registries.f_256858_, dim),
                source, tag.m_128451_("TotalChunks"));
        job.placed = tag.m_128451_("Placed");
        job.blocked = tag.m_128451_("Blocked");
        for (long chunk : tag.m_128467_("Pending")) {
            job.pending.add(chunk);
        }
        for (Tag t : tag.m_128437_("Queued", 10)) {
            CompoundTag qt = (CompoundTag) t;
            job.queued.put(qt.m_128454_("Chunk"), new Queue(readChanges(qt, anyLevel)));
        }
        job.undo.addAll(readChanges(tag.m_128469_("Undo"), anyLevel));
        return job;
    }

    /** Palette-packed change list. */
    public static CompoundTag writeChanges(List<BlockChange> changes) {
        CompoundTag tag = new CompoundTag();
        // Each distinct state goes into the palette once, and each change stores only its index.
        // For example, stone, dirt, stone gives palette [stone, dirt] and State [0, 1, 0].
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag palette = new ListTag();
        long[] positions = new long[changes.size()];
        int[] states = new int[changes.size()];
        byte[] modes = new byte[changes.size()];
        for (int i = 0; i < changes.size(); i++) {
            BlockChange c = changes.get(i);
            positions[i] = c.pos().m_121878_();
            states[i] = index.computeIfAbsent(c.state(), s -> {
                palette.add(NbtUtils.m_129202_(s));
                return palette.size() - 1;
            });
            // The mode is stored as its enum ordinal in one byte.
            modes[i] = (byte) c.mode().ordinal();
        }
        tag.m_128365_("Palette", palette);
        tag.m_128388_("Pos", positions);
        tag.m_128385_("State", states);
        tag.m_128382_("Mode", modes);
        return tag;
    }

    public static List<BlockChange> readChanges(CompoundTag tag, ServerLevel level) {
        ListTag paletteTag = tag.m_128437_("Palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (Tag t : paletteTag) {
            palette.add(NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), (CompoundTag) t));
        }
        long[] positions = tag.m_128467_("Pos");
        int[] states = tag.m_128465_("State");
        byte[] modes = tag.m_128463_("Mode");
        List<BlockChange> out = new ArrayList<>(positions.length);
        // The three arrays are read in parallel up to the shortest one, and any extra entries are
        // ignored.
        for (int i = 0; i < positions.length && i < states.length && i < modes.length; i++) {
            // A palette index out of range drops that one change instead of failing the whole
            // load.
            if (states[i] < 0 || states[i] >= palette.size()) {
                continue;
            }
            // A mode byte of 1 reads as REMOVE and any other value as PLACE.
            out.add(new BlockChange(BlockPos.m_122022_(positions[i]), palette.get(states[i]),
                    modes[i] == 1 ? BlockChange.Mode.REMOVE : BlockChange.Mode.PLACE));
        }
        return out;
    }
}
