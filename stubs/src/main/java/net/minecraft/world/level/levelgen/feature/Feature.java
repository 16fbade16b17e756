// Stand-in for Minecraft 1.20.1: Feature, a kind of world decoration (a tree, a rock...) that places real blocks into a
// world-generation level from a configuration.
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class Feature<FC> {
    /** place: decorates around the context's origin; false when nothing fits there. */
    public abstract boolean place(FeaturePlaceContext<FC> context);

    /** place with a configuration at an origin (internal). */
    public boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Unlike Minecraft, this places without checking that the origin is writable.
        return place(new FeaturePlaceContext<>(Optional.empty(), level, generator, random, origin, config));
    }
}
