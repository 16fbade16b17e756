// Stand-in for Minecraft 1.20.1: climate sampling for biome placement. The flat world has one climate, so the sampler holds nothing.
package net.minecraft.world.level.biome;

public final class Climate {
    private Climate() {}

    /** Samples the climate noises at a position (nothing to sample here). */
    public static final class Sampler {
    }
}
