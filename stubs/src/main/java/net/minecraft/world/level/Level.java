// Stand-in for Minecraft 1.20.1: the world. Placeholder until the part that uses it fills it in.
package net.minecraft.world.level;

public abstract class Level {
}
