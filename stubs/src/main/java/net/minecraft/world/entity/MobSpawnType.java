// Stand-in for Minecraft 1.20.1: why a mob was spawned (passed to finalize-spawn).
package net.minecraft.world.entity;

public enum MobSpawnType {
    /**
     * Minecraft has more reasons, NATURAL and SPAWN_EGG among them.
     */
    STRUCTURE, COMMAND
}
