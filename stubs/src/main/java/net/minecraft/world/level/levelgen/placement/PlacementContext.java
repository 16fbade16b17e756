// Stand-in for Minecraft 1.20.1: PlacementContext, what placement rules read: the level, the generator and the placed feature.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;

public record PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
    /** The heightmap height of a column. */
    public int getHeight(Heightmap.Types type, int x, int z) { return level.m_6924_(type, x, z); }
}
