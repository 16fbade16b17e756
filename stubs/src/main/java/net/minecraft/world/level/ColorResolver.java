// Stand-in for Minecraft 1.20.1: picks a tint colour (grass, foliage, water) from a biome at a column.
package net.minecraft.world.level;

import net.minecraft.world.level.biome.Biome;

@FunctionalInterface
public interface ColorResolver {
    /** getColor. */
    int m_130045_(Biome biome, double x, double z);
}
