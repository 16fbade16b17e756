// Stand-in for Minecraft 1.20.1: the world border, a square around the centre. Never moves here.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private final double size = 5.9999968E7;

    /** Inside the border square. */
    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2;
        return pos.m_123341_() + 1 > -half && pos.m_123341_() < half && pos.m_123343_() + 1 > -half && pos.m_123343_() < half;
    }
}
