package de.peldedor.blueprints.terraform;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Deduplicated desired edits keyed by absolute position; later writes win. Edits outside the
 * sampler's loaded area or height range are dropped, and an edit back to the sampled state removes
 * any earlier one.
 */
public final class ChangeSet {
    private final TerrainSampler sampler;
    private final Long2ObjectLinkedOpenHashMap<TerrainChange> changes = new Long2ObjectLinkedOpenHashMap<>();

    /**
     * Hard ceiling on the block operations one plan may perform, samples and writes combined.
     */
    public static final long MAX_OPERATIONS = 200_000_000L;
    private long operations;

    /**
     * Counts one block operation and fails fast once {@link #MAX_OPERATIONS} is exceeded.
     */
    private void count() {
        // The counter is checked before the edit, so the call that exceeds the limit throws and is
        // not applied.
        if (++operations > MAX_OPERATIONS) {
            throw new IllegalStateException(
                    "Terraformer generator runaway: more than " + MAX_OPERATIONS + " block operations in one plan");
        }
    }

    public ChangeSet(TerrainSampler sampler) {
        this.sampler = sampler;
    }

    public TerrainSampler sampler() {
        return sampler;
    }

    public void put(BlockPos pos, BlockState state, TerrainChange.Kind kind, TerrainChange.Zone zone) {
        count();
        // Edits in unloaded columns or outside the sampler height range are dropped, but they
        // still count towards the limit.
        if (!sampler.loaded(pos.m_123341_(), pos.m_123343_()) || pos.m_123342_() < sampler.minY() || pos.m_123342_() > sampler.maxY()) {
            return;
        }
        long key = pos.m_121878_();
        BlockState previous = sampler.state(pos);
        // Writing back the sampled state cancels any earlier edit, so the set holds only real
        // differences.
        if (previous == state) {
            changes.remove(key);
            return;
        }
        if (state.m_60795_()) {
            // Any air target is recorded as REMOVE, whatever kind the caller passed.
            kind = TerrainChange.Kind.REMOVE;
        }
        // m_7949_ stores the position as an immutable copy, since a mutable caller position could
        // change after it is stored.
        changes.put(key, new TerrainChange(pos.m_7949_(), state, previous, kind, zone));
    }

    public void put(int x, int y, int z, BlockState state, TerrainChange.Kind kind, TerrainChange.Zone zone) {
        put(new BlockPos(x, y, z), state, kind, zone);
    }

    public void air(int x, int y, int z, TerrainChange.Zone zone) {
        put(x, y, z, Blocks.f_50016_.m_49966_(),
                TerrainChange.Kind.REMOVE, zone);
    }

    /** Desired state at a position: the planned change if there is one, else the sampled state,
     * so generators can observe their own planned edits. */
    public BlockState planned(BlockPos pos) {
        // Reads also count towards the limit, so a generator that samples without writing still
        // stops.
        count();
        TerrainChange c = changes.get(pos.m_121878_());
        return c != null ? c.state() : sampler.state(pos);
    }

    public boolean has(BlockPos pos) {
        return changes.containsKey(pos.m_121878_());
    }

    public void remove(BlockPos pos) {
        changes.remove(pos.m_121878_());
    }

    public Collection<TerrainChange> all() {
        return changes.values();
    }

    public int size() {
        return changes.size();
    }

    /** Ordered by phase; phase 0 from the top down, later phases from the bottom up, then by x and z. */
    public List<TerrainChange> sorted() {
        List<TerrainChange> list = new ArrayList<>(changes.values());
        list.sort(Comparator.comparingInt(TerrainChange::phase)
                .thenComparingInt(c -> c.phase() == 0 ? -c.pos().m_123342_() : c.pos().m_123342_())
                .thenComparingInt(c -> c.pos().m_123341_())
                .thenComparingInt(c -> c.pos().m_123343_()));
        return list;
    }
}
