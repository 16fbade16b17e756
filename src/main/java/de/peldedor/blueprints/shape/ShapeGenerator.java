package de.peldedor.blueprints.shape;

import com.mojang.logging.LogUtils;

import de.peldedor.blueprints.grammar.GenerationContext;
import de.peldedor.blueprints.grammar.GrammarEngine;
import de.peldedor.blueprints.grammar.GrammarException;
import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;

import org.slf4j.Logger;

/**
 * Turns a {@link Plan} into world-positioned {@link PlannedBlock}s:
 * <ol>
 *   <li>a solid mask is built over a voxel grid, either by the shape's inside-test or
 *       from its surface heightfield;</li>
 *   <li>unfilled shapes are hollowed with an erosion shell;</li>
 *   <li>each kept voxel gets a role from the plan's pattern;</li>
 *   <li>for stair and slab details the surface's top cells are re-picked as stairs
 *       or slabs.</li>
 * </ol>
 *
 * The {@link Plan.Shape#SPIRAL_STAIRS} form is traced along a helix instead, and
 * {@link Plan.Shape#BUILDING} is generated from a rule set.
 */
public final class ShapeGenerator {
    private ShapeGenerator() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Rule set and parameter combinations whose failure was already logged. */
    private static final Set<String> LOGGED_FAILURES =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** The whole pipeline for every shape; buildings are expanded by the rule engine. */
    public static List<PlannedBlock> generate(Plan plan) {
        if (plan.shape == Plan.Shape.BUILDING) {
            return ruleGenerated(plan);
        }
        // Every non-building shape goes through a sort, but rule-generated output keeps the
        // engine's order.
        List<PlannedBlock> blocks = plan.shape == Plan.Shape.SPIRAL_STAIRS
                ? spiralStairs(plan) : solidShape(plan);
        // Stable, layer-by-layer order.
        blocks.sort(Comparator.comparingInt(PlannedBlock::dy)
                .thenComparingInt(PlannedBlock::dx)
                .thenComparingInt(PlannedBlock::dz));
        return blocks;
    }

    /**
     * Generates the plan's rule set from the library. A missing or broken rule set
     * leaves the result empty.
     */
    private static List<PlannedBlock> ruleGenerated(Plan plan) {
        RuleSet ruleSet =
                plan.ruleSet == null ? null : RuleSetLibrary.get(plan.ruleSet);
        if (ruleSet == null) {
            return new ArrayList<>();
        }
        try {
            return GrammarEngine.generate(ruleSet, plan.params,
                    GenerationContext.preview());
        } catch (GrammarException e) {
            // A broken rule set must not take down the preview, but the reason still
            // reaches the log, once per rule set and parameters.
            if (LOGGED_FAILURES.add(plan.ruleSet + plan.params)) {
                LOGGER.warn("Rule set {} failed: {}", plan.ruleSet, e.getMessage());
            }
            return new ArrayList<>();
        }
    }

    /**
     * Height of the shape's top surface at footprint offset (dx, dz), measured from the
     * base. {@code NaN} outside the footprint and for shapes without a sloped or curved
     * top.
     */
    public static double surfaceHeight(Plan plan, int dx, int dz) {
        // Integer halving mirrors toWorld exactly, so for width 6 an offset dx of -2 maps back to
        // i = 0 and x = -2.5.
        int i = dx + (plan.width - 1) / 2;      // inverse of toWorld's centring
        int j = dz + (plan.depth - 1) / 2;
        double x = i - (plan.width - 1) / 2.0;
        double z = j - (plan.depth - 1) / 2.0;
        return height(plan, x, z);
    }

    /** Voxel carving for every shape except spiral stairs and buildings. */
    private static List<PlannedBlock> solidShape(Plan plan) {
        Grid grid = new Grid(plan.width, plan.depth, plan.height);

        // 1. Solid mask. Roofs, and curved shapes with stair or slab detail, take it
        //    from the surface heightfield; everything else from the inside-test.
        Surface surface = Surface.of(plan, grid);
        boolean[] solid = new boolean[grid.size()];
        for (int k = 0; k < grid.k; k++) {
            for (int j = 0; j < grid.j; j++) {
                for (int i = 0; i < grid.i; i++) {
                    solid[grid.index(i, j, k)] = surface != null
                            ? surface.solid(i, j, k) : inside(plan, grid, i, j, k);
                }
            }
        }

        // 2. Unfilled shapes are hollowed out with an erosion shell.
        boolean[] keep = solid;
        boolean[] gableWalls = null;
        if (!plan.filled) {
            boolean flat = plan.shape == Plan.Shape.CIRCLE;
            boolean openBottom = plan.shape.isRoof();
            keep = shell(grid, solid, plan.thickness, flat, openBottom, plan.gapless, NO_AXIS);
            if (plan.shape == Plan.Shape.GABLE_ROOF) {
                // Gable roofs are shelled open along the ridge; their end walls are
                // recovered separately.
                int axis = ridgeAlongWidth(plan) ? AXIS_I : AXIS_J;
                // The first shell is recomputed with the ridge axis open and no flat mode; the
                // earlier result for gable roofs is discarded.
                keep = shell(grid, solid, plan.thickness, false, true, plan.gapless, axis);
                // The end walls are taken only from solid cells the open-ended shell dropped, so
                // they never overlap roof voxels.
                gableWalls = gableWalls(plan, grid, solid, keep, axis);
            }
        }

        // 3. Choose a role per kept voxel; gable end walls, when filled, use role "b".
        double perimeter = perimeter(plan.width / 2.0, plan.depth / 2.0);
        // Keyed by grid index so addTops can later replace a block in place, such as turning the
        // block under a step into a stair.
        Map<Integer, PlannedBlock> result = new HashMap<>();
        for (int k = 0; k < grid.k; k++) {
            for (int j = 0; j < grid.j; j++) {
                for (int i = 0; i < grid.i; i++) {
                    int p = grid.index(i, j, k);
                    String role = keep[p] ? role(plan, grid, i, j, k, perimeter)
                            : gableWalls != null && gableWalls[p] && plan.gableFill ? "b" : null;
                    if (role != null) {
                        result.put(p, toWorld(plan, i, j, k, role, PlannedBlock.Kind.FULL, Direction.NORTH, false));
                    }
                }
            }
        }

        // 4. Stair and slab tops of the surface.
        if (surface != null) {
            // Must run after the roles are assigned, because whole-layer steps reuse the role of
            // the block already stored below.
            surface.addTops(result, keep, perimeter);
        }
        return new ArrayList<>(result.values());
    }

    // -- Inside tests -----------------------------------------------------------

    private static boolean inside(Plan plan, Grid grid, int i, int j, int k) {
        // Ellipse semi-axes, and the voxel coordinates relative to its centre.
        double a = plan.width / 2.0;
        double b = plan.depth / 2.0;
        double u = (i - (grid.i - 1) / 2.0) / a;
        double v = (j - (grid.j - 1) / 2.0) / b;
        // The value is below 1 inside the ellipse, 1 on the rim and above 1 outside.
        double flat = u * u + v * v;           // 1.0 on the rim
        return switch (plan.shape) {
            case CIRCLE, SPIRAL_STAIRS -> flat <= 1.0;
            // Shrinks linearly to the apex at `height`.
            case CONE -> flat <= square((double) (plan.height - k) / plan.height);
            // Solid box; roofs are carved from the heightfield instead.
            case HIP_ROOF, GABLE_ROOF -> true;
            // Upper half of an ellipsoid standing on the base.
            case DOME -> {
                // Sampled at mid-layer so the bottom layer is not the full equator disk of a cut
                // ellipsoid.
                double w = (k + 0.5) / plan.height;
                yield flat + w * w <= 1.0;
            }
            // Ellipsoid centred in the grid.
            case SPHERE -> {
                double h = plan.height / 2.0;
                double w = (k - (grid.k - 1) / 2.0) / h;
                yield flat + w * w <= 1.0;
            }
            // Buildings are generated by rule sets, not carved.
            case BUILDING -> false;
        };
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Height of the top surface above the base plane at fractional offsets from the
     * centre, or {@code NaN} outside the footprint and for shapes without such a
     * surface.
     */
    private static double height(Plan plan, double x, double z) {
        double a = plan.width / 2.0;
        double b = plan.depth / 2.0;
        double u = x / a;
        double v = z / b;
        double flat = u * u + v * v;
        double h = plan.roofHeight();
        return switch (plan.shape) {
            // The value falls linearly from h at the centre to 0 on the rim.
            case CONE -> flat > 1.0 ? Double.NaN : h * (1.0 - Math.sqrt(flat));
            case DOME -> flat > 1.0 ? Double.NaN : h * Math.sqrt(1.0 - flat);
            case SPHERE -> flat > 1.0 ? Double.NaN
                    : plan.height / 2.0 * (1.0 + Math.sqrt(1.0 - flat));
            case HIP_ROOF -> {
                if (Math.abs(x) > a || Math.abs(z) > b) yield Double.NaN;
                // A pyramid whose base is the footprint rectangle.
                double slope = h / Math.min(a, b);
                yield slope * Math.min(a - Math.abs(x), b - Math.abs(z));
            }
            case GABLE_ROOF -> {
                if (Math.abs(x) > a || Math.abs(z) > b) yield Double.NaN;
                boolean alongWidth = ridgeAlongWidth(plan);
                double half = alongWidth ? b : a;
                // The height is h on the ridge line and falls to 0 at the eaves on the far side.
                yield h / half * (half - Math.abs(alongWidth ? z : x));
            }
            default -> Double.NaN;
        };
    }

    /** Gable roofs run their ridge along the long side — a square roof runs along the width. */
    public static boolean ridgeAlongWidth(Plan plan) {
        return plan.width >= plan.depth;
    }

    // -- Shell carving ----------------------------------------------------------

    private static final int NO_AXIS = -1;
    private static final int AXIS_I = 0;
    private static final int AXIS_J = 1;

    /**
     * The kept voxels: the solid mask minus itself eroded {@code thickness} times.
     * Cells outside the grid count as empty; below the bottom layer counts as solid
     * only when {@code openBottom} is set.
     *
     * @param openAlong the horizontal axis whose grid ends are no boundary, or {@link #NO_AXIS}
     */
    private static boolean[] shell(Grid grid, boolean[] solid, int thickness, boolean flat,
                                   boolean openBottom, boolean gapless, int openAlong) {
        boolean[] eroded = solid;
        for (int t = 0; t < thickness; t++) {
            eroded = erode(grid, eroded, flat, openBottom, gapless, openAlong);
        }
        boolean[] keep = new boolean[grid.size()];
        for (int p = 0; p < keep.length; p++) {
            // Only cells the erosion removed are kept, so the shell is exactly thickness cells
            // deep; thickness 0 keeps nothing.
            keep[p] = solid[p] && !eroded[p];
        }
        return keep;
    }

    /**
     * One erosion pass: a cell survives only if all its neighbours are solid.
     * {@code gapless} selects the full 3×3(×3) neighbourhood instead of face
     * neighbours only, so the resulting shell has no diagonal seams. {@code flat}
     * ignores the layers above and below.
     */
    private static boolean[] erode(Grid grid, boolean[] cells, boolean flat, boolean openBottom,
                                   boolean gapless, int openAlong) {
        boolean[] next = new boolean[cells.length];
        // A flat shape erodes within its layer only, so a one-layer circle keeps a ring instead of
        // vanishing after the first pass.
        int layers = flat ? 0 : 1;
        for (int k = 0; k < grid.k; k++) {
            for (int j = 0; j < grid.j; j++) {
                for (int i = 0; i < grid.i; i++) {
                    int p = grid.index(i, j, k);
                    if (!cells[p]) continue;
                    boolean all = true;
                    for (int dk = -layers; dk <= layers && all; dk++) {
                        for (int dj = -1; dj <= 1 && all; dj++) {
                            for (int di = -1; di <= 1 && all; di++) {
                                int axes = Math.abs(di) + Math.abs(dj) + Math.abs(dk);
                                // Face neighbours only, unless gapless also admits edge and corner
                                // neighbours, which need two or three axes.
                                if (axes == 0 || !gapless && axes > 1) continue;
                                int ni = i + di, nj = j + dj, nk = k + dk;
                                // Along the open axis, a neighbour past the grid's end
                                // counts as the cell itself.
                                if (openAlong == AXIS_I && (ni < 0 || ni >= grid.i)) ni = i;
                                if (openAlong == AXIS_J && (nj < 0 || nj >= grid.j)) nj = j;
                                // Below the grid, the bottom layer survives only when openBottom
                                // is set, so roofs stay open underneath while other shapes get a
                                // floor.
                                all = nk < 0 ? openBottom : grid.get(cells, ni, nj, nk);
                            }
                        }
                    }
                    next[p] = all;
                }
            }
        }
        return next;
    }

    /** The two gable end walls, set in by the overhang, where the roof shell left them open. */
    private static boolean[] gableWalls(Plan plan, Grid grid, boolean[] solid, boolean[] roof,
                                        int axis) {
        boolean[] walls = new boolean[grid.size()];
        int length = axis == AXIS_I ? grid.i : grid.j;
        // Capped at the midpoint so a large overhang cannot push both walls past each other;
        // length 5 allows at most an inset of 2.
        int inset = Math.min(plan.overhang, (length - 1) / 2);
        for (int k = 0; k < grid.k; k++) {
            for (int j = 0; j < grid.j; j++) {
                for (int i = 0; i < grid.i; i++) {
                    int along = axis == AXIS_I ? i : j;
                    int p = grid.index(i, j, k);
                    // The wall sits `inset` blocks in from each end of the ridge.
                    walls[p] = (along == inset || along == length - 1 - inset)
                            && solid[p] && !roof[p];
                }
            }
        }
        return walls;
    }

    // -- Roles ------------------------------------------------------------------

    /** The role of one voxel, or {@code null} when the pattern leaves it open. */
    private static String role(Plan plan, Grid grid, int i, int j, int k, double perimeter) {
        int n = plan.spacing;
        // Position around the vertical axis, 0..1.
        double angle = angle(grid, i, j);
        return switch (plan.pattern) {
            case SOLID -> "a";
            case CHECKER -> ((i + j + k) % 2 == 0) ? "a" : "b";
            // Spacing must be positive, or the division by n fails.
            case BANDS -> ((k / n) % 2 == 0) ? "a" : "b";
            case COLUMNS -> (sector(angle, perimeter, n) % 2 == 0) ? "a" : "b";
            case WINDOWS -> {
                // Openings sit in the middle row(s) of every band, never in the bottom
                // or top layer, and only in every other sector.
                int row = k % n;
                // When n is 1, row is always 0, which equals n / 2, so every middle layer of the
                // wall becomes a window row.
                boolean windowRow = k > 0 && k < grid.k - 1
                        && (row == n / 2 || (n >= 4 && row == n / 2 + 1));
                yield windowRow && sector(angle, perimeter, n) % 2 == 1 ? null : "a";
            }
            // A single-layer shape gets no crenels, because its only layer is also its base.
            case BATTLEMENTS -> k == grid.k - 1 && grid.k > 1
                    && sector(angle, perimeter, 1) % 2 == 1 ? null : "a";
        };
    }

    /**
     * Segment index for a position on the wall. The sector count is rounded up to even,
     * so the alternation closes cleanly at the start/end seam.
     */
    private static int sector(double angle, double perimeter, int size) {
        // A sector count of at least two keeps a pattern alternating even on tiny shapes.
        int sectors = Math.max(2, (int) Math.round(perimeter / size));
        if (sectors % 2 == 1) {
            sectors++;
        }
        // Clamped because an angle that rounds up to 1.0 would index past the last sector.
        return Math.min(sectors - 1, (int) (angle * sectors));
    }

    /** Angle around the vertical axis as a fraction of a turn, starting on the -i side. */
    private static double angle(Grid grid, int i, int j) {
        double a = Math.atan2(j - (grid.j - 1) / 2.0, i - (grid.i - 1) / 2.0);
        // The % 1.0 maps the exact angle π, which atan2 can return, from 1.0 back to 0.
        return (a + Math.PI) / (2 * Math.PI) % 1.0;
    }

    /** Circumference approximation of an ellipse (Ramanujan), for even wall segmentation. */
    private static double perimeter(double a, double b) {
        return Math.PI * (3 * (a + b) - Math.sqrt((3 * a + b) * (a + 3 * b)));
    }

    /**
     * The top surface as a heightfield, for roofs and curved tops: quantised per
     * column to whole or half layers, with stair or slab tops picked from the slope.
     */
    private static final class Surface {
        private final Plan plan;
        private final Grid grid;
        private final double[] height;     // top surface per column; NaN outside the footprint
        private final double[] top;        // quantised surface per column, capped at the grid; NaN outside
        private final int[] bottom;        // first solid layer per column (0 for everything but spheres)
        private final double base;         // the surface height assumed outside the footprint

        private Surface(Plan plan, Grid grid) {
            this.plan = plan;
            this.grid = grid;
            int columns = grid.i * grid.j;
            this.height = new double[columns];
            this.top = new double[columns];
            this.bottom = new int[columns];
            // Outside the footprint a sphere's surface counts as its equator.
            this.base = plan.shape == Plan.Shape.SPHERE ? plan.height / 2.0 : 0.0;
            boolean halves = plan.detail != Plan.Detail.BLOCKS;
            for (int j = 0; j < grid.j; j++) {
                for (int i = 0; i < grid.i; i++) {
                    int c = column(i, j);
                    double x = i - (grid.i - 1) / 2.0;
                    double z = j - (grid.j - 1) / 2.0;
                    double h = ShapeGenerator.height(plan, x, z);
                    height[c] = h;
                    if (Double.isNaN(h)) {
                        top[c] = Double.NaN;
                        continue;
                    }
                    // Stair and slab details round to half layers, blocks to whole layers.
                    double q = halves ? Math.round(h * 2) / 2.0 : Math.floor(h + 0.5);
                    if (plan.shape != Plan.Shape.SPHERE) {
                        // Every column in the footprint gets at least a half or whole layer.
                        q = Math.max(q, halves ? 0.5 : 1.0);
                    } else {
                        // The sphere's underside mirrors its top.
                        bottom[c] = (int) Math.ceil(plan.height - h - 0.5);
                    }
                    // Capped so a rounded height cannot exceed the grid.
                    top[c] = Math.min(q, grid.k);
                }
            }
        }

        /** The heightfield, or {@code null} when the volume alone forms the surface. */
        @Nullable
        static Surface of(Plan plan, Grid grid) {
            boolean box = plan.shape == Plan.Shape.HIP_ROOF || plan.shape == Plan.Shape.GABLE_ROOF;
            // Curved shapes at BLOCKS detail are carved from the volume alone.
            boolean curved = plan.shape == Plan.Shape.DOME || plan.shape == Plan.Shape.CONE
                    || plan.shape == Plan.Shape.SPHERE;
            return box || curved && plan.detail != Plan.Detail.BLOCKS ? new Surface(plan, grid) : null;
        }

        private int column(int i, int j) {
            return j * grid.i + i;
        }

        /** Whether the cell lies between the column's bottom and its last whole layer. */
        boolean solid(int i, int j, int k) {
            int c = column(i, j);
            // A half layer is left out here and added by addTops as a slab or stair.
            return !Double.isNaN(top[c]) && k >= bottom[c] && k < (int) Math.floor(top[c]);
        }

        /** Decides the stair/slab kind for the top-most cell of every column. */
        void addTops(Map<Integer, PlannedBlock> blocks, boolean[] keep, double perimeter) {
            if (plan.detail == Plan.Detail.BLOCKS) {
                return;         // the volume already forms the whole surface
            }
            for (int j = 0; j < grid.j; j++) {
                for (int i = 0; i < grid.i; i++) {
                    int c = column(i, j);
                    if (Double.isNaN(top[c])) continue;
                    int full = (int) Math.floor(top[c]);
                    // Only the fractions 0 and 0.5 occur after quantising, except where the grid
                    // cap cuts a column; 0.25 separates them.
                    boolean half = top[c] - full > 0.25;
                    Direction up = plan.detail == Plan.Detail.STAIRS ? uphill(i, j) : null;
                    if (up == null) {
                        // A half layer without a slope becomes a slab.
                        if (half) add(blocks, i, j, full, PlannedBlock.Kind.SLAB, Direction.NORTH, perimeter);
                    } else if (half) {
                        add(blocks, i, j, full, PlannedBlock.Kind.STAIR, up, perimeter);
                    } else {
                        // On a whole-layer step, the kept block below turns into a stair.
                        int k = full - 1;
                        int p = grid.index(i, j, k);
                        // For a whole-layer top of 0, full - 1 is -1, and the bottom check skips
                        // the lookup; for spheres it also skips cells below the column's first
                        // layer.
                        PlannedBlock below = k >= bottom[c] ? blocks.get(p) : null;
                        // Blocks that the shell hollowed away are not re-added as stairs.
                        if (below != null && keep[p]) {
                            blocks.put(p, toWorld(plan, i, j, k, below.role(), PlannedBlock.Kind.STAIR, up, false));
                        }
                    }
                }
            }
        }

        /** Places one block with the pattern's role at the cell, unless the pattern leaves it open. */
        private void add(Map<Integer, PlannedBlock> blocks, int i, int j, int k,
                         PlannedBlock.Kind kind, Direction facing, double perimeter) {
            if (k >= grid.k) return;    // layers above the grid are dropped
            String role = ShapeGenerator.role(plan, grid, i, j, k, perimeter);
            if (role != null) blocks.put(grid.index(i, j, k), toWorld(plan, i, j, k, role, kind, facing, false));
        }

        /** Facing walking up the slope, or null where no neighbouring column is higher. */
        @Nullable
        private Direction uphill(int i, int j) {
            double own = top[column(i, j)];
            boolean higher = false;
            for (int dj = -1; dj <= 1 && !higher; dj++) {
                for (int di = -1; di <= 1 && !higher; di++) {
                    if (di == 0 && dj == 0) continue;
                    higher = topAt(i + di, j + dj) > own;
                }
            }
            if (!higher) return null;

            // Gradient of the continuous surface across the cell.
            double x = i - (grid.i - 1) / 2.0;
            double z = j - (grid.j - 1) / 2.0;
            double gx = surfaceAt(x + 0.5, z) - surfaceAt(x - 0.5, z);
            double gz = surfaceAt(x, z + 0.5) - surfaceAt(x, z - 0.5);

            // Prefer the higher cardinal neighbour that lies furthest up the gradient;
            // failing that, the gradient's dominant axis.
            Direction best = null;
            double bestSlope = 0;
            // On a tie the earlier direction wins, because the comparison is strictly greater.
            for (Direction d : new Direction[] {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH}) {
                // These calls give the direction's step along i and along j.
                if (topAt(i + d.m_122429_(), j + d.m_122431_()) > own) {
                    double slope = d.m_122429_() * gx + d.m_122431_() * gz;
                    if (best == null || slope > bestSlope) {
                        best = d;
                        bestSlope = slope;
                    }
                }
            }
            if (best != null) return best;
            // No higher cardinal neighbour exists, only a diagonal one, so the gradient picks the
            // facing.
            return Math.abs(gx) >= Math.abs(gz)
                    ? (gx >= 0 ? Direction.EAST : Direction.WEST)
                    : (gz >= 0 ? Direction.SOUTH : Direction.NORTH);
        }

        /** The quantised surface of a column, or the base outside the grid or footprint. */
        private double topAt(int i, int j) {
            if (i < 0 || j < 0 || i >= grid.i || j >= grid.j) return base;
            double t = top[column(i, j)];
            return Double.isNaN(t) ? base : t;
        }

        /** The continuous surface, or the base outside the footprint. */
        private double surfaceAt(double x, double z) {
            double h = ShapeGenerator.height(plan, x, z);
            return Double.isNaN(h) ? base : h;
        }
    }

    // -- Spiral stairs ----------------------------------------------------------

    /**
     * Winds the staircase around the centre: one layer per step, {@code stepsPerTurn}
     * steps per turn, and {@code thickness} rings inward from the rim.
     */
    private static List<PlannedBlock> spiralStairs(Plan plan) {
        Grid grid = new Grid(plan.width, plan.depth, plan.height);
        double a = plan.width / 2.0;
        double b = plan.depth / 2.0;
        double ci = (grid.i - 1) / 2.0;
        double cj = (grid.j - 1) / 2.0;

        Set<Long> seen = new LinkedHashSet<>();
        List<PlannedBlock> result = new ArrayList<>();
        double stepAngle = 2 * Math.PI / plan.stepsPerTurn;
        for (int k = 0; k < plan.height; k++) {
            double from = k * stepAngle;
            // Walk the step's arc in small slices so no voxel on it is skipped.
            for (double angle = from; angle < from + stepAngle; angle += 0.01) {
                for (int r = 0; r < plan.thickness; r++) {
                    // Clamped at zero so rings thicker than the radius collapse onto the centre
                    // instead of crossing to the opposite side.
                    double ra = Math.max(0, a - 0.5 - r);
                    double rb = Math.max(0, b - 0.5 - r);
                    int i = (int) Math.round(ra * Math.cos(angle) + ci);
                    int j = (int) Math.round(rb * Math.sin(angle) + cj);
                    // Packs k into the high 32 bits and i into bits 16 and up, so the key stays
                    // unique only while i and j fit in 16 bits; a j of 65536 or more would overlap
                    // i.
                    if (!grid.contains(i, j, k) || !seen.add((((long) k) << 32) | ((long) i << 16) | j)) {
                        continue;
                    }
                    // The voxel's own angle around the centre.
                    double own = ra > 0 && rb > 0
                            ? Math.atan2((j - cj) / rb, (i - ci) / ra) : angle;
                    // Unwrapped to lie within half a turn of the walking angle.
                    own = angle + Math.IEEEremainder(own - angle, 2 * Math.PI);
                    result.add(spiralBlock(plan, i, j, k,
                            (own - from) / stepAngle, ra * Math.sin(own), rb * Math.cos(own)));
                }
            }
        }
        return result;
    }

    private static PlannedBlock spiralBlock(Plan plan, int i, int j, int k,
                                            double fraction, double tx, double tz) {
        return switch (plan.detail) {
            case BLOCKS -> toWorld(plan, i, j, k, "a", PlannedBlock.Kind.FULL, Direction.NORTH, false);
            // The second half of each step's arc gets top slabs, giving two half rises per layer.
            case SLABS -> toWorld(plan, i, j, k, "a", PlannedBlock.Kind.SLAB, Direction.NORTH, fraction >= 0.5);
            // The tangent is turned by a quarter so the stair faces along the walking direction.
            case STAIRS -> toWorld(plan, i, j, k, "a", PlannedBlock.Kind.STAIR, horizontal(-tx, tz), false);
        };
    }

    /** Rounds a direction to the dominant axis (stair facings are cardinal only). */
    static Direction horizontal(double x, double z) {
        if (Math.abs(x) >= Math.abs(z)) {
            return x >= 0 ? Direction.EAST : Direction.WEST;
        }
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Centres the footprint on the anchor and, for circles, applies the orientation. */
    private static PlannedBlock toWorld(Plan plan, int i, int j, int k, String role,
                                        PlannedBlock.Kind kind, Direction facing, boolean top) {
        int di = i - (plan.width - 1) / 2;
        int dj = j - (plan.depth - 1) / 2;
        if (plan.shape != Plan.Shape.CIRCLE) {
            return new PlannedBlock(di, k, dj, role, kind, facing, top);
        }
        // Circles can lie flat or stand upright along either horizontal axis.
        return switch (plan.orientation) {
            // Circle blocks always use the short constructor, so any kind or facing passed in is
            // dropped.
            case HORIZONTAL -> new PlannedBlock(di, k, dj, role);
            // The upright orientations drop the grid's vertical index, which is always 0 for a
            // one-layer circle, and use j and k as the standing plane.
            case VERTICAL_X -> new PlannedBlock(di, j, k, role);
            case VERTICAL_Z -> new PlannedBlock(k, j, di, role);
        };
    }

    /** A dense i × j × k grid, flattened with i fastest and k (the vertical axis) slowest. */
    private record Grid(int i, int j, int k) {

        int size() {
            return i * j * k;
        }

        int index(int x, int y, int z) {
            // Example: in a 4 × 3 × 2 grid, cell (1, 2, 1) sits at index (1·3 + 2)·4 + 1 = 21.
            return (z * j + y) * i + x;
        }

        boolean contains(int x, int y, int z) {
            return x >= 0 && y >= 0 && z >= 0 && x < i && y < j && z < k;
        }

        /** Out-of-grid cells count as empty. */
        boolean get(boolean[] cells, int x, int y, int z) {
            return contains(x, y, z) && cells[index(x, y, z)];
        }
    }
}
