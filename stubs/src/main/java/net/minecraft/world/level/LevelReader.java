// Stand-in for Minecraft 1.20.1: read access to a world. Placeholder until the world part fills it in.
package net.minecraft.world.level;

public interface LevelReader {
}
