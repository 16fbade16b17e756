// Stand-in for Minecraft 1.20.1: per-column heights of a chunk: one above the highest block that matches the type's test,
// or the lowest y when none does. Kept up to date as blocks are set.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(heights, chunk.m_141937_());
    }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.m_60795_()),
        WORLD_SURFACE(s -> !s.m_60795_()),
        OCEAN_FLOOR_WG(BlockState::m_280555_),
        OCEAN_FLOOR(BlockState::m_280555_),
        MOTION_BLOCKING(s -> s.m_280555_() || !s.m_60819_().m_76178_()),
        MOTION_BLOCKING_NO_LEAVES(s -> (s.m_280555_() || !s.m_60819_().m_76178_()) && !(s.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> test;

        Types(Predicate<BlockState> test) { this.test = test; }

        /** Whether a block counts for this heightmap. */
        public Predicate<BlockState> test() { return test; }
    }

    /** One above the top matching block of a column (chunk-local x and z). */
    public int get(int x, int z) { return heights[(z & 15) << 4 | (x & 15)]; }

    /** Recomputes a column from the chunk's blocks. */
    public void recompute(int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int min = chunk.m_141937_();
        int y = chunk.highestFilledY();
        for (; y >= min; y--) {
            if (type.test.test(chunk.m_8055_(p.m_122178_(x, y, z)))) break;
        }
        heights[(z & 15) << 4 | (x & 15)] = y + 1;
    }

    /** Updates a column after the block at chunk-local (x, y, z) became {@code state}. */
    public void update(int x, int y, int z, BlockState state) {
        int i = (z & 15) << 4 | (x & 15);
        int h = heights[i];
        if (y + 1 > h) {
            if (type.test.test(state)) heights[i] = y + 1;
        } else if (y + 1 == h && !type.test.test(state)) {
            recompute(x, z);
        }
    }
}
