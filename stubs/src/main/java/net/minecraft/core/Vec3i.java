// Stand-in for Minecraft 1.20.1: an integer x/y/z triple. Real value object; BlockPos builds on it.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i f_123288_ = new Vec3i(0, 0, 0);

    protected int x, y, z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    /** x */
    public int m_123341_() { return x; }
    /** y */
    public int m_123342_() { return y; }
    /** z */
    public int m_123343_() { return z; }

    /** Squared distance between the two block corners. */
    public double m_123331_(Vec3i o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Squared distance from this cell's centre to a point. */
    public double m_203193_(net.minecraft.world.phys.Vec3 p) {
        double dx = x + 0.5 - p.f_82479_, dy = y + 0.5 - p.f_82480_, dz = z + 0.5 - p.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /** "x, y, z" */
    public String m_123344_() { return x + ", " + y + ", " + z; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    /** Orders by y, then z, then x. */
    @Override
    public int compareTo(Vec3i o) {
        return y != o.y ? Integer.compare(y, o.y) : z != o.z ? Integer.compare(z, o.z) : Integer.compare(x, o.x);
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
