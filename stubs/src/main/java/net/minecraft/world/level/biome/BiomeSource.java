// Stand-in for Minecraft 1.20.1: where the generator gets biomes from. Here one fixed biome everywhere (plains in the flat world).
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeSource implements BiomeResolver {
    private final Holder<Biome> biome;

    public BiomeSource(Holder<Biome> biome) { this.biome = biome; }

    @Override
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) { return biome; }
}
