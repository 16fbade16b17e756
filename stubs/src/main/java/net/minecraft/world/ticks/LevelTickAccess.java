// Stand-in for Minecraft 1.20.1: a world's scheduled block or fluid ticks. Nothing is scheduled here.
package net.minecraft.world.ticks;

public interface LevelTickAccess<T> {
}
