// Stand-in for Minecraft 1.20.1: GenerationStep, the ordered steps in which features decorate a chunk.
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    private GenerationStep() {}

    /** The decoration steps, in the order they run; a biome lists its features per step. */
    public enum Decoration {
        RAW_GENERATION, LAKES, LOCAL_MODIFICATIONS, UNDERGROUND_STRUCTURES, SURFACE_STRUCTURES, STRONGHOLDS,
        UNDERGROUND_ORES, UNDERGROUND_DECORATION, FLUID_SPRINGS, VEGETAL_DECORATION, TOP_LAYER_MODIFICATION
    }
}
