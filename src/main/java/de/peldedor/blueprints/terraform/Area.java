/*
 * Models a horizontal region as an ellipse, a box or a polygon, with an integer bounding box and a
 * reference height. The factory `of` picks the shape from how many points were marked and the
 * requested mode. `signedDistance` measures every shape on one signed scale, and `contains` and
 * `innerRadius` are built on it. Instances are immutable once built.
 */
package de.peldedor.blueprints.terraform;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

/**
 * The area a terrain tool works within.
 *
 * <p>Distances are signed everywhere: positive is inside, zero is the rim, negative is outside.
 */
public final class Area {
    /**
     * AUTO and POLYGON are requests: with fewer than three points, `of` swaps them for the
     * fallback or for ELLIPSE.
     */
    public enum Shape { AUTO, ELLIPSE, BOX, POLYGON }

    private final Shape shape;
    private final double cx;
    private final double cz;
    private final double ax;
    private final double az;
    /**
     * Polygon vertices as parallel arrays; null for the ellipse and box shapes.
     */
    private final double[] px;
    private final double[] pz;
    public final int minX;
    public final int minZ;
    public final int maxX;
    public final int maxZ;
    /** Reference height: the rounded average height of the marked points. */
    public final int y;

    private Area(Shape shape, double cx, double cz, double ax, double az, double[] px, double[] pz, int y) {
        this.shape = shape;
        this.cx = cx;
        this.cz = cz;
        // Semi-axes never drop below half a block, so even the empty-list area covers one cell.
        this.ax = Math.max(0.5, ax);
        this.az = Math.max(0.5, az);
        this.px = px;
        this.pz = pz;
        this.y = y;
        if (shape == Shape.POLYGON) {
            double x0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE;
            double z0 = Double.MAX_VALUE;
            double z1 = -Double.MAX_VALUE;
            for (int i = 0; i < px.length; i++) {
                x0 = Math.min(x0, px[i]);
                x1 = Math.max(x1, px[i]);
                z0 = Math.min(z0, pz[i]);
                z1 = Math.max(z1, pz[i]);
            }
            // Rounding outward keeps every vertex inside the integer bounds.
            this.minX = (int) Math.floor(x0);
            this.maxX = (int) Math.ceil(x1);
            this.minZ = (int) Math.floor(z0);
            this.maxZ = (int) Math.ceil(z1);
        } else {
            // Example: cx 12 and ax 2.5 give minX 9 and maxX 15.
            this.minX = (int) Math.floor(cx - this.ax);
            this.maxX = (int) Math.ceil(cx + this.ax);
            this.minZ = (int) Math.floor(cz - this.az);
            this.maxZ = (int) Math.ceil(cz + this.az);
        }
    }

    /**
     * Builds the area from the marked points. Two points make a diagonal (ellipse or box inscribed);
     * three or more under an auto/polygon mode become the polygon itself; a single point is a
     * circle (or box) of the given radius. No points give a minimal ellipse at height 64.
     */
    public static Area of(List<BlockPos> points, Shape shape, Shape fallback, int radius) {
        if (points.isEmpty()) {
            return new Area(Shape.ELLIPSE, 0, 0, 0.5, 0.5, null, null, 64);
        }
        // A single point at y 70 gives y 70; points at 70 and 73 average 71.5, which rounds to 72.
        int y = (int) Math.round(points.stream().mapToInt(Vec3i::m_123342_).average().orElse(64));
        if (points.size() == 1) {
            BlockPos p = points.get(0);
            // A single point becomes a box only when BOX is asked for; any other mode, POLYGON
            // included, becomes a circle.
            Shape s = shape == Shape.BOX ? Shape.BOX : Shape.ELLIPSE;
            return new Area(s, p.m_123341_(), p.m_123343_(), radius + 0.5, radius + 0.5, null, null, y);
        }
        // ELLIPSE and BOX ignore extra points beyond their bounding rectangle.
        if (points.size() == 2 || shape == Shape.ELLIPSE || shape == Shape.BOX) {
            int x0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE;
            int z0 = Integer.MAX_VALUE;
            int z1 = Integer.MIN_VALUE;
            for (BlockPos p : points) {
                x0 = Math.min(x0, p.m_123341_());
                x1 = Math.max(x1, p.m_123341_());
                z0 = Math.min(z0, p.m_123343_());
                z1 = Math.max(z1, p.m_123343_());
            }
            // A fallback of POLYGON is replaced by ELLIPSE, since two points cannot form a
            // polygon.
            Shape s = shape == Shape.AUTO || shape == Shape.POLYGON ? fallback : shape;
            if (s == Shape.POLYGON) {
                s = Shape.ELLIPSE;
            }
            // Spans are inclusive: x 10 and 14 give centre 12 and semi-axis 2.5, so the rim lies
            // half a block outside both marked blocks.
            return new Area(s, (x0 + x1) / 2.0, (z0 + z1) / 2.0, (x1 - x0 + 1) / 2.0, (z1 - z0 + 1) / 2.0, null, null, y);
        }
        double[] px = new double[points.size()];
        double[] pz = new double[points.size()];
        for (int i = 0; i < points.size(); i++) {
            px[i] = points.get(i).m_123341_();
            pz[i] = points.get(i).m_123343_();
        }
        return new Area(Shape.POLYGON, 0, 0, 0, 0, px, pz, y);
    }

    public Shape shape() {
        return shape;
    }

    public double centreX() {
        // The polygon keeps cx and cz at 0, so its centre is the bounding-box midpoint, not the
        // vertex centroid.
        return shape == Shape.POLYGON ? (minX + maxX) / 2.0 : cx;
    }

    public double centreZ() {
        return shape == Shape.POLYGON ? (minZ + maxZ) / 2.0 : cz;
    }

    /** The inscribed radius. */
    public double innerRadius() {
        if (shape == Shape.POLYGON) {
            // approximated by the distance at the bounding-box centre
            return Math.max(1, signedDistance(centreX(), centreZ()));
        }
        // For an ellipse this is the shorter semi-axis, not a true distance to the rim.
        return Math.min(ax, az);
    }

    public boolean contains(int x, int z) {
        // Strictly positive, so cells exactly on the rim are excluded.
        return signedDistance(x, z) > 0;
    }

    /** Positive inside, negative outside; zero on the rim. */
    public double signedDistance(double x, double z) {
        switch (shape) {
            case BOX: {
                // Inside on both axes, the result is the gap to the nearest edge: at cx 12 and ax
                // 2.5, x 12 gives 2.5.
                double dx = Math.abs(x - cx) - ax;
                double dz = Math.abs(z - cz) - az;
                if (dx < 0 && dz < 0) {
                    return -Math.max(dx, dz);
                }
                return -Math.hypot(Math.max(dx, 0), Math.max(dz, 0));
            }
            case POLYGON: {
                boolean inside = false;
                double best = Double.MAX_VALUE;
                int n = px.length;
                // Even-odd ray crossing decides inside, while the same pass tracks the nearest
                // edge.
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    if ((pz[i] > z) != (pz[j] > z)
                            && x < (px[j] - px[i]) * (z - pz[i]) / (pz[j] - pz[i]) + px[i]) {
                        inside = !inside;
                    }
                    best = Math.min(best, segmentDistance(x, z, px[j], pz[j], px[i], pz[i]));
                }
                // The half-block offset places the rim half a block beyond the edges, so a vertex
                // block itself scores 0.5 and is contained.
                return inside ? best + 0.5 : 0.5 - best;
            }
            default: {
                double nx = (x - cx) / ax;
                double nz = (z - cz) / az;
                double r = Math.sqrt(nx * nx + nz * nz);
                // scaled by the smaller semi-axis to approximate a distance in blocks
                return (1 - r) * Math.min(ax, az);
            }
        }
    }

    public static double segmentDistance(double x, double z, double x0, double z0, double x1, double z1) {
        double dx = x1 - x0;
        double dz = z1 - z0;
        double len = dx * dx + dz * dz;
        // Degenerate segments measure to their start point; otherwise the projection is clamped to
        // the segment's ends.
        double t = len < 1e-9 ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (z - z0) * dz) / len));
        return Math.hypot(x - (x0 + t * dx), z - (z0 + t * dz));
    }
}
