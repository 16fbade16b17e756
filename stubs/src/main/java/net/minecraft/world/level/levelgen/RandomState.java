// Stand-in for Minecraft 1.20.1: the per-world noise state of world generation; hands out the climate sampler.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public final class RandomState {
    private final long seed;
    /**
     * Unlike the game's, this sampler does not depend on the seed.
     */
    private final Climate.Sampler sampler = new Climate.Sampler();

    public RandomState(long seed) { this.seed = seed; }

    /** sampler. */
    public Climate.Sampler m_224579_() { return sampler; }

    public long seed() { return seed; }
}
