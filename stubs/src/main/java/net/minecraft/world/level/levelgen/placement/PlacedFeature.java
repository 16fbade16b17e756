// Stand-in for Minecraft 1.20.1: a placed feature. Placeholder until the part that uses it fills it in.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
