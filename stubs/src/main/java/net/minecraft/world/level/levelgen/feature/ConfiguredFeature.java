// Stand-in for Minecraft 1.20.1: a configured feature. Placeholder until the part that uses it fills it in.
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<FC, F> {
}
