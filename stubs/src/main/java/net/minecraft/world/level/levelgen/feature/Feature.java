// Stand-in for Minecraft 1.20.1: a world-gen feature. Placeholder until the part that uses it fills it in.
package net.minecraft.world.level.levelgen.feature;

public abstract class Feature<FC> {
}
