// Stand-in for Minecraft 1.20.1: ConfiguredFeature, a feature kind together with its configuration.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** @param f_65377_ the feature kind */
public record ConfiguredFeature<FC, F extends Feature<FC>>(F f_65377_, FC config) {
    /** place: the feature at {@code origin}; false when it did not fit. */
    public boolean m_224953_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Unlike Minecraft, this skips the writable-origin check.
        return f_65377_.place(config, level, generator, random, origin);
    }

    @Override
    public String toString() { return "Configured: " + f_65377_ + ": " + config; }
}
