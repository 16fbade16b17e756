// Stand-in for Minecraft 1.20.1: a seeded random number source. Real PRNG (xoroshiro128++ seeded via splitmix64).
package net.minecraft.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Minecraft's create methods return a LegacyRandomSource, java.util.Random's generator, so a seed
 * gives a different sequence here.
 */
public final class RandomSource {
    private static final AtomicLong SEEDS = new AtomicLong(System.nanoTime());

    private long lo, hi;

    private RandomSource(long seed) { m_188584_(seed); }

    /** A source seeded from the clock. */
    public static RandomSource m_216327_() { return new RandomSource(SEEDS.getAndAdd(0x9E3779B97F4A7C15L) ^ System.nanoTime()); }

    /** A source with a fixed seed: the same seed gives the same sequence. */
    public static RandomSource m_216335_(long seed) { return new RandomSource(seed); }

    /** Reseeds. */
    public void m_188584_(long seed) {
        long s = seed ^ 0x6A09E667F3BCC909L;
        lo = mix(s += 0x9E3779B97F4A7C15L);
        hi = mix(s + 0x9E3779B97F4A7C15L);
        if ((lo | hi) == 0) lo = 0x9E3779B97F4A7C15L;
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** next 64 random bits */
    public long m_188505_() {
        long l = lo, h = hi;
        long r = Long.rotateLeft(l + h, 17) + l;
        h ^= l;
        lo = Long.rotateLeft(l, 49) ^ h ^ (h << 21);
        hi = Long.rotateLeft(h, 28);
        return r;
    }

    /** uniform in [0, bound) */
    public int m_188503_(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("Bound must be positive: " + bound);
        long m = (m_188505_() >>> 32) * bound;   // Lemire's multiply-shift with rejection
        if ((m & 0xFFFFFFFFL) < bound) {
            long t = (0x100000000L - bound) % bound;
            while ((m & 0xFFFFFFFFL) < t) m = (m_188505_() >>> 32) * bound;
        }
        return (int) (m >>> 32);
    }

    public boolean m_188499_() { return m_188505_() < 0; }

    /** uniform in [0, 1) */
    public float m_188501_() { return (m_188505_() >>> 40) * 0x1.0p-24f; }

    /** uniform in [0, 1) */
    public double m_188500_() { return (m_188505_() >>> 11) * 0x1.0p-53; }
}
