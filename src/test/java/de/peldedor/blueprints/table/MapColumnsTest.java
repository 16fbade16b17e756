/*
 * Pours water into one column of a flat-world chunk, samples the chunk with MapColumns.sample and
 * compares that column with an untouched one. Columns are indexed as x + 16 * z within the chunk.
 */
package de.peldedor.blueprints.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.peldedor.blueprints.TestSession;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;

/** MapColumns.sample reads a chunk's surface heights, top blocks and water depth. */
class MapColumnsTest {

    @Test
    void sampleReadsHeightsTopsAndWater() {
        ServerLevel level = TestSession.get().server().overworld();
        BlockPos base = new BlockPos(2000, 0, 2000);
        // A three-deep pool at local (2, 3) of the chunk, over the flat world's dirt.
        for (int y = 61; y <= 63; y++) level.m_7731_(base.m_7918_(2, y, 3), Blocks.f_49990_.m_49966_(), 3);
        LevelChunk chunk = level.m_46745_(base);
        MapColumns.Sample s = MapColumns.sample(chunk);

        // Column 0 is the chunk's corner; (2, 3) is 3 * 16 + 2 = 50.
        int grass = 0, pool = 3 * 16 + 2;
        assertEquals(63, s.heights[grass]);
        assertSame(Blocks.f_50440_, s.tops[grass].m_60734_());
        assertEquals(0, s.water[grass]);
        // The pool column still reports height 63, the water surface, and depth 3 for the three
        // water blocks.
        assertEquals(63, s.heights[pool]);
        assertSame(Blocks.f_49990_, s.tops[pool].m_60734_());
        assertEquals(3, s.water[pool]);
    }
}
