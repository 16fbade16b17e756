// Stand-in for Minecraft 1.20.1: an immutable double x/y/z vector. Real arithmetic.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);

    public final double f_82479_, f_82480_, f_82481_;

    public Vec3(double x, double y, double z) { f_82479_ = x; f_82480_ = y; f_82481_ = z; }

    /** The centre of the block cell. */
    public static Vec3 m_82512_(Vec3i v) { return new Vec3(v.m_123341_() + 0.5, v.m_123342_() + 0.5, v.m_123343_() + 0.5); }

    public Vec3 m_82549_(Vec3 o) { return new Vec3(f_82479_ + o.f_82479_, f_82480_ + o.f_82480_, f_82481_ + o.f_82481_); }
    public Vec3 m_82546_(Vec3 o) { return m_82492_(o.f_82479_, o.f_82480_, o.f_82481_); }
    public Vec3 m_82492_(double x, double y, double z) { return new Vec3(f_82479_ - x, f_82480_ - y, f_82481_ - z); }
    public Vec3 m_82490_(double f) { return new Vec3(f_82479_ * f, f_82480_ * f, f_82481_ * f); }
    public double m_82526_(Vec3 o) { return f_82479_ * o.f_82479_ + f_82480_ * o.f_82480_ + f_82481_ * o.f_82481_; }
    public double m_82553_() { return Math.sqrt(m_82526_(this)); }

    /** Unit vector; the zero vector for (near) zero length. */
    public Vec3 m_82541_() {
        double len = m_82553_();
        return len < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / len, f_82480_ / len, f_82481_ / len);
    }

    public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); }
    public double m_82557_(Vec3 o) { return m_82531_(o.f_82479_, o.f_82480_, o.f_82481_); }
    public double m_82531_(double x, double y, double z) {
        double dx = f_82479_ - x, dy = f_82480_ - y, dz = f_82481_ - z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0
                && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(f_82479_, f_82480_, f_82481_); }

    @Override
    public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
