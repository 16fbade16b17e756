// Stand-in for Minecraft 1.20.1: finds the biome at a block from the 4x4x4 biome grid of a source (no fuzzy zoom here: the cell holding the block).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final NoiseBiomeSource source;
    private final long seedHash;

    public BiomeManager(NoiseBiomeSource source, long seedHash) {
        this.source = source;
        this.seedHash = seedHash;
    }

    /** obfuscateSeed: a scrambled form of the world seed. */
    public static long m_47877_(long seed) {
        // The game hashes the seed with SHA-256; this mix gives other values.
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= h >>> 32;
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ h >>> 29;
    }

    /** getBiome at a block. */
    public Holder<Biome> m_204214_(BlockPos pos) {
        return source.m_203495_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }

    public long seedHash() { return seedHash; }

    /** Something that gives the biome of a 4x4x4 cell in quart coordinates. */
    public interface NoiseBiomeSource {
        /** getNoiseBiome. */
        Holder<Biome> m_203495_(int x, int y, int z);
    }
}
