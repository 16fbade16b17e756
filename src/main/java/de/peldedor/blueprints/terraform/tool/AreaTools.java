/*
 * Defines area-wide terrain operations as TerrainOperation constants, each reading its settings
 * through ctx.p and editing ctx.hf inside an Area built from the input points. Every operation
 * except NO_TERRAIN returns null bounds when there are no input points, and otherwise returns the
 * area's bounds grown by a margin. In shape an operation sets column heights, and in decorate it
 * places plants, water or rocks. The static helpers choose the area shape, collect the sorted
 * original heights inside the area and derive a levelling target, which FLATTEN and GARDEN share.
 * TERRACES' decorate reads the changed flags and surfaces that its shape step leaves in the
 * heightfield.
 */
package de.peldedor.blueprints.terraform.tool;

import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.Heightfield;
import de.peldedor.blueprints.terraform.Noise;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainOperation;
import de.peldedor.blueprints.terraform.TerrainRuleSet;
import de.peldedor.blueprints.terraform.ToolContext;
import de.peldedor.blueprints.terraform.Vegetation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Terrain tools that work on a whole area: levelling, hills and hollows,
 * smoothing, terraces, vegetation and gardens.
 */
public final class AreaTools {
    /**
     * Holds only static members, so the class is never instantiated.
     */
    private AreaTools() {
    }

    /**
     * The heights already on the ground inside an area, in order from lowest
     * to highest.
     */
    static int[] heightsInside(ToolContext ctx, Area area) {
        // Counts only columns inside the area's real shape, not just its bounding box, and only
        // editable ones; orig gives the height before any edit.
        List<Integer> list = new ArrayList<>();
        for (int z = area.minZ; z <= area.maxZ; z++) {
            for (int x = area.minX; x <= area.maxX; x++) {
                if (area.contains(x, z) && ctx.hf.editable(x, z)) {
                    list.add(ctx.hf.orig(x, z));
                }
            }
        }
        int[] h = list.stream().mapToInt(Integer::intValue).toArray();
        // With the heights sorted, callers can take the lowest, highest or median value by index;
        // the array is empty when no column qualifies.
        Arrays.sort(h);
        return h;
    }

    /**
     * The area shape from the "shape" parameter; "auto" or any other value
     * falls back to the tool's default.
     */
    static Area.Shape fallback(ToolContext ctx, Area.Shape def) {
        // For example, "ellipse" gives ELLIPSE whatever the default is, while "auto" or an unknown
        // word such as "circle" returns def.
        return switch (ctx.p.s("shape", "auto")) {
            case "box" -> Area.Shape.BOX;
            case "ellipse" -> Area.Shape.ELLIPSE;
            default -> def;
        };
    }

    /** Levels the area to one target height, with an optional surface block and retaining walls. */
    public static final TerrainOperation FLATTEN = new TerrainOperation() {
        @Override
        public int[] bounds(ToolContext ctx) {
            // The 2-column margin covers the retaining-wall band, which lies just outside the
            // area's edge.
            return ctx.in.points().isEmpty() ? null
                    : ToolContext.bounds(ctx.area(fallback(ctx, Area.Shape.BOX)), 2);
        }

        @Override
        public void shape(ToolContext ctx) {
            Area area = ctx.area(fallback(ctx, Area.Shape.BOX));
            // The target is derived from original heights, so it does not depend on the columns
            // this loop sets.
            int target = AreaTools.target(ctx, area);
            BlockState top = ctx.p.mat("surface");
            Heightfield hf = ctx.hf;
            for (int z = area.minZ; z <= area.maxZ; z++) {
                for (int x = area.minX; x <= area.maxX; x++) {
                    if (!area.contains(x, z)) continue;
                    hf.set(x, z, target, 1.0);
                    // top is null unless a surface material was given, and only then is the top
                    // block replaced.
                    if (top != null) hf.top(x, z, top);
                }
            }
            // Walls are off unless the "walls" parameter is true.
            if (ctx.p.b("walls", false)) {
                retainingWalls(ctx, area, target);
            }
        }

        // Levelling places no extra blocks after shaping.
        @Override
        public void decorate(ToolContext ctx) {
        }
    };

    /** The surface height everything in the area is levelled to. */
    static int target(ToolContext ctx, Area area) {
        int[] h = heightsInside(ctx, area);
        int offset = ctx.p.i("offset", 0);
        // When no editable column lies inside the area, the area's own y plus the offset is used.
        if (h.length == 0) return area.y + offset;
        // Example with sorted heights {60, 62, 63, 70}: lowest gives 60, highest 70, mean 63.75
        // rounded to 64, and the median default h[2] = 63. For an even count the median takes the
        // upper middle value.
        int base = switch (ctx.p.s("target", "median")) {
            case "lowest" -> h[0];
            case "highest" -> h[h.length - 1];
            case "mean" -> (int) Math.round(Arrays.stream(h).average().orElse(area.y));
            // Takes the base from the first input point rather than from the ground.
            case "point" -> ctx.in.points().get(0).m_123342_();
            default -> h[h.length / 2];
        };
        // The offset applies to every mode, so a median of 63 with offset -1 gives 62.
        return base + offset;
    }

    /**
     * Retaining walls on the ring along the area's edge, wherever the original
     * ground differs from the target by more than the threshold.
     */
    static void retainingWalls(ToolContext ctx, Area area, int target) {
        // Height differences up to the threshold (default 2) get no wall.
        int threshold = ctx.p.i("wallThreshold", 2);
        BlockState wall = ctx.p.mat("wall", Blocks.f_50222_.m_49966_());
        BlockState cap = ctx.p.mat("wallCap");
        Heightfield hf = ctx.hf;
        // Scans the area's bounds grown by 2 columns, the same margin FLATTEN's bounds report.
        for (int z = area.minZ - 2; z <= area.maxZ + 2; z++) {
            for (int x = area.minX - 2; x <= area.maxX + 2; x++) {
                double d = area.signedDistance(x, z);
                // Keeps only columns with signed distance between -1.5 and 0, a thin band on the
                // outer side of the edge, since the other tools treat positive distances as
                // inside.
                if (d > 0 || d < -1.5 || !hf.editable(x, z)) continue;
                // Columns already turned into wall by this edit are skipped, so no column is
                // walled twice.
                if (hf.changed(x, z) && hf.fill(x, z) == Heightfield.Fill.WALL) continue;
                // The column must have the area itself or one of its eight neighbours inside the
                // area.
                if (!touches(area, x, z)) continue;
                int g = hf.orig(x, z);
                // With threshold 2 and target 64, original ground at 61 (difference 3) gets a
                // wall, while ground at 63 does not.
                if (Math.abs(g - target) <= threshold) continue;
                // The column takes the higher of ground and target, so the wall reaches the higher
                // side: target 64 over ground 61 gives 64, and ground at 70 stays 70.
                hf.set(x, z, Math.max(g, target), 1.0);
                hf.wall(x, z, wall, cap);
            }
        }
    }

    /**
     * True when any cell of the 3x3 square centred on (x, z), the centre included, is inside the
     * area.
     */
    private static boolean touches(Area area, int x, int z) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (area.contains(x + dx, z + dz)) return true;
        return false;
    }

    /** Raises a hill or lowers a hollow inside the area, with a chosen profile and limited slopes. */
    public static final TerrainOperation RAISE_LOWER = new TerrainOperation() {
        @Override
        public int[] bounds(ToolContext ctx) {
            return ctx.in.points().isEmpty() ? null
                    : ToolContext.bounds(ctx.area(fallback(ctx, Area.Shape.ELLIPSE)), 1);
        }

        @Override
        public void shape(ToolContext ctx) {
            Area area = ctx.area(fallback(ctx, Area.Shape.ELLIPSE));
            // A negative height digs a hollow; its sign later decides which way the slope limit
            // pushes.
            double height = ctx.p.i("height", 8);
            // Percent parameters become fractions, so the default roughness 30 becomes 0.3.
            double rough = ctx.p.i("roughness", 30) / 100.0;
            double plateau = ctx.p.i("plateau", 30) / 100.0;
            String profile = ctx.p.s("profile", "gaussian");
            // Distances from the edge are divided by this radius to give a normalised position.
            double inner = area.innerRadius();
            int w = area.maxX - area.minX + 1;
            int depth = area.maxZ - area.minZ + 1;
            // Both grids are indexed (z - minZ) * w + (x - minX); with w = 10, the relative column
            // (3, 2) is index 23.
            double[] t = new double[w * depth];
            boolean[] active = new boolean[w * depth];
            for (int z = area.minZ; z <= area.maxZ; z++) {
                for (int x = area.minX; x <= area.maxX; x++) {
                    double d = area.signedDistance(x, z);
                    int i = (z - area.minZ) * w + (x - area.minX);
                    // Only editable columns strictly inside the area (d > 0) get a target; the
                    // rest stay inactive.
                    if (d <= 0 || !ctx.hf.editable(x, z)) continue;
                    // r is 1 at the edge and falls to 0 once d reaches the inner radius, so the
                    // centre region is fully raised.
                    double r = Math.max(0.0, 1.0 - d / inner);
                    // Every profile gives f = 1 at r = 0 and 0 at r = 1. The gaussian is rescaled
                    // to fit that: at r = 0.5, g = 0.472 and e = 0.050, so f = (0.472 - 0.050) /
                    // 0.950 = 0.444. The plateau profile stays at full height until r passes the
                    // plateau fraction.
                    double f = switch (profile) {
                        case "dome" -> Math.sqrt(Math.max(0.0, 1.0 - r * r));
                        case "cone" -> 1.0 - r;
                        case "plateau" -> 1.0 - Noise.smoothstep(plateau, 1.0, r);
                        default -> {
                            double e = Math.exp(-3.0), g = Math.exp(-3.0 * r * r);
                            yield (g - e) / (1.0 - e);
                        }
                    };
                    // Noise is scaled by roughness, so a roughness of 0 gives a smooth shape.
                    double n = Noise.fractal2(ctx.seed, x, z, 7.0) * rough;
                    // Both terms carry f, so at the edge (f = 0) the target equals the original
                    // ground and the hill meets the surroundings.
                    t[i] = ctx.hf.orig(x, z) + height * f * (1.0 + 0.5 * n) + n * 1.5 * f * Math.signum(height);
                    active[i] = true;
                }
            }
            // Limit the slope: sweeping forward and backward, each column is
            // pulled to within 'slope' per block of its neighbours (diagonals
            // count sqrt(2) blocks).
            double slope = ctx.p.i("maxSlope", 2) / 2.0;
            // The default maxSlope of 2 becomes 1 block of rise per block.
            double sign = Math.signum(height);
            double diagonal = Math.sqrt(2.0);
            // Two rounds of forward and backward sweeps let a limit travel across the grid in both
            // directions, not only along the scan order.
            for (int round = 0; round < 2; round++) {
                for (int pass = 0; pass < 2; pass++) {
                    for (int k = 0; k < w * depth; k++) {
                        // Pass 0 scans in row-major order, and pass 1 scans the same order
                        // reversed.
                        int i = pass == 0 ? k : w * depth - 1 - k;
                        if (!active[i]) continue;
                        // x and z here are grid-relative, not world coordinates.
                        int x = i % w, z = i / w;
                        for (int dz = -1; dz <= 1; dz++)
                            for (int dx = -1; dx <= 1; dx++) {
                                int nx = x + dx, nz = z + dz;
                                if ((dx == 0 && dz == 0) || nx < 0 || nz < 0 || nx >= w || nz >= depth) continue;
                                if (!active[nz * w + nx]) continue;
                                // For a hill, a column may not sit more than slope times distance
                                // below any active neighbour, so it is raised to meet that limit.
                                // With slope 1 and a neighbour at 70, a straight neighbour forces
                                // at least 69 and a diagonal one at least 68.59. For a hollow the
                                // rule is mirrored downward. Inactive neighbours set no limit.
                                double lim = t[nz * w + nx] - sign * slope * ((dx != 0 && dz != 0) ? diagonal : 1.0);
                                t[i] = sign > 0 ? Math.max(t[i], lim) : Math.min(t[i], lim);
                            }
                    }
                }
            }
            for (int i = 0; i < w * depth; i++) {
                int x = area.minX + i % w, z = area.minZ + i / w;
                // Targets within half a block of the original ground are skipped, so those columns
                // are left untouched.
                if (!active[i] || Math.abs(t[i] - ctx.hf.orig(x, z)) < 0.5) continue;
                ctx.hf.set(x, z, t[i], 1.0);
            }
        }
    };

    /**
     * Smooths the ground inside the area with a median filter followed by a
     * Gaussian blur, fading in from the area's edge.
     */
    public static final TerrainOperation SMOOTH = new TerrainOperation() {
        @Override
        public int[] bounds(ToolContext ctx) {
            return ctx.in.points().isEmpty() ? null
                    : ToolContext.bounds(ctx.area(fallback(ctx, Area.Shape.ELLIPSE)), 1);
        }

        @Override
        public void shape(ToolContext ctx) {
            Area area = ctx.area(fallback(ctx, Area.Shape.ELLIPSE));
            Heightfield hf = ctx.hf;
            // The blur reaches radius columns in each direction (default 3).
            int radius = ctx.p.i("kernel", 3);
            double strength = ctx.p.i("strength", 80) / 100.0;
            boolean keepWater = ctx.p.b("keepWater", true);
            // The grid extends radius + 1 beyond the area on every side, so each blur window
            // around an area column lies inside the grid. With minX = 0, maxX = 9 and radius 3, x0
            // = -4 and w = 18, covering -4 to 13.
            int x0 = area.minX - radius - 1, z0 = area.minZ - radius - 1;
            int w = area.maxX - area.minX + 2 * radius + 3;
            int d = area.maxZ - area.minZ + 2 * radius + 3;
            double[] h = new double[w * d];
            boolean[] known = new boolean[w * d];
            for (int z = 0; z < d; z++) {
                for (int x = 0; x < w; x++) {
                    int o = hf.orig(x0 + x, z0 + z);
                    // Integer.MIN_VALUE from orig marks a column with no height; such columns are
                    // left out of both the median and the blur.
                    known[z * w + x] = o != Integer.MIN_VALUE;
                    h[z * w + x] = o;
                }
            }
            // A 3x3 median first removes single spikes and pits; the Gaussian
            // below then blurs the median-filtered heights.
            double[] m = h.clone();
            double[] win = new double[9];
            // Border cells are not filtered and keep their raw height, which the clone above
            // copied into m.
            for (int z = 1; z < d - 1; z++) {
                for (int x = 1; x < w - 1; x++) {
                    int n = 0;
                    for (int dz = -1; dz <= 1; dz++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int j = (z + dz) * w + x + dx;
                            // Unknown neighbours are left out, so the window may hold fewer than
                            // nine values; win[n / 2] then takes the middle value, or the upper
                            // middle one when n is even.
                            if (known[j]) win[n++] = h[j];
                        }
                    if (n > 0 && known[z * w + x]) {
                        Arrays.sort(win, 0, n);
                        m[z * w + x] = win[n / 2];
                    }
                }
            }
            // sigma is at least 0.8; for the default radius 3 it is 1.5.
            double sigma = Math.max(0.8, radius / 2.0);
            for (int z = 0; z < d; z++) {
                for (int x = 0; x < w; x++) {
                    int wx = x0 + x, wz = z0 + z;
                    double dist = area.signedDistance(wx, wz);
                    // Only known columns inside the area are changed, even though the grid reaches
                    // beyond it.
                    if (dist <= 0 || !known[z * w + x]) continue;
                    // With keepWater on (the default), wet columns keep their height.
                    if (keepWater && hf.column(wx, wz).wet()) continue;
                    double sum = 0.0, wsum = 0.0;
                    for (int dz = -radius; dz <= radius; dz++)
                        for (int dx = -radius; dx <= radius; dx++) {
                            int xx = x + dx, zz = z + dz;
                            if (xx < 0 || zz < 0 || xx >= w || zz >= d || !known[zz * w + xx]) continue;
                            // Dividing by wsum renormalises the weights, so unknown neighbours
                            // reduce the weight instead of pulling the result down; the centre
                            // column is known, so wsum is never zero.
                            double k = Math.exp(-(dx * dx + dz * dz) / (2.0 * sigma * sigma));
                            sum += m[zz * w + xx] * k;
                            wsum += k;
                        }
                    double blurred = sum / wsum;
                    // edge rises from 0 at the boundary to 1 at a distance of radius, so smoothing
                    // fades in. With h = 64, blurred = 60 and strength 0.8, the target is 60.8 at
                    // full edge and 62.4 where edge is 0.5.
                    double edge = Noise.smoothstep(0, Math.max(1, radius), dist);
                    double target = h[z * w + x] + (blurred - h[z * w + x]) * strength * edge;
                    // Only columns whose rounded height actually changes are set.
                    if (Math.floor(target + 0.5) != h[z * w + x])
                        hf.set(wx, wz, target, 1.0);
                }
            }
        }

        @Override
        public double blendSlope(TerrainRuleSet.ToolParams p) {
            // SMOOTH reports a fixed blend slope of 0.5 whatever the parameters.
            return 0.5;
        }
    };

    /** Cuts the area into level terraces of a fixed step height, with optional walls, paths and planting. */
    public static final TerrainOperation TERRACES = new TerrainOperation() {
        @Override
        public int[] bounds(ToolContext ctx) {
            // The 2-column margin matches FLATTEN's, the other tool that builds walls.
            return ctx.in.points().isEmpty() ? null
                    : ToolContext.bounds(ctx.area(fallback(ctx, Area.Shape.ELLIPSE)), 2);
        }

        @Override
        public void shape(ToolContext ctx) {
            Area area = ctx.area(fallback(ctx, Area.Shape.ELLIPSE));
            Heightfield hf = ctx.hf;
            int step = ctx.p.i("step", 3);
            int smooth = ctx.p.i("smoothing", 2);
            int[] inside = AreaTools.heightsInside(ctx, area);
            // When no editable column lies inside the area, nothing is terraced.
            if (inside.length == 0) return;
            // Terrace levels are counted up from the lowest original height inside the area: base,
            // base + step and so on.
            int base = inside[0];
            for (int z = area.minZ; z <= area.maxZ; z++) {
                for (int x = area.minX; x <= area.maxX; x++) {
                    if (!area.contains(x, z) || !hf.editable(x, z)) continue;
                    double sum = 0.0, n = 0.0;
                    // Averages the known original heights in a (2 * smooth + 1)-wide square, so
                    // small bumps do not split a terrace.
                    for (int dz = -smooth; dz <= smooth; dz++)
                        for (int dx = -smooth; dx <= smooth; dx++) {
                            int o = hf.orig(x + dx, z + dz);
                            if (o != Integer.MIN_VALUE) {
                                sum += o;
                                n++;
                            }
                        }
                    // A noise term scaled by 0.4 * step shifts where each level breaks, which
                    // makes terrace edges irregular.
                    double hs = sum / n + (Noise.value2(ctx.seed, x, z, 9.0) * 0.4) * step;
                    // Example with base 60 and step 3: hs = 65.2 gives round(1.73) = 2, so level
                    // 66, while hs = 64.4 gives round(1.47) = 1, so level 63.
                    double level = Math.round((hs - base) / step) * step + base;
                    hf.set(x, z, level, 1.0);
                }
            }
            boolean walls = ctx.p.b("walls", true);
            BlockState wall = ctx.p.mat("wall", Blocks.f_50652_.m_49966_());
            BlockState cap = ctx.p.mat("wallCap");
            BlockState path = ctx.p.b("paths", false) ? ctx.p.mat("path", Blocks.f_152481_.m_49966_()) : null;
            String planting = ctx.p.s("planting", "meadow");
            List<int[]> wallCols = new ArrayList<>();
            List<int[]> pathCols = new ArrayList<>();
            for (int z = area.minZ; z <= area.maxZ; z++) {
                for (int x = area.minX; x <= area.maxX; x++) {
                    if (!area.contains(x, z) || !hf.changed(x, z)) continue;
                    // surface returns heights after terracing; Integer.MIN_VALUE means a neighbour
                    // is unknown and is skipped.
                    int s = hf.surface(x, z);
                    boolean higher = false, lower = false;
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        int ns = hf.surface(x + dir.m_122429_(), z + dir.m_122431_());
                        if (ns == Integer.MIN_VALUE || !area.contains(x + dir.m_122429_(), z + dir.m_122431_()))
                            continue;
                        // A column is a drop edge when an in-area neighbour is at least 1 block
                        // lower (with walls) or 2 blocks lower (without). It sits at the foot of a
                        // step when a neighbour is at least 1 block higher.
                        lower |= (s - ns) >= (walls ? 1 : 2);
                        higher |= (ns - s) >= 1;
                    }
                    // Wall beats path and path beats crop soil. Every edge is found against the
                    // plain terraced surface before any wall or path is placed.
                    if (lower && walls) wallCols.add(new int[]{x, z});
                    else if (higher && path != null) pathCols.add(new int[]{x, z});
                    else if (planting.equals("crops")) hf.top(x, z, Blocks.f_50093_.m_49966_());
                }
            }
            for (int[] c : wallCols) hf.wall(c[0], c[1], wall, cap);
            for (int[] c : pathCols) hf.top(c[0], c[1], path);
        }

        @Override
        public void decorate(ToolContext ctx) {
            Area area = ctx.area(fallback(ctx, Area.Shape.ELLIPSE));
            Heightfield hf = ctx.hf;
            String planting = ctx.p.s("planting", "meadow");
            // If the chosen crop is a CropBlock, it is planted in the state that its own two
            // methods produce.
            BlockState crop = ctx.p.mat("crop", Blocks.f_50092_.m_49966_());
            if (crop.m_60734_() instanceof CropBlock cb) {
                crop = cb.m_52289_(cb.m_7419_());
            }
            // "auto" or an unknown value leaves the tree choice to Vegetation.
            Vegetation.Tree fixedTree = switch (ctx.p.s("tree", "auto")) {
                case "oak" -> Vegetation.Tree.OAK;
                case "spruce" -> Vegetation.Tree.SPRUCE;
                case "cherry" -> Vegetation.Tree.CHERRY;
                case "olive" -> Vegetation.Tree.OLIVE;
                case "palm" -> Vegetation.Tree.PALM;
                default -> null;
            };
            for (int z = area.minZ; z <= area.maxZ; z++) {
                for (int x = area.minX; x <= area.maxX; x++) {
                    // Only columns this edit changed are planted, and wall columns are excluded.
                    if (!area.contains(x, z) || !hf.changed(x, z) || hf.fill(x, z) == Heightfield.Fill.WALL)
                        continue;
                    int s = hf.surface(x, z);
                    BlockPos above = new BlockPos(x, s + 1, z);
                    // Crops are placed only above the block that shape put on crop columns, and
                    // only where the planned state above passes the check.
                    if (planting.equals("crops") && ctx.out.planned(above.m_7495_()).m_60713_(Blocks.f_50093_)
                            && ctx.out.planned(above).m_60795_()) {
                        // floorMod(x + 3z, 9) == 0 picks one column in nine on a diagonal lattice,
                        // for example (0, 0), (9, 0) and (3, 2). With irrigation on (the default),
                        // that soil block becomes water instead of receiving a crop.
                        if (Math.floorMod(x + z * 3, 9) == 0 && ctx.p.b("irrigation", true))
                            ctx.out.put(above.m_7495_(), Blocks.f_49990_.m_49966_(), TerrainChange.Kind.WATER, TerrainChange.Zone.CORE);
                        else
                            ctx.out.put(above, crop, TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
                    }
                }
            }
            // An orchard defaults to olive trees at 60% trees. A meadow defaults to no trees and
            // uses its own fixed tree only if one was chosen.
            if (planting.equals("orchard")) {
                int[] box = {area.minX, area.minZ, area.maxX, area.maxZ};
                Vegetation.restore(ctx, box, 0.5, ctx.p.i("trees", 60) / 100.0, false,
                        fixedTree != null ? fixedTree : Vegetation.Tree.OLIVE);
            } else if (planting.equals("meadow")) {
                int[] box = {area.minX, area.minZ, area.maxX, area.maxZ};
                Vegetation.restore(ctx, box, 0.55, ctx.p.i("trees", 0) / 100.0, false, fixedTree);
            }
        }
    };

    /**
     * Plants vegetation across the area without changing the ground, at the chosen density and
     * tree share, optionally with a fixed tree kind.
     */
    public static final TerrainOperation VEGETATION = new TerrainOperation() {
        @Override
        public int[] bounds(ToolContext ctx) {
            // With no margin, the bounds are just the area's box.
            return ctx.in.points().isEmpty() ? null
                    : ToolContext.bounds(ctx.area(fallback(ctx, Area.Shape.ELLIPSE)), 0);
        }

        @Override
        public void shape(ToolContext ctx) {
            // Only decorates; the ground stays as it is.
        }

        @Override
        public void decorate(ToolContext ctx) {
            Area area = ctx.area(fallback(ctx, Area.Shape.ELLIPSE));
            Vegetation.Tree fixedTree = switch (ctx.p.s("tree", "auto")) {
                case "oak" -> Vegetation.Tree.OAK;
                case "birch" -> Vegetation.Tree.BIRCH;
                case "spruce" -> Vegetation.Tree.SPRUCE;
                case "cherry" -> Vegetation.Tree.CHERRY;
                case "olive" -> Vegetation.Tree.OLIVE;
                case "palm" -> Vegetation.Tree.PALM;
                case "bush" -> Vegetation.Tree.BUSH;
                default -> null;
            };
            // Defaults: 50% density and 10% trees.
            double density = ctx.p.i("density", 50) / 100.0;
            double trees = ctx.p.i("trees", 10) / 100.0;
            for (int z = area.minZ; z <= area.maxZ; z++) {
                for (int x = area.minX; x <= area.maxX; x++) {
                    if (!area.contains(x, z)) continue;
                    // Calling restore once per column with a one-column box keeps planting inside
                    // the area's real shape instead of its bounding box.
                    Vegetation.restore(ctx, new int[]{x, z, x, z}, density, trees, true, fixedTree);
                }
            }
        }

        @Override
        public double blendSlope(TerrainRuleSet.ToolParams p) {
            // VEGETATION reports a fixed blend slope of 1.0.
            return 1.0;
        }
    };

    /** Does nothing to the terrain. */
    public static final TerrainOperation NO_TERRAIN = new TerrainOperation() {
        @Override
        public int[] bounds(ToolContext ctx) {
            // Returns null even when input points exist.
            return null;
        }

        @Override
        public void shape(ToolContext ctx) { /* NO_TERRAIN shapes no columns. */ }
    };

    /** Flat gravel garden with a raked pattern, an optional border and mossy rocks. */
    public static final TerrainOperation GARDEN = new TerrainOperation() {
        @Override
        public int[] bounds(ToolContext ctx) {
            // The 2-column margin matches FLATTEN's bounds.
            return ctx.in.points().isEmpty() ? null
                    : ToolContext.bounds(ctx.area(fallback(ctx, Area.Shape.BOX)), 2);
        }

        // Positions come only from seed + 200 and the attempt index, so shape and decorate each
        // call this and get the same rocks.
        private List<double[]> rocks(ToolContext ctx, Area area) {
            List<double[]> rocks = new ArrayList<>();
            int count = ctx.p.i("rocks", 3);
            int size = ctx.p.i("rockSize", 2);
            // At most count * 8 attempts are made, so the default 3 rocks get up to 24 tries and
            // may end with fewer.
            for (int i = 0; i < count * 8 && rocks.size() < count; i++) {
                double rx = area.minX + Noise.rand(ctx.seed + 200, i, 1) * (area.maxX - area.minX);
                double rz = area.minZ + Noise.rand(ctx.seed + 200, i, 2) * (area.maxZ - area.minZ);
                double r = size * (0.7 + 0.6 * Noise.rand(ctx.seed + 200, i, 3));
                // A rock must lie at least r + 2 inside the edge.
                if (area.signedDistance(rx, rz) < r + 2) continue;
                boolean free = true;
                // Rocks must be farther apart than the sum of their radii plus 3.
                for (double[] o : rocks) free &= Math.hypot(o[0] - rx, o[1] - rz) > o[2] + r + 3;
                // Centres are snapped to the middle of a column.
                if (free) rocks.add(new double[]{Math.floor(rx) + 0.5, Math.floor(rz) + 0.5, r});
            }
            return rocks;
        }

        @Override
        public void shape(ToolContext ctx) {
            Area area = ctx.area(fallback(ctx, Area.Shape.BOX));
            Heightfield hf = ctx.hf;
            // Uses the same levelling target as FLATTEN.
            int target = target(ctx, area);
            BlockState gravel = ctx.p.mat("gravel", Blocks.f_49994_.m_49966_());
            BlockState raked = ctx.p.mat("raked", Blocks.f_50514_.m_49966_());
            BlockState border = ctx.p.mat("border");
            String pattern = ctx.p.s("pattern", "rings");
            int spacing = ctx.p.i("spacing", 2);
            List<double[]> rocks = rocks(ctx, area);
            for (int z = area.minZ; z <= area.maxZ; z++) {
                for (int x = area.minX; x <= area.maxX; x++) {
                    double d = area.signedDistance(x, z);
                    // Only columns strictly inside the area are levelled.
                    if (d <= 0) continue;
                    hf.set(x, z, target, 1.0);
                    // With a border material, columns within 1.01 of the edge get the border block
                    // and no raking.
                    if (border != null && !border.m_60795_() && d < 1.01) {
                        hf.top(x, z, border);
                        continue;
                    }
                    // Each pattern gives a number per column: lines use z, waves bend z with a
                    // sine, and rings use the distance to the nearest rock's rim, falling back to
                    // z when there are no rocks.
                    double v = switch (pattern) {
                        case "lines" -> z;
                        case "waves" -> z + Math.sin(x / 3.0) * 1.2;
                        default -> { // raked rings around rocks
                            double nd = 1e9;
                            for (double[] r : rocks)
                                nd = Math.min(nd, Math.hypot(x + 0.5 - r[0], z + 0.5 - r[1]) - r[2]);
                            if (rocks.isEmpty()) nd = z;
                            yield Math.min(nd, d * 2 + 100);
                        }
                    };
                    // Stripes alternate on floor(v / spacing * 2); with spacing 2 this is
                    // floor(v), so v in [0, 1) is raked and v in [1, 2) is gravel.
                    boolean stripe = Math.floorMod((int) Math.floor(v / spacing * 2.0), 2) == 0;
                    hf.top(x, z, stripe ? raked : gravel);
                }
            }
        }

        @Override
        public void decorate(ToolContext ctx) {
            Area area = ctx.area(fallback(ctx, Area.Shape.BOX));
            BlockState rock = ctx.p.mat("rock", Blocks.f_50069_.m_49966_());
            BlockState rock2 = ctx.p.mat("rock2", Blocks.f_50079_.m_49966_());
            BlockState moss = ctx.p.mat("moss", Blocks.f_152543_.m_49966_());
            double mossChance = ctx.p.i("moss", 40) / 100.0;
            for (double[] r : rocks(ctx, area)) {
                int cx = (int) Math.floor(r[0]), cz = (int) Math.floor(r[1]);
                ctx.hf.surface(cx, cz);
                // Scans a square one column wider than the rounded-up radius, to include the moss
                // ring.
                int radius = (int) Math.ceil(r[2]);
                for (int dx = -radius - 1; dx <= radius + 1; dx++)
                    for (int dz = -radius - 1; dz <= radius + 1; dz++) {
                        double dist = Math.hypot(dx, dz);
                        // Height falls with distance from the centre. For r = 2 the centre gets
                        // round(2.6 + noise * 0.8), and columns near the rim get little or none.
                        int hgt = (int) Math.round((r[2] - dist) * 1.3 + Noise.rand(ctx.seed + 300, cx + dx, cz + dz) * 0.8);
                        int gs = ctx.hf.surface(cx + dx, cz + dz);
                        if (gs == Integer.MIN_VALUE) continue;
                        if (dist <= r[2]) {
                            // Stone is stacked from the ground up to hgt blocks above it; a
                            // negative hgt still places one block.
                            for (int y = gs; y <= gs + Math.max(0, hgt); y++) {
                                // Where the hash is below 0.3, rock2 is used instead of rock.
                                BlockState st = Noise.rand(ctx.seed + 301, cx + dx, y, cz + dz) < 0.3 ? rock2 : rock;
                                ctx.out.put(cx + dx, y, cz + dz, st, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                            }
                            // Moss sits on top of the rock at half the moss chance, and only if a
                            // moss material is set and passes the state check.
                            if (moss != null && !moss.m_60795_() && ctx.rand(cx + dx, cz + dz, 302) < mossChance * 0.5)
                                ctx.out.put(cx + dx, gs + Math.max(0, hgt) + 1, cz + dz, moss, TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
                        } else if (dist <= r[2] + 1.5 && moss != null && !moss.m_60795_() && ctx.rand(cx + dx, cz + dz, 303) < mossChance)
                            ctx.out.put(cx + dx, gs, cz + dz, Blocks.f_152544_.m_49966_(), TerrainChange.Kind.SURFACE, TerrainChange.Zone.CORE);
                    }
            }
        }
    };
}
