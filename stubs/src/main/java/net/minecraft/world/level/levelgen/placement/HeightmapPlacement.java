// Stand-in for Minecraft 1.20.1: HeightmapPlacement, sets a position's height to the heightmap height of its column
// (dropped when the column is empty).
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.Heightmap;

public class HeightmapPlacement extends PlacementModifier {
    private final Heightmap.Types heightmap;

    private HeightmapPlacement(Heightmap.Types heightmap) { this.heightmap = heightmap; }

    public static HeightmapPlacement onHeightmap(Heightmap.Types heightmap) { return new HeightmapPlacement(heightmap); }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        int y = context.getHeight(heightmap, pos.m_123341_(), pos.m_123343_());
        return y > context.level().m_141937_() ? Stream.of(new BlockPos(pos.m_123341_(), y, pos.m_123343_())) : Stream.empty();
    }
}
