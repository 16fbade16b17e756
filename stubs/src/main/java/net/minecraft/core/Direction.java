// Stand-in for Minecraft 1.20.1: the six block faces with their axes. Real geometry (steps, turns, data values).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import javax.annotation.Nullable;

public enum Direction {
    // order = 3D data value; 2D data value: south 0, west 1, north 2, east 3 (yaw / 90)
    DOWN(1, -1, Axis.Y, AxisDirection.NEGATIVE, 0, -1, 0),
    UP(0, -1, Axis.Y, AxisDirection.POSITIVE, 0, 1, 0),
    NORTH(3, 2, Axis.Z, AxisDirection.NEGATIVE, 0, 0, -1),
    SOUTH(2, 0, Axis.Z, AxisDirection.POSITIVE, 0, 0, 1),
    WEST(5, 1, Axis.X, AxisDirection.NEGATIVE, -1, 0, 0),
    EAST(4, 3, Axis.X, AxisDirection.POSITIVE, 1, 0, 0);

    /**
     * m_122376_ wraps with floorMod here, so -1 gives EAST; Minecraft takes the absolute
     * remainder, and -1 gives UP.
     */
    private static final Direction[] BY_3D = values();
    /**
     * floorMod here makes -1 give EAST; Minecraft's 2D lookup takes the absolute remainder, and -1
     * gives WEST. Turning up or down returns the same face here, where Minecraft throws
     * IllegalStateException.
     */
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    /**
     * A data2d of -1 gives up and down a yaw of 0 here; Minecraft masks it with 3 and gives 270.
     */
    private final int opposite, data2d, stepX, stepY, stepZ;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final String name;

    Direction(int opposite, int data2d, Axis axis, AxisDirection axisDirection, int stepX, int stepY, int stepZ) {
        this.opposite = opposite;
        this.data2d = data2d;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.name = name().toLowerCase(Locale.ROOT);
    }

    /** By lower-case name ("north"); null when unknown. */
    @Nullable
    public static Direction m_122402_(@Nullable String name) {
        if (name == null) return null;
        for (Direction d : BY_3D) if (d.name.equals(name)) return d;
        return null;
    }

    /** By 3D data value (see {@link #m_122411_}), wrapped into 0..5. */
    public static Direction m_122376_(int index) { return BY_3D[Math.floorMod(index, 6)]; }

    /** By 2D data value (see {@link #m_122416_}), wrapped into 0..3. Internal helper. */
    public static Direction from2DDataValue(int index) { return BY_2D[Math.floorMod(index, 4)]; }

    /** The direction closest to the vector (largest dot product; the zero vector gives NORTH). */
    public static Direction m_122366_(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = 0;
        for (Direction d : BY_3D) {
            double dot = x * d.stepX + y * d.stepY + z * d.stepZ;
            if (dot > bestDot) { bestDot = dot; best = d; }
        }
        return best;
    }

    /** 3D data value: down 0, up 1, north 2, south 3, west 4, east 5. */
    public int m_122411_() { return ordinal(); }

    /** 2D data value: south 0, west 1, north 2, east 3; -1 for up and down. */
    public int m_122416_() { return data2d; }

    /** Yaw in degrees: south 0, west 90, north 180, east 270 (0 for up and down). */
    public float m_122435_() { return data2d < 0 ? 0f : data2d * 90f; }

    public Direction m_122424_() { return BY_3D[opposite]; }

    /** Turned clockwise seen from above (north, east, south, west); up and down stay. */
    public Direction m_122427_() { return data2d < 0 ? this : from2DDataValue(data2d + 1); }

    /** Turned counter-clockwise seen from above; up and down stay. */
    public Direction m_122428_() { return data2d < 0 ? this : from2DDataValue(data2d - 1); }

    public int m_122429_() { return stepX; }
    public int m_122430_() { return stepY; }
    public int m_122431_() { return stepZ; }

    public Axis m_122434_() { return axis; }
    public AxisDirection m_122421_() { return axisDirection; }

    /** Lower-case name. */
    public String m_122433_() { return name; }

    @Override
    public String toString() { return name; }

    public enum Axis {
        X, Y, Z;

        private final String name = name().toLowerCase(Locale.ROOT);

        public boolean m_122478_() { return this == Y; }
        public boolean m_122479_() { return this != Y; }

        @Override
        public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        public int m_122540_() { return step; }
    }

    /** The horizontal faces, iterated north, east, south, west. */
    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST));

        private final List<Direction> faces;

        Plane(List<Direction> faces) { this.faces = faces; }

        @Override
        public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
