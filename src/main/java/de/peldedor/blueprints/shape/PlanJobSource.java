/*
 * Turns a generated plan into a resumable world job. `of()` resolves each planned block to a state
 * at its world position and buckets the resulting changes by chunk. Doors expand into two halves,
 * and decoration below the anchor is marked as allowed to replace dirt-tagged ground. The job then
 * calls `generate()` once per chunk; each call filters that chunk's changes against the live world
 * and removes the chunk, so the pending map shrinks as building proceeds. `save()` and `load()`
 * persist exactly the chunks still pending.
 */
package de.peldedor.blueprints.shape;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.job.BlockChange;
import de.peldedor.blueprints.job.JobSource;
import de.peldedor.blueprints.job.WorldJob;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The job source of a plan build: the generated shape's block changes, grouped by chunk and
 * placed chunk by chunk.
 */
public final class PlanJobSource implements JobSource {

    /** The job type id. */
    public static final String TYPE = "plan";

    /**
     * Insertion-ordered and keyed by packed chunk position; entries leave it in `generate()`, so
     * it always holds only unbuilt chunks.
     */
    private final Map<Long, List<BlockChange>> byChunk;
    /**
     * Packed positions of decoration cells below the anchor, the only cells where dirt-tagged
     * ground may be overwritten.
     */
    private final Set<Long> mayReplaceDirt;
    /**
     * Chooses only the label text.
     */
    private final boolean building;

    private PlanJobSource(Map<Long, List<BlockChange>> byChunk, Set<Long> mayReplaceDirt,
            boolean building) {
        this.byChunk = byChunk;
        this.mayReplaceDirt = mayReplaceDirt;
        this.building = building;
    }

    /** Turns the planned blocks into block changes around the anchor, grouped by chunk. */
    public static PlanJobSource of(List<PlannedBlock> planned, Materials materials,
                                   BlockPos anchor, boolean building) {
        // Everything else first, the decoration last.
        List<PlannedBlock> ordered = new ArrayList<>(planned.size());
        // Non-decoration blocks come first in every chunk's list, with decoration appended after.
        planned.stream().filter(b -> !b.isDeco()).forEach(ordered::add);
        planned.stream().filter(PlannedBlock::isDeco).forEach(ordered::add);
        // The linked map keeps chunks in first-seen order, which `chunks()` and `save()` follow.
        Map<Long, List<BlockChange>> byChunk = new LinkedHashMap<>();
        Set<Long> dirt = new HashSet<>();
        for (PlannedBlock p : ordered) {
            // Upper door halves are skipped here because the lower half adds them below.
            if (p.kind() == PlannedBlock.Kind.DOOR && p.top()) continue;
            BlockPos pos = anchor.m_7918_(p.dx(), p.dy(), p.dz());
            BlockState state = Materials.stateFor(p, materials.itemFor(p));
            // Cells with no state or an air state produce no change.
            if (state == null || state.m_60795_()) continue;
            // Block x and z are shifted right by 4; for example, x 35 maps to chunk 2 and x -1 to
            // chunk -1.
            var list = byChunk.computeIfAbsent(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4),
                    k -> new ArrayList<>());
            list.add(new BlockChange(pos, state, BlockChange.Mode.PLACE));
            // A door also places its upper half on the cell above.
            if (p.kind() == PlannedBlock.Kind.DOOR
                    && state.m_61138_(DoorBlock.f_52730_)) {
                // The upper half sits directly above, in the same chunk, so it joins the same list
                // right after its lower half.
                list.add(new BlockChange(pos.m_7494_(),
                        state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER),
                        BlockChange.Mode.PLACE));
            }
            // Marks the cell so `generate()` may replace dirt-tagged ground there.
            if (p.isDeco() && p.dy() < 0) dirt.add(pos.m_121878_());
        }
        return new PlanJobSource(byChunk, dirt, building);
    }

    /** Every change the job still holds. */
    public List<BlockChange> allChanges() {
        // A new list, so callers can check emptiness without touching the pending map.
        List<BlockChange> all = new ArrayList<>();
        byChunk.values().forEach(all::addAll);
        return all;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public Collection<Long> chunks() {
        // A copy, so callers can iterate while `generate()` removes entries.
        return new ArrayList<>(byChunk.keySet());
    }

    @Override
    @Nullable
    public List<BlockChange> generate(ServerLevel level, long chunk, LongPredicate available) {
        // An unknown or already generated chunk yields an empty list.
        List<BlockChange> list = byChunk.get(chunk);
        if (list == null) return List.of();
        List<BlockChange> out = new ArrayList<>(list.size());
        for (BlockChange c : list) {
            BlockState current = level.m_8055_(c.pos());
            // Identity comparison works because block states are shared instances.
            if (current == c.state()) continue; // a retry finds its previous cells done
            // Replaceable cells, plus dirt-tagged ground under decoration below the anchor.
            if (current.m_247087_()
                    || mayReplaceDirt.contains(c.pos().m_121878_()) && current.m_204336_(BlockTags.f_144274_)) out.add(c);
        }
        // The chunk is dropped even if some changes were filtered out, so later calls for it
        // return an empty list.
        byChunk.remove(chunk);
        return out;
    }

    private static boolean isUpperDoor(BlockState s) {
        return s.m_60734_() instanceof DoorBlock
                && s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER;
    }

    @Override
    public Item costItem(BlockState target) {
        // The upper door half costs nothing; the lower half's item pays for the whole door.
        if (isUpperDoor(target)) return Items.f_41852_;
        // Every other state costs the item of its block.
        return target.m_60734_().m_5456_();
    }

    @Override
    public Component label() {
        return Component.m_237115_(building ? "message.architectblueprints.job.label_building"
                : "message.architectblueprints.job.label_shape");
    }

    @Override
    public int blocksPerTick() {
        // Read from config on every call rather than saved with the job.
        return BlueprintsConfig.PATHS_BLOCKS_PER_TICK.get();
    }

    @Override
    public boolean free() {
        // Also read on every call, so it is not part of the saved job.
        return BlueprintsConfig.SHAPES_BUILD_FREE.get();
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag chunks = new ListTag();
        for (var e : byChunk.entrySet()) {
            CompoundTag c = WorldJob.writeChanges(e.getValue());
            c.m_128356_("Chunk", e.getKey());
            chunks.add(c);
        }
        tag.m_128365_("Chunks", chunks);
        // Dirt positions are saved as a long array.
        tag.m_128388_("Dirt", mayReplaceDirt.stream().mapToLong(Long::longValue).toArray());
        tag.m_128379_("Building", building);
        return tag;
    }

    public static PlanJobSource load(CompoundTag tag) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // A level taken from the running server is used to read the changes, so loading requires a
        // server.
        ServerLevel level = server.m_129783_();
        Map<Long, List<BlockChange>> byChunk = new LinkedHashMap<>();
        // Only compound entries of "Chunks" are read.
        for (Tag t : tag.m_128437_("Chunks", 10)) {
            CompoundTag c = (CompoundTag) t;
            byChunk.put(c.m_128454_("Chunk"), new ArrayList<>(WorldJob.readChanges(c, level)));
        }
        Set<Long> dirt = new HashSet<>();
        for (long l : tag.m_128467_("Dirt")) dirt.add(l);
        // A missing "Building" flag loads as false.
        return new PlanJobSource(byChunk, dirt, tag.m_128471_("Building"));
    }
}
