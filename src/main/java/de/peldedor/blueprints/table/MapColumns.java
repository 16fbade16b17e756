package de.peldedor.blueprints.table;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The terrain map's view of one chunk: per column the surface height, the surface block,
 * its biome and the water depth. Sampled the same way on the client (own chunks) and on the
 * server (replies to map requests), so both render alike.
 */
public final class MapColumns {

    /** Water deeper than this is stored as this depth; the map shades no further than 64. */
    private static final int MAX_WATER = Byte.MAX_VALUE;

    private MapColumns() {
    }

    /** One chunk's columns, indexed {@code z * 16 + x}. */
    public static final class Sample {
        /** Y of the surface block; -32768 for a column without one (unknown). */
        public final short[] heights = new short[256];
        /** The surface block, null where the column is unknown. */
        public final BlockState[] tops = new BlockState[256];
        @SuppressWarnings("unchecked")
        public final Holder<Biome>[] biomes = new Holder[256];
        /** Water blocks above the floor, 0 on dry land, at most 127. */
        public final byte[] water = new byte[256];

        public Sample() {
            // Every column starts unknown, so a partly filled sample only claims what it holds.
            Arrays.fill(heights, (short) -32768);
        }
    }

    /**
     * Samples a loaded chunk. The surface is the top motion-blocking block, so plants and grass
     * are looked through and water counts as surface; over water the depth down to the ocean
     * floor is recorded as well.
     */
    public static Sample sample(LevelChunk chunk) {
        Sample s = new Sample();
        int minY = chunk.m_141937_();
        int bx = chunk.m_7697_().m_45604_(), bz = chunk.m_7697_().m_45605_();
        // One mutable position is reused for all 256 columns.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Example: x = 3, z = 2 is index 35.
                int i = z * 16 + x;
                // The heightmap gives the y of the top matching block, one below the floor when none.
                int y = chunk.m_5885_(Heightmap.Types.MOTION_BLOCKING, x, z);
                if (y < minY) continue; // nothing in this column: stays unknown
                BlockState top = chunk.m_8055_(pos.m_122178_(bx + x, y, bz + z));
                // Level heights fit in a short, and -32768 stays free as the unknown marker.
                s.heights[i] = (short) y;
                s.tops[i] = top;
                // Biomes live on a 4x4x4 grid: quarter coordinates of the surface block.
                s.biomes[i] = chunk.m_203495_((bx + x) >> 2, y >> 2, (bz + z) >> 2);
                // waterDepth never returns more than 127, so the byte cast keeps its value.
                s.water[i] = (byte) waterDepth(chunk, top, x, y, z);
            }
        }
        return s;
    }

    /** Water blocks between the surface at {@code y} and the floor below, 0 when the top is no water. */
    private static int waterDepth(LevelChunk chunk, BlockState top, int x, int y, int z) {
        if (!top.m_60819_().m_205070_(FluidTags.f_13131_)) return 0;
        // Measured at the same column, so the difference is the water column above the floor.
        int floor = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z);
        // A waterlogged solid block is its own floor: depth 0, coloured as the block.
        return Math.max(0, Math.min(MAX_WATER, y - floor));
    }
}
