// Stand-in for Minecraft 1.20.1: 16x16x16 section coordinates. Real packing into one long.
package net.minecraft.core;

public final class SectionPos {
    // Packed long: x in the top 22 bits, z in the next 22, y in the low 20.
    private static final int XZ_BITS = 22, Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_SHIFT = Y_BITS + XZ_BITS, Z_SHIFT = Y_BITS;

    private SectionPos() {}

    /** Packs section coordinates into one long. */
    public static long m_123209_(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    /** section x of a packed section */
    public static int m_123213_(long packed) { return (int) (packed >> X_SHIFT); }

    /** section z of a packed section */
    public static int m_123230_(long packed) { return (int) (packed << (64 - X_SHIFT) >> (64 - XZ_BITS)); }
}
