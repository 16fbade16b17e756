// Stand-in for Minecraft 1.20.1: the shape of a dimension: ceiling, heat, lowest y and height.
package net.minecraft.world.level.dimension;

/**
 * @param f_63856_ hasCeiling: a roof of blocks over the whole dimension, so surface heightmaps are of no use
 * @param f_63857_ ultraWarm: water cannot exist (nether-like)
 * @param minY lowest block y
 * @param height number of block layers
 */
public record DimensionType(boolean f_63856_, boolean f_63857_, int minY, int height) {
    /** The overworld: open sky, temperate, y -64 to 319. */
    public static final DimensionType OVERWORLD = new DimensionType(false, false, -64, 384);
}
