// Stand-in for Minecraft 1.20.1: WorldData, the saved settings of a world. Here only its name (the world folder's name).
package net.minecraft.world.level.storage;

public interface WorldData {
    /** getLevelName. */
    String m_5462_();
}
