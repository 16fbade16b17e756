package de.peldedor.blueprints.terraform;

/**
 * Deterministic hashing and noise for the terrain tools.
 *
 * <p>Everything here is a pure function of its arguments: the same seed and coordinates give
 * the same value on every machine and in every run, so a preview and the later build agree.
 * {@link #rand} is white noise in [0, 1); {@link #value1}, {@link #value2} and
 * {@link #fractal2} are smooth noise in [-1, 1].
 */
public final class Noise {
    // Odd 64-bit constants: the golden ratio and the SplitMix64 finaliser multipliers.
    private static final long GOLDEN = 0x9E3779B97F4A7C15L;
    private static final long M1 = 0xBF58476D1CE4E5B9L;
    private static final long M2 = 0x94D049BB133111EBL;
    private static final long M3 = 0xC2B2AE3D27D4EB4FL;
    // Salts for the lattices of the smooth noises, so value2(s, ...) and rand(s, ...) with the
    // same seed do not share values at the lattice points.
    private static final long SALT_1D = 0x51A7E1D0B1L;
    private static final long SALT_2D = 0x2D5EED7A11L;

    private Noise() {
    }

    /**
     * Folds {@code v} into the hash {@code h}. The result depends on the order of the folds, so
     * {@code mix(mix(h, a), b)} differs from {@code mix(mix(h, b), a)}.
     */
    public static long mix(long h, long v) {
        // The fold is a multiply-add followed by the finaliser; swapping h and v gives a different
        // hash.
        return finish((h ^ GOLDEN) * M3 + v);
    }

    /** Hash of a seed and a block position; every bit depends on all four inputs. */
    public static long hash(long seed, int x, int y, int z) {
        return mix(mix(mix(seed, x), y), z);
    }

    /** Per-cell random value in [0, 1) for a column. */
    public static double rand(long seed, int x, int z) {
        // Folds only x and z, so it differs from the per-block rand at the same x and z.
        return unit(mix(mix(seed, x), z));
    }

    /** Per-block random value in [0, 1). */
    public static double rand(long seed, int x, int y, int z) {
        return unit(hash(seed, x, y, z));
    }

    /**
     * Smooth 2D value noise in [-1, 1]: random values on a lattice {@code scale} blocks apart,
     * blended with a quintic fade, so neighbouring blocks differ only a little.
     */
    public static double value2(long seed, double x, double z, double scale) {
        // A zero, negative or NaN scale is treated as 1.
        double s = scale > 0 ? scale : 1.0;
        double fx = x / s, fz = z / s;
        double ix = Math.floor(fx), iz = Math.floor(fz);
        // Floor before the cast, so negative coordinates fall into the lattice cell on their left,
        // not towards zero.
        int x0 = (int) ix, z0 = (int) iz;
        double tx = fade(fx - ix), tz = fade(fz - iz);
        long k = mix(seed, SALT_2D);
        double a = lattice2(k, x0, z0), b = lattice2(k, x0 + 1, z0);
        double c = lattice2(k, x0, z0 + 1), d = lattice2(k, x0 + 1, z0 + 1);
        // Bilinear blend of the four corners with faded weights; at lattice points it returns the
        // corner value exactly.
        return lerp(tz, lerp(tx, a, b), lerp(tx, c, d));
    }

    /** Smooth 1D value noise in [-1, 1], with lattice points {@code scale} apart along {@code t}. */
    public static double value1(long seed, double t, double scale) {
        double s = scale > 0 ? scale : 1.0;
        double ft = t / s;
        double it = Math.floor(ft);
        int t0 = (int) it;
        long k = mix(seed, SALT_1D);
        // Both ends use the same salted key k, so neighbouring cells share the value at their
        // common lattice point.
        return lerp(fade(ft - it), unit(mix(k, t0)) * 2.0 - 1.0, unit(mix(k, t0 + 1)) * 2.0 - 1.0);
    }

    /**
     * Four octaves of {@link #value2}, each at half the scale and half the weight of the one
     * before and with its own seed, normalised back to [-1, 1]. {@code scale} is the size of the
     * coarsest features.
     */
    public static double fractal2(long seed, int x, int z, double scale) {
        double sum = 0.0, amp = 1.0, total = 0.0, s = scale;
        for (int octave = 0; octave < 4; octave++) {
            // Each octave gets its own seed, so the layers do not repeat each other's lattice.
            sum += value2(mix(seed, octave), x, z, s) * amp;
            total += amp;
            amp *= 0.5;
            // Scales are not allowed below one block; finer octaves would only add white noise.
            s = Math.max(1.0, s * 0.5);
        }
        // The amplitudes add up to 1.875; dividing by them keeps the sum in [-1, 1].
        return sum / total;
    }

    /**
     * Hermite step: 0 at or below {@code e0}, 1 at or above {@code e1}, smooth in between. Equal
     * edges give a hard step at {@code e0}.
     */
    public static double smoothstep(double e0, double e1, double x) {
        // Also avoids a division by zero below.
        if (e0 == e1) return x < e0 ? 0.0 : 1.0;
        double t = Math.max(0.0, Math.min(1.0, (x - e0) / (e1 - e0)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lattice2(long k, int x, int z) {
        return unit(mix(mix(k, x), z)) * 2.0 - 1.0;
    }

    /** SplitMix64 finaliser: spreads every input bit over the whole word. */
    private static long finish(long z) {
        z = (z ^ (z >>> 30)) * M1;
        z = (z ^ (z >>> 27)) * M2;
        return z ^ (z >>> 31);
    }

    /** The top 53 bits as a double in [0, 1). */
    private static double unit(long h) {
        // 53 bits fill a double's mantissa exactly, so the largest result is (2^53 - 1) / 2^53,
        // below 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /** Quintic fade 6t^5 - 15t^4 + 10t^3: flat at both ends, so the lattice leaves no creases. */
    private static double fade(double t) {
        // Value 0 at t = 0 and 1 at t = 1, with first and second derivatives 0 at both ends.
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }
}
