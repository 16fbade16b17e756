// Stand-in for Minecraft 1.20.1: a chunk column position (16x16 blocks). Real packing into one long.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    /** chunk x */
    public final int f_45578_;
    /** chunk z */
    public final int f_45579_;

    public ChunkPos(int x, int z) { this.f_45578_ = x; this.f_45579_ = z; }

    /** The chunk holding the block. */
    public ChunkPos(BlockPos pos) { this(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** From a packed long (see {@link #m_45589_}). */
    public ChunkPos(long packed) { this(m_45592_(packed), m_45602_(packed)); }

    /** Packs chunk x (low 32 bits) and z (high 32 bits) into one long. */
    public static long m_45589_(int x, int z) { return (x & 0xFFFFFFFFL) | ((long) z << 32); }

    /** x of a packed chunk */
    public static int m_45592_(long packed) { return (int) packed; }

    /** z of a packed chunk */
    public static int m_45602_(long packed) { return (int) (packed >>> 32); }

    /** This chunk packed into one long. */
    public long m_45588_() { return m_45589_(f_45578_, f_45579_); }

    /** smallest block x in the chunk */
    public int m_45604_() { return f_45578_ << 4; }

    /** smallest block z in the chunk */
    public int m_45605_() { return f_45579_ << 4; }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof ChunkPos c && c.f_45578_ == f_45578_ && c.f_45579_ == f_45579_; }

    /**
     * Hashes the packed long; Minecraft's ChunkPos uses its own mixing formula.
     */
    @Override
    public int hashCode() { return Long.hashCode(m_45588_()); }

    @Override
    public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
