/*
 * Builds or undoes a structure kit by handing out its block changes one chunk at a time and
 * keeping the block-entity data and entities for the caller to apply afterwards. The factories
 * merge duplicate cells, sort the rest by phase and height, and file them into per-chunk batches.
 * The chunk keys are kept in the order they first appear. Each call to generate takes one batch
 * out, so save writes only the cells not yet handed out, and load rebuilds the batches from that.
 * The three side lists are returned live, and callers remove entries from them as they apply them.
 */
package de.peldedor.blueprints.kit;

import de.peldedor.blueprints.job.BlockChange;
import de.peldedor.blueprints.job.JobSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block-level part of a structure-kit world job. A build places a list of
 * cell changes, then loads block-entity data and spawns entities; an undo
 * restores the original cells and removes the spawned entities.
 *
 * Cells are ordered by {@linkplain #phase}: removals first (top-down), then
 * ordinary blocks, then liquids, and attached blocks (torches, ladders, levers,
 * plants) last.
 */
public final class KitJobSource implements JobSource {
    /**
     * Returned by type() so this source can be told apart from other job sources.
     */
    public static final String TYPE = "structure_kit";

    /**
     * Chooses the label. Load restores it by name, and any saved value other than "UNDO" comes
     * back as BUILD.
     */
    public enum Kind { BUILD, UNDO }

    /** Block-entity data to load once the block at its position has been placed. */
    public record PendingBlockEntity(BlockPos pos, BlockState state, CompoundTag nbt) {
    }

    public final Kind kind;
    private final boolean free;
    private final int perTick;
    private final int undoLimit;
    /**
     * Size of the list passed to build or undo, taken before duplicate positions are merged, so it
     * can be larger than the number of cells queued.
     */
    private final int total;
    private final String name;

    /** Cells still to place, grouped per chunk. */
    private final Map<Long, List<BlockChange>> byChunk = new LinkedHashMap<>();
    /**
     * Keeps every chunk key in first-seen order, even after generate has removed that chunk's
     * batch from byChunk.
     */
    private final List<Long> chunks = new ArrayList<>();

    /**
     * These lists are handed out by their accessors without copying, so callers empty them as they
     * apply them; the apply step in this document removes block-entity entries and clears the
     * entity list.
     */
    private final List<PendingBlockEntity> blockEntities = new ArrayList<>();
    private final List<CompoundTag> entities = new ArrayList<>();
    private final List<UUID> removeEntities = new ArrayList<>();

    /**
     * Values are stored as given; only load clamps perTick to at least 1.
     */
    private KitJobSource(Kind kind, boolean free, int perTick, int undoLimit,
                         String name, int total) {
        this.kind = kind;
        this.free = free;
        this.perTick = perTick;
        this.undoLimit = undoLimit;
        this.name = name;
        this.total = total;
    }

    /** A build job: place the blocks, attach block entities, spawn entities. */
    public static KitJobSource build(List<BlockChange> changes, List<PendingBlockEntity> be,
                                     List<CompoundTag> entities, boolean free, int perTick,
                                     int undoLimit, String name) {
        // The total comes from the raw list size, before fill merges duplicates.
        KitJobSource source = new KitJobSource(Kind.BUILD, free, perTick, undoLimit, name, changes.size());
        source.fill(changes);
        source.blockEntities.addAll(be);
        source.entities.addAll(entities);
        return source;
    }

    /** An undo job: restore the original cells and remove what was spawned. */
    public static KitJobSource undo(List<BlockChange> restore, List<UUID> remove, boolean free, int perTick,
                                    int undoLimit) {
        KitJobSource source = new KitJobSource(Kind.UNDO, free, perTick, undoLimit, "", restore.size());
        source.fill(restore);
        source.removeEntities.addAll(remove);
        return source;
    }

    /**
     * A position that occurs twice keeps the slot of its first occurrence in the map but takes the
     * later change. The sort below reorders everything anyway, so only the value matters. Example:
     * PLACE then REMOVE at one cell leaves just the REMOVE, in phase 0.
     */
    private void fill(List<BlockChange> changes) {
        // One change per cell: the last recorded change for a position wins.
        Map<Long, BlockChange> unique = new LinkedHashMap<>();
        for (BlockChange change : changes) {
            unique.put(change.pos().m_121878_(), change);
        }
        List<BlockChange> ordered = new ArrayList<>(unique.values());
        // Removals go top-down, everything else bottom-up.
        ordered.sort(Comparator.comparingInt(KitJobSource::phase)
            .thenComparingInt(c -> phase(c) == 0 ? -c.pos().m_123342_() : c.pos().m_123342_())
            .thenComparingInt(c -> c.pos().m_123341_())
            .thenComparingInt(c -> c.pos().m_123343_()));
        // The list is already sorted, so each chunk's batch keeps the global order, and chunks are
        // keyed in order of their earliest sorted cell. Shifting by 4 is floor division by 16, so
        // coordinate 17 falls in chunk 1 and -1 in chunk -1.
        for (BlockChange change : ordered) {
            long key = ChunkPos.m_45589_(change.pos().m_123341_() >> 4, change.pos().m_123343_() >> 4);
            byChunk.computeIfAbsent(key, c -> new ArrayList<>()).add(change);
        }
        // Chunk keys follow byChunk's insertion order, so chunks holding the earliest phase-0
        // cells are handed out first.
        chunks.addAll(byChunk.keySet());
    }

    /**
     * 0 = removals and air (top-down), 1 = everything else, 2 = liquids,
     * 3 = attached blocks.
     */
    static int phase(BlockChange change) {
        // The checks run in order, so a removal never counts as a liquid or an attached block, and
        // a liquid is never counted as attached.
        BlockState state = change.state();
        if (change.mode() == BlockChange.Mode.REMOVE || state.m_60795_()) {
            return 0;
        }
        // Both conditions must hold. A state whose block is not a LiquidBlock never reaches phase
        // 2, whatever its fluid, and stays in phase 1 or 3.
        if (!state.m_60819_().m_76178_() && state.m_60734_() instanceof LiquidBlock) {
            return 2;
        }
        if (attached(state)) {
            return 3;
        }
        return 1;
    }

    /**
     * Any single matching tag or block class is enough to put the state in phase 3, after the
     * blocks it may rest on.
     */
    static boolean attached(BlockState state) {
        return state.m_247087_()
            || state.m_204336_(BlockTags.f_13103_) || state.m_204336_(BlockTags.f_13093_)
            || state.m_204336_(BlockTags.f_13034_) || state.m_204336_(BlockTags.f_13067_)
            || state.m_204336_(BlockTags.f_13028_) || state.m_204336_(BlockTags.f_13045_)
            || state.m_204336_(BlockTags.f_144265_) || state.m_204336_(BlockTags.f_215838_)
            || state.m_60734_() instanceof TorchBlock
            || state.m_60734_() instanceof LadderBlock
            || state.m_60734_() instanceof LeverBlock
            || state.m_60734_() instanceof LanternBlock
            || state.m_60734_() instanceof VineBlock
            || state.m_60734_() instanceof TripWireHookBlock;
    }

    public List<PendingBlockEntity> blockEntities() {
        return blockEntities;
    }

    public List<CompoundTag> entities() {
        return entities;
    }

    public List<UUID> removeEntities() {
        return removeEntities;
    }

    public int total() {
        return total;
    }

    // --- JobSource --------------------------------------------------------

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public Collection<Long> chunks() {
        // The live list is returned, not a copy, and it still includes chunks whose batch has been
        // taken.
        return chunks;
    }

    @Override
    @Nullable
    public List<BlockChange> generate(ServerLevel level, long chunkKey, LongPredicate loaded) {
        // The batch is removed as it is handed out, so asking for the same chunk again, or for an
        // unknown chunk, gives an empty list. This removal is also what keeps save from writing
        // placed cells again.
        List<BlockChange> batch = byChunk.remove(chunkKey);
        return batch == null ? List.of() : batch;
    }

    @Override
    public Component label() {
        // Only the kind picks the label; the name field plays no part in it.
        return kind == Kind.UNDO
            ? Component.m_237115_("job.architectblueprints.structure_kit.undo")
            : Component.m_237115_("job.architectblueprints.structure_kit");
    }

    public String name() {
        return name;
    }

    @Override
    public int blocksPerTick() {
        return perTick;
    }

    @Override
    public boolean free() {
        return free;
    }

    @Override
    public int undoLimit() {
        return undoLimit;
    }

    // --- Persistence ------------------------------------------------------

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", kind.name());
        tag.m_128379_("Free", free);
        tag.m_128405_("PerTick", perTick);
        tag.m_128405_("Undo", undoLimit);
        tag.m_128405_("Total", total);
        tag.m_128359_("Label", name);

        // Remaining batches are flattened in byChunk order. Each batch is already sorted, so load
        // can rebuild the same batches without sorting again.
        List<BlockChange> rest = new ArrayList<>();
        byChunk.values().forEach(rest::addAll);
        tag.m_128365_("Changes", writeChanges(rest));
        // The full chunk order is saved, including chunks already handed out.
        tag.m_128388_("Chunks", chunks.stream().mapToLong(Long::longValue).toArray());

        ListTag blockEntityTag = new ListTag();
        for (PendingBlockEntity pending : blockEntities) {
            CompoundTag entry = new CompoundTag();
            // The position is stored as its long key and the state as NBT; the block-entity data
            // goes in under "Nbt" alongside them.
            entry.m_128356_("Pos", pending.pos().m_121878_());
            entry.m_128365_("State", NbtUtils.m_129202_(pending.state()));
            entry.m_128365_("Nbt", pending.nbt());
            blockEntityTag.add(entry);
        }
        tag.m_128365_("BlockEntities", blockEntityTag);

        ListTag entityTag = new ListTag();
        entityTag.addAll(entities);
        tag.m_128365_("Entities", entityTag);

        ListTag removeTag = new ListTag();
        for (UUID id : removeEntities) {
            removeTag.add(NbtUtils.m_129226_(id));
        }
        tag.m_128365_("Remove", removeTag);
        return tag;
    }

    public static KitJobSource load(CompoundTag tag) {
        Kind kind = "UNDO".equals(tag.m_128461_("Kind")) ? Kind.UNDO : Kind.BUILD;
        // A saved PerTick of 0 or less comes back as 1.
        KitJobSource source = new KitJobSource(kind, tag.m_128471_("Free"),
            Math.max(1, tag.m_128451_("PerTick")), tag.m_128451_("Undo"),
            tag.m_128461_("Label"), tag.m_128451_("Total"));

        // Batches are rebuilt by recomputing each cell's chunk key, and the saved order is kept
        // within each chunk.
        for (BlockChange change : readChanges(tag.m_128469_("Changes"))) {
            long key = ChunkPos.m_45589_(change.pos().m_123341_() >> 4, change.pos().m_123343_() >> 4);
            source.byChunk.computeIfAbsent(key, c -> new ArrayList<>()).add(change);
        }
        // Re-add chunks in their saved order.
        for (long key : tag.m_128467_("Chunks")) {
            source.chunks.add(key);
        }

        for (Tag raw : tag.m_128437_("BlockEntities", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            source.blockEntities.add(new PendingBlockEntity(BlockPos.m_122022_(entry.m_128454_("Pos")),
                NbtUtils.m_247651_(net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), entry.m_128469_("State")),
                entry.m_128469_("Nbt")));
        }
        for (Tag raw : tag.m_128437_("Entities", Tag.TAG_COMPOUND)) {
            source.entities.add((CompoundTag) raw);
        }
        // Each UUID to remove was written by save as an int-array tag.
        for (Tag raw : tag.m_128437_("Remove", Tag.TAG_INT_ARRAY)) {
            source.removeEntities.add(NbtUtils.m_129233_(raw));
        }
        return source;
    }

    /**
     * Cell changes with a shared state palette: positions as one long array,
     * states as palette indices, modes as bytes.
     */
    public static CompoundTag writeChanges(List<BlockChange> changes) {
        // Each distinct state is written once. Example: stone, dirt, stone gives a palette of
        // stone and dirt, with State [0, 1, 0]. The mode is stored as its enum ordinal.
        CompoundTag tag = new CompoundTag();
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag palette = new ListTag();
        long[] positions = new long[changes.size()];
        int[] states = new int[changes.size()];
        byte[] modes = new byte[changes.size()];
        for (int i = 0; i < changes.size(); i++) {
            BlockChange change = changes.get(i);
            positions[i] = change.pos().m_121878_();
            // The palette grows only when a state is first seen, and palette.size() - 1 is the
            // index of the entry just added.
            states[i] = index.computeIfAbsent(change.state(), state -> {
                palette.add(NbtUtils.m_129202_(state));
                return palette.size() - 1;
            });
            modes[i] = (byte) change.mode().ordinal();
        }
        tag.m_128365_("Palette", palette);
        tag.m_128388_("Pos", positions);
        tag.m_128385_("State", states);
        tag.m_128382_("Mode", modes);
        return tag;
    }

    /**
     * Decodes the layout written by writeChanges. A mode byte of 1 becomes REMOVE and every other
     * value becomes PLACE.
     */
    public static List<BlockChange> readChanges(CompoundTag tag) {
        ListTag paletteTag = tag.m_128437_("Palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(i)));
        }
        long[] positions = tag.m_128467_("Pos");
        int[] states = tag.m_128465_("State");
        byte[] modes = tag.m_128463_("Mode");
        List<BlockChange> changes = new ArrayList<>(positions.length);
        // The loop stops at the shortest of the three arrays. With 3 positions but 2 state
        // indices, only two changes are read.
        for (int i = 0; i < positions.length && i < states.length && i < modes.length; i++) {
            // A state index outside the palette drops that cell and leaves the rest of the list
            // intact.
            if (states[i] < 0 || states[i] >= palette.size()) {
                continue;
            }
            changes.add(new BlockChange(BlockPos.m_122022_(positions[i]), palette.get(states[i]),
                modes[i] == 1 ? BlockChange.Mode.REMOVE : BlockChange.Mode.PLACE));
        }
        return changes;
    }
}
