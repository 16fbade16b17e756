// Stand-in for Minecraft 1.20.1: small math helpers. Real arithmetic.
package net.minecraft.util;

/**
 * Mth.java here uses exact Math.sin and Math.cos, while Minecraft's Mth reads sine and cosine from
 * a precomputed lookup table, so its results differ slightly.
 */
public final class Mth {
    private Mth() {}

    public static int m_14045_(int v, int min, int max) { return v < min ? min : Math.min(v, max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    /** floor */
    public static int m_14107_(double v) { return (int) Math.floor(v); }
    /** floor */
    public static int m_14143_(float v) { return (int) Math.floor(v); }
    /** ceil */
    public static int m_14167_(float v) { return (int) Math.ceil(v); }

    public static float m_14031_(float radians) { return (float) Math.sin(radians); }
    public static float m_14089_(float radians) { return (float) Math.cos(radians); }

    /** atan2(y, x) */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    /** Linear interpolation: start + delta * (end - start). */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }
    /** Linear interpolation: start + delta * (end - start). */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }

    /** Degrees wrapped into [-180, 180). */
    public static float m_14177_(float degrees) {
        float d = degrees % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
}
