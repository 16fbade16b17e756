package de.peldedor.blueprints.grammar;

import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Accumulates a grammar run's output by priority per position: a block is stored with the
 * priority of the rule that placed it, and a later block is only accepted if its priority is
 * strictly greater than the stored one. Equal priorities keep the earlier write.
 *
 * <p>Bounded: more than {@code maxBlocks * 4} raw writes (or more than {@code maxBlocks} distinct
 * entries) throws a {@link GrammarException} so a runaway grammar cannot grow without limit.
 */
public final class BlockSink {
    private record Entry(@Nullable PlannedBlock block, int priority) {}

    private final Map<Long, Entry> entries = new HashMap<>();
    private final int maxBlocks;
    private int writes;

    public BlockSink(int maxBlocks) {
        this.maxBlocks = maxBlocks;
    }

    /** A null block (a clear) is stored as an empty entry that still holds its priority. */
    public void put(BlockPos pos, @Nullable PlannedBlock block, int priority) {
        // The check runs before the write, so a write to an existing key also counts against the
        // raw limit; the size test lets the map reach maxBlocks + 1 before the next call throws.
        if (++writes > maxBlocks * 4 || entries.size() > maxBlocks) {
            throw new GrammarException("limit: more than " + maxBlocks + " blocks");
        }
        // Positions are keyed by their packed long form, so the map holds no BlockPos objects.
        long key = pos.m_121878_();
        Entry old = entries.get(key);
        // Strictly greater: an equal priority keeps the earlier entry, including an earlier clear.
        if (old == null || priority > old.priority) {
            entries.put(key, new Entry(
                    block == null ? null : block.at(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), priority));
        }
    }

    /** First-write-wins: writes only if nothing is there yet. */
    public boolean putIfEmpty(BlockPos pos, PlannedBlock block, int priority) {
        // A stored clear counts as occupied here, so this never overwrites it.
        if (entries.containsKey(pos.m_121878_())) return false;
        put(pos, block, priority);
        return true;
    }

    @Nullable
    public PlannedBlock get(BlockPos pos) {
        Entry e = entries.get(pos.m_121878_());
        return e == null ? null : e.block;
    }

    public boolean occupied(BlockPos pos) {
        return entries.containsKey(pos.m_121878_());
    }

    /** {@link Integer#MIN_VALUE} when the position is free, else the winning priority. */
    public int priorityAt(BlockPos pos) {
        Entry e = entries.get(pos.m_121878_());
        return e == null ? Integer.MIN_VALUE : e.priority;
    }

    /** Highest Y in [fromY, toY] whose block matches {@code pred}; fromY-1 if none. */
    public int topY(int x, int z, int fromY, int toY, Predicate<PlannedBlock> pred) {
        // Scans downward from toY, so the first match is the highest one.
        for (int y = toY; y >= fromY; y--) {
            PlannedBlock b = get(new BlockPos(x, y, z));
            if (b != null && pred.test(b)) return y;
        }
        // fromY - 1 doubles as the not-found value; callers compare it against the range.
        return fromY - 1;
    }

    public void clear(BlockPos pos) {
        // Removes the entry and its priority, so any later write is accepted again.
        entries.remove(pos.m_121878_());
    }

    public List<PlannedBlock> blocks() {
        List<PlannedBlock> result = new ArrayList<>(entries.size());
        for (Entry e : entries.values()) {
            // Clear entries keep their priority but are left out of the output.
            if (e.block != null) result.add(e.block);
        }
        return result;
    }
}
