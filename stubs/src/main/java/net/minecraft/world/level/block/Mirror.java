// Stand-in for Minecraft 1.20.1: a mirror across a vertical plane. Real mirroring of directions.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

/** LEFT_RIGHT negates z (swaps north and south), FRONT_BACK negates x (swaps east and west). */
public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction m_54848_(Direction d) {
        return switch (this) {
            case LEFT_RIGHT -> d.m_122434_() == Direction.Axis.Z ? d.m_122424_() : d;
            case FRONT_BACK -> d.m_122434_() == Direction.Axis.X ? d.m_122424_() : d;
            case NONE -> d;
        };
    }
}
