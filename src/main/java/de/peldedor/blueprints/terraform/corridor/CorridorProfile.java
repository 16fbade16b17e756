package de.peldedor.blueprints.terraform.corridor;

import java.util.Arrays;

/**
 * Target height line of a corridor, computed from its ground scan ({@code ground[i]}, possibly
 * {@code NaN} where unknown).
 *
 * <p>{@link Mode#LEVEL} returns the straight line between the terminals. {@link Mode#FOLLOW}
 * smooths the ground with a short moving median; {@link Mode#SMOOTH} uses a wider moving median
 * followed by a moving mean. The smoothed line is then limited to {@code maxGrade} in both
 * directions, clamped to the range reachable from both terminals at that grade, and pinned to
 * the terminal heights at its ends.
 */
public final class CorridorProfile {
    /** How closely the corridor follows the ground. */
    public enum Mode { FOLLOW, SMOOTH, LEVEL }

    private CorridorProfile() {}

    /**
     * @param s         distance from the start terminal of each point
     * @param ground    scanned top surface per point ({@code Double.NaN} = unknown)
     * @param start     start terminal height
     * @param end       end terminal height
     * @param maxGrade  largest rise per unit of distance
     * @param clipAbove if not {@code NaN}, the ground is capped at this height above the straight
     *                  line between the terminals before smoothing
     * @return target height per point; endpoints equal the terminals. If no profile within
     *         {@code maxGrade} connects both terminals, the straight line is returned.
     */
    public static double[] compute(double[] s, double[] ground, double start, double end,
                                   double maxGrade, Mode mode, double clipAbove) {
        int n = s.length;
        // s must be non-empty and ascending from 0; total <= 0 puts every point at start height.
        double total = s[n - 1];
        double[] linear = new double[n];
        for (int i = 0; i < n; i++)
            linear[i] = total <= 0 ? start : start + (end - start) * s[i] / total;
        // With one or two points there is nothing between the terminals to shape.
        if (n <= 2 || mode == Mode.LEVEL) return linear;

        // step is the mean spacing, so window half-widths are in indices: step 0.5 gives median
        // half 3 for FOLLOW, 12 then mean half 4 for SMOOTH.
        double step = total / (n - 1);
        // Filled first so NaN never reaches the clip or the sorting median.
        double[] t = fillUnknown(ground, linear);
        if (!Double.isNaN(clipAbove))
            for (int i = 0; i < n; i++) t[i] = Math.min(t[i], linear[i] + clipAbove);
        if (mode == Mode.FOLLOW) {
            t = median(t, (int) Math.round(1.5 / step));
        } else {
            t = median(t, (int) Math.round(6 / step));
            t = mean(t, (int) Math.round(2.0 / step));
        }

        // Grade-limited envelopes: lower may rise and upper may fall by at most maxGrade per unit
        // of distance, swept forward and backward.
        double[] lower = t.clone();
        double[] upper = t.clone();
        // Forward sweep bounds each point by its predecessor, the backward sweep by its successor;
        // together lower and upper stay grade-limited both ways.
        for (int i = 1; i < n; i++) {
            double d = maxGrade * (s[i] - s[i - 1]);
            lower[i] = Math.min(lower[i], lower[i - 1] + d);
            upper[i] = Math.max(upper[i], upper[i - 1] - d);
        }
        for (int i = n - 2; i >= 0; i--) {
            double d = maxGrade * (s[i + 1] - s[i]);
            lower[i] = Math.min(lower[i], lower[i + 1] + d);
            upper[i] = Math.max(upper[i], upper[i + 1] - d);
        }
        double[] p = new double[n];
        for (int i = 0; i < n; i++) {
            // Heights reachable from both terminals at maxGrade.
            double lo = Math.max(start - maxGrade * s[i], end - maxGrade * (total - s[i]));
            double hi = Math.min(start + maxGrade * s[i], end + maxGrade * (total - s[i]));
            // The band is empty when the terminals are farther apart than maxGrade * total allows;
            // 1e-9 absorbs rounding.
            if (lo > hi + 1e-9) return linear;
            // The envelope midpoint is clamped into the band, so the result can meet both
            // terminals at maxGrade.
            p[i] = Math.max(lo, Math.min(hi, (lower[i] + upper[i]) / 2));
        }
        // Endpoints are pinned even if the clamp moved them.
        p[0] = start;
        p[n - 1] = end;
        return p;
    }

    /** Unknown ground between known points is interpolated linearly; unknown points at either
     *  end take the nearest known value. With no known ground at all, {@code linear} is used. */
    private static double[] fillUnknown(double[] ground, double[] linear) {
        int n = ground.length;
        double[] t = new double[n];
        int prev = -1;
        for (int i = 0; i < n; i++) if (!Double.isNaN(ground[i])) prev = i;
        // All-unknown ground falls back to a copy of linear, so callers may modify the result.
        if (prev < 0) return linear.clone();
        prev = -1;
        for (int i = 0; i < n; i++) {
            if (!Double.isNaN(ground[i])) { t[i] = ground[i]; prev = i; continue; }
            int next = i + 1; while (next < n && Double.isNaN(ground[next])) next++;
            // Leading unknowns copy the first known value; next < n is assured since some point is
            // known.
            if (prev < 0) t[i] = ground[next];
            else if (next >= n) t[i] = ground[prev];
            else t[i] = ground[prev] + (ground[next] - ground[prev]) * (i - prev) / (next - prev);
        }
        return t;
    }

    /** Moving median over at most {@code half} indices each side (window clipped at the edges). */
    static double[] median(double[] v, int half) {
        if (half <= 0) return v.clone();
        int n = v.length; double[] out = new double[n]; double[] window = new double[2 * half + 1];
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - half), b = Math.min(n - 1, i + half);
            // The window is clipped at the edges, so edge windows are shorter and may be of even
            // length.
            int len = b - a + 1; System.arraycopy(v, a, window, 0, len); java.util.Arrays.sort(window, 0, len);
            // Even-length windows average the two middle values.
            out[i] = len % 2 == 1 ? window[len / 2] : (window[len / 2 - 1] + window[len / 2]) / 2;
        }
        return out;
    }

    /** Moving mean over at most {@code half} indices each side (window clipped at the edges). */
    static double[] mean(double[] v, int half) {
        if (half <= 0) return v.clone();
        int n = v.length; double[] prefix = new double[n + 1];
        // Prefix sums make each window mean O(1): sum of v[a..b] = prefix[b + 1] - prefix[a].
        for (int i = 0; i < n; i++) prefix[i + 1] = prefix[i] + v[i];
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            int a = Math.max(0, i - half), b = Math.min(n - 1, i + half);
            out[i] = (prefix[b + 1] - prefix[a]) / (b - a + 1);
        }
        return out;
    }

}
