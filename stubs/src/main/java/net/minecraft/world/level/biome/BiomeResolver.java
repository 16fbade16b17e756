// Stand-in for Minecraft 1.20.1: gives the biome of a 4x4x4 cell (quart coordinates) with the climate sampler; fills chunk biome grids.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

@FunctionalInterface
public interface BiomeResolver {
    /** getNoiseBiome. */
    Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler);
}
