// Stand-in for Minecraft 1.20.1: an immutable block position. Real arithmetic, packing into one long.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);

    // Packed long: x in the top 26 bits, z in the next 26, y in the low 12.
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_SHIFT = Y_BITS + XZ_BITS, Z_SHIFT = Y_BITS;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** Packs x, y, z into one long. */
    public static long m_121882_(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    /** x of a packed position */
    public static int m_121983_(long packed) { return (int) (packed >> X_SHIFT); }
    /** y of a packed position */
    public static int m_122008_(long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }
    /** z of a packed position */
    public static int m_122015_(long packed) { return (int) (packed << (64 - X_SHIFT) >> (64 - XZ_BITS)); }

    /** Unpacks a position. */
    public static BlockPos m_122022_(long packed) { return new BlockPos(m_121983_(packed), m_122008_(packed), m_122015_(packed)); }

    /** The block containing the point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** The block containing the point. */
    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }

    /** Every position in the box spanned by the two corners (inclusive), x fastest, then y, then z. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z);
        int x1 = Math.max(a.x, b.x), y1 = Math.max(a.y, b.y), z1 = Math.max(a.z, b.z);
        // Each step here yields a new BlockPos; Minecraft hands out one MutableBlockPos that moves
        // on each step, so a position kept from it needs m_7949_.
        return () -> new java.util.Iterator<>() {
            int x = x0, y = y0, z = z0;
            public boolean hasNext() { return z <= z1; }
            public BlockPos next() {
                if (z > z1) throw new java.util.NoSuchElementException();
                BlockPos p = new BlockPos(x, y, z);
                if (++x > x1) { x = x0; if (++y > y1) { y = y0; z++; } }
                return p;
            }
        };
    }

    /** This position packed into one long. */
    public long m_121878_() { return m_121882_(x, y, z); }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? m_7949_() : new BlockPos(x + dx, y + dy, z + dz);
    }

    /** Adds the vector. */
    public BlockPos m_121955_(Vec3i v) { return m_7918_(v.m_123341_(), v.m_123342_(), v.m_123343_()); }
    /** Subtracts the vector. */
    public BlockPos m_121996_(Vec3i v) { return m_7918_(-v.m_123341_(), -v.m_123342_(), -v.m_123343_()); }

    public BlockPos m_121945_(Direction d) { return m_5484_(d, 1); }
    public BlockPos m_5484_(Direction d, int n) { return m_7918_(d.m_122429_() * n, d.m_122430_() * n, d.m_122431_() * n); }
    public BlockPos m_7494_() { return m_6630_(1); }
    public BlockPos m_6630_(int n) { return m_7918_(0, n, 0); }
    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }

    /** Same x and z at another y. */
    public BlockPos m_175288_(int y) { return new BlockPos(x, y, z); }

    /** The centre of the cell. */
    public Vec3 m_252807_() { return new Vec3(x + 0.5, y + 0.5, z + 0.5); }

    /** An immutable copy (this, for an immutable position). */
    public BlockPos m_7949_() { return this; }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    /** A position that can be moved in place (for scanning loops). */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        public MutableBlockPos m_142448_(int y) { this.y = y; return this; }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
