package de.peldedor.blueprints.grammar.building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Places openings symmetrically on a one-dimensional span of blocks.
 *
 * <p>The class knows nothing about blocks; the caller decides what goes
 * into each opening.
 */
final class WindowLayout {
    /** An opening on the span: {@code width} blocks starting at
     * {@code start}. */
    record Opening(int start, int width) {
        int end() {
            return start + width - 1;
        }

        /** True if this opening touches {@code [from, to]} at all. */
        boolean overlaps(int from, int to) {
            // Both ends of the range are inclusive.
            return start <= to && end() >= from;
        }
    }

    private WindowLayout() {}

    /**
     * Place openings on a span of {@code length} blocks.
     *
     * @param count     openings to place; 0 = as many as fit
     * @param spacing   requested step between openings; with {@code count}
     *                  0 it is raised to at least {@code width + minGap}
     * @param width     opening width
     * @param margin    blocks kept clear at each end of the span
     * @param minGap    blocks between two openings
     * @param keepWidth true = a centred opening must keep {@code width};
     *                  false = it may be widened or narrowed by one to
     *                  centre exactly
     * @return the openings sorted from left to right; empty if nothing
     *         fits into the span
     */
    static List<Opening> layout(int length, int count, int spacing, int width,
                                int margin, int minGap, boolean keepWidth) {
        int usable = length - 2 * margin;
        // A non-positive width, or a span too short after the margins, yields no openings.
        if (usable < width || width < 1) {
            return List.of();
        }
        int minSpacing = width + minGap;
        if (count == 0) {
            // fill the span: the biggest count that still fits
            int p = Math.max(spacing, minSpacing);
            // Counts are tried from usable downward. The first layout that builds is the largest
            // count that fits at spacing p.
            for (int n = usable; n > 0; n--) {
                List<Opening> result = build(length, n, p, width, margin, minGap, keepWidth);
                if (result != null) {
                    return result;
                }
            }
            return List.of();
        }
        for (int n = count; n > 0; n--) {
            // For a fixed count, spacing starts at usable / n, or minSpacing if that is larger,
            // and shrinks. The widest spread that fits wins, and then fewer openings are tried.
            for (int p = Math.max(minSpacing, usable / n); p >= minSpacing; p--) {
                List<Opening> result = build(length, n, p, width, margin, minGap, keepWidth);
                if (result != null) {
                    return result;
                }
            }
        }
        return List.of();
    }

    /** An opening width that can be centred exactly on a span of
     * {@code length}: {@code wanted}, or one more or one less. */
    static int centredWidth(int length, int wanted) {
        // If length - wanted is even, the margins on both sides are equal. Otherwise the width is
        // changed by one, growing if that still fits and shrinking if not.
        if ((length - wanted) % 2 == 0) {
            return wanted;
        }
        return wanted + 1 <= length ? wanted + 1 : wanted - 1;
    }

    private static List<Opening> build(int length, int n, int p, int width,
                                       int margin, int minGap, boolean keepWidth) {
        List<Opening> openings = new ArrayList<>();
        double centre = (length - 1) / 2.0;
        if (n % 2 == 1) {
            // the middle opening must centre exactly on the span
            int w = keepWidth ? width : centredWidth(length, width);
            // An odd count needs an exactly centred middle opening. If the width would have to
            // change but keepWidth forbids it, or no valid width exists, this spacing fails.
            if (w != width && keepWidth || (length - w) % 2 != 0 || w < 1) {
                return null;
            }
            openings.add(new Opening((length - w) / 2, w));
        }
        for (int k = 1; k <= n / 2; k++) {
            // With an odd count, pair k sits k * p from the centre. With an even count, the pairs
            // straddle the centre at (k - 0.5) * p.
            double offset = n % 2 == 1 ? k * p : (k - 0.5) * p;
            // keep both openings of a pair symmetric around the centre
            int openingCentre = nearestWithParity(2 * (centre - offset), (width - 1) & 1);
            int start = (openingCentre - (width - 1)) / 2;
            openings.add(new Opening(start, width));
            // The partner opening mirrors the first around the span centre.
            openings.add(new Opening(length - 1 - (start + width - 1), width));
        }
        openings.sort(Comparator.comparingInt(Opening::start));
        for (int i = 0; i < openings.size(); i++) {
            Opening o = openings.get(i);
            if (o.start() < margin || o.end() > length - 1 - margin) {
                return null;
            }
            // Neighbouring openings must be at least minGap blocks apart, and the list is sorted
            // by start, so checking each pair of neighbours is enough.
            if (i > 0 && o.start() < openings.get(i - 1).end() + 1 + minGap) {
                return null;
            }
        }
        return openings;
    }

    /** The even or odd integer nearest to {@code x}, per the parity
     * given by {@code oddBit} (1 = odd). */
    private static int nearestWithParity(double x, int oddBit) {
        int best = Integer.MIN_VALUE;
        double bestDistance = Double.MAX_VALUE;
        // Checking floor(x) plus or minus 2 always includes integers of both parities.
        for (int m = (int) Math.floor(x) - 2; m <= (int) Math.floor(x) + 2; m++) {
            if (Math.floorMod(m, 2) != oddBit) {
                continue;
            }
            double d = Math.abs(m - x);
            // The tolerance keeps the first, lower candidate on a tie, so a tie always rounds
            // down.
            if (d < bestDistance - 1e-9) {
                best = m;
                bestDistance = d;
            }
        }
        return best;
    }
}
