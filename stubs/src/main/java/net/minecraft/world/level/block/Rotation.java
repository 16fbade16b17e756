// Stand-in for Minecraft 1.20.1: a quarter-turn rotation about the vertical axis. Real turning of directions.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/** Constants in clockwise quarter-turn order: values()[n] is n clockwise quarter turns. */
public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** This rotation followed by the other one. */
    public Rotation m_55952_(Rotation other) { return values()[(ordinal() + other.ordinal()) & 3]; }

    /** Turns a horizontal direction clockwise (seen from above) by this rotation; up and down stay. */
    public Direction m_55954_(Direction d) {
        if (d.m_122434_() == Direction.Axis.Y) return d;
        return switch (this) {
            case NONE -> d;
            case CLOCKWISE_90 -> d.m_122427_();
            case CLOCKWISE_180 -> d.m_122424_();
            case COUNTERCLOCKWISE_90 -> d.m_122428_();
        };
    }

    /** All four rotations in a random order. */
    public static List<Rotation> m_221992_(RandomSource random) {
        List<Rotation> list = new ArrayList<>(List.of(values()));
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            list.set(i, list.set(j, list.get(i)));
        }
        return list;
    }
}
