// Stand-in for Minecraft 1.20.1: the vertical extent of a world or chunk. Build height from the lowest y and the number of layers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    /** getHeight: the number of block layers. */
    int m_141928_();

    /** getMinBuildHeight: the lowest y. */
    int m_141937_();

    /** getMaxBuildHeight: one above the highest y. */
    default int m_151558_() { return m_141937_() + m_141928_(); }

    /** isOutsideBuildHeight. */
    default boolean m_151570_(BlockPos pos) { return isOutsideBuildHeight(pos.m_123342_()); }

    default boolean isOutsideBuildHeight(int y) { return y < m_141937_() || y >= m_151558_(); }

    /** Index of the 16-high section holding {@code y} (0 is the lowest). */
    default int sectionIndex(int y) { return (y >> 4) - (m_141937_() >> 4); }

    default int sectionCount() { return ((m_151558_() - 1) >> 4) - (m_141937_() >> 4) + 1; }
}
