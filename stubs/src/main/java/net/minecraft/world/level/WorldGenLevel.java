// Stand-in for Minecraft 1.20.1: the world as world generation sees it (features, structure pieces): a server accessor with a seed.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
    /** getSeed. */
    long m_7328_();
}
