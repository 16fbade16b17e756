// Stand-in for Minecraft 1.20.1: FeaturePlaceContext, what a feature gets when it places: the level, generator, random
// source, origin and its configuration.
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record FeaturePlaceContext<FC>(Optional<ConfiguredFeature<?, ?>> topFeature, WorldGenLevel level,
                                      ChunkGenerator chunkGenerator, RandomSource random, BlockPos origin, FC config) {}
