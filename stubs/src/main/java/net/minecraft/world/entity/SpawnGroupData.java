// Stand-in for Minecraft 1.20.1: data shared by the mobs of one spawn group through finalize-spawn (callers pass null).
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
