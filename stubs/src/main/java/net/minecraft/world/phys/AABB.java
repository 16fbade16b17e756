// Stand-in for Minecraft 1.20.1: an axis-aligned box in double coordinates. Real arithmetic.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    /** The unit cube of the block cell. */
    public AABB(BlockPos p) { this(p.m_123341_(), p.m_123342_(), p.m_123343_(), p.m_123341_() + 1, p.m_123342_() + 1, p.m_123343_() + 1); }

    /** x size */
    public double m_82362_() { return maxX - minX; }
    /** y size */
    public double m_82376_() { return maxY - minY; }
    /** z size */
    public double m_82385_() { return maxZ - minZ; }

    /** Shifted by the offset. */
    public AABB m_82386_(double dx, double dy, double dz) { return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz); }

    /** Grown by d on every side. */
    public AABB m_82400_(double d) { return new AABB(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d); }

    /** Shrunk by d on every side. */
    public AABB m_82406_(double d) { return m_82400_(-d); }

    /** With another min y. */
    public AABB m_165887_(double y) { return new AABB(minX, y, minZ, maxX, maxY, maxZ); }

    /** With another max y. */
    public AABB m_165893_(double y) { return new AABB(minX, minY, minZ, maxX, y, maxZ); }

    /** Internal helper: whether the boxes overlap (touching faces do not count). */
    public boolean intersects(AABB o) {
        return minX < o.maxX && maxX > o.minX && minY < o.maxY && maxY > o.minY && minZ < o.maxZ && maxZ > o.minZ;
    }

    /** Internal helper: whether the point lies inside (min inclusive, max exclusive). */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    @Override
    public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
