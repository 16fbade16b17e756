/*
 * Carves a flat-bottomed channel along path lines. profiles computes a grade-limited centre height
 * for every sample. shape gives each heightfield cell the height of its nearest sample, flattens
 * cells within half the width, optionally raises walls in the next ring, and stores the profiles
 * in ctx.state. decorate reads that cached list to clear loose blocks above the bed, so it does
 * nothing unless shape ran first on the same context.
 */
package de.peldedor.blueprints.terraform.tool;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Heightfield;
import de.peldedor.blueprints.terraform.TerrainOperation;
import de.peldedor.blueprints.terraform.ToolContext;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Corridor: a fixed-width channel centred on a path. The centre height follows
 * a profile along the arc length whose grade is limited by {@code maxSlope};
 * {@code profile=nodes} takes the heights from the path nodes instead of the
 * terrain. Banks blend out at {@code bankSlope}; optional {@code walls} are
 * placed beside the bed where it differs from the ground by more than
 * {@code wallThreshold}. Loose blocks above the bed are cleared up to
 * {@code clearance}.
 */
public final class CorridorTool implements TerrainOperation {
    public static final CorridorTool INSTANCE = new CorridorTool();

    /**
     * h[i] is the centre height for pts.get(i).
     */
    record Profiled(List<PathNetwork.Sample> pts, double[] h) {}

    @Override public int[] bounds(ToolContext ctx) {
        // The half-width uses integer division here, so width 5 gives a margin of 2 + 3 = 5.
        return ToolContext.bounds(ctx.lines(1.0), ctx.p.i("width", 5) / 2 + 3);
    }

    @Override public double blendSlope(de.peldedor.blueprints.terraform.TerrainRuleSet.ToolParams p) {
        return p.i("bankSlope", 2) / 2.0;
    }

    /** Centre elevation per profile point, grade-limited by {@code maxSlope}. */
    static List<Profiled> profiles(ToolContext ctx, double step) {
        List<Profiled> out = new ArrayList<>();
        // The default maxSlope of 1 limits the grade to 0.5.
        double grade = ctx.p.i("maxSlope", 1) / 2.0;
        String mode = ctx.p.s("profile", "smooth");
        for (List<PathNetwork.Sample> line : ctx.lines(step)) {
            int n = line.size();
            double[] s = new double[n], g = new double[n];
            for (int i = 0; i < n; i++) {
                PathNetwork.Sample q = line.get(i);
                s[i] = q.s();
                if (mode.equals("nodes")) g[i] = Math.floor(q.y());
                else { int o = ctx.hf.orig((int) Math.floor(q.x()), (int) Math.floor(q.z()));
                    // A column with no original surface (MIN_VALUE) becomes NaN, which marks
                    // unknown ground for the profile.
                    g[i] = o == Integer.MIN_VALUE ? Double.NaN : o; }
            }
            // The endpoints fall back to the floored node height when in nodes mode or when the
            // ground there is unknown.
            double start = (mode.equals("nodes") || Double.isNaN(g[0])) ? Math.floor(line.get(0).y()) : g[0];
            double end = (mode.equals("nodes") || Double.isNaN(g[n - 1])) ? Math.floor(line.get(n - 1).y())
                    : g[n - 1];
            // Any other value, including "nodes", uses the SMOOTH curve; nodes only changes where
            // the input heights come from.
            var curve = switch (mode) {
                case "level" -> de.peldedor.blueprints.terraform.corridor.CorridorProfile.Mode.LEVEL;
                case "follow" -> de.peldedor.blueprints.terraform.corridor.CorridorProfile.Mode.FOLLOW;
                default -> de.peldedor.blueprints.terraform.corridor.CorridorProfile.Mode.SMOOTH;
            };
            double[] h = de.peldedor.blueprints.terraform.corridor.CorridorProfile.compute(
                    s, g, start, end, grade, curve, Double.NaN);
            out.add(new Profiled(line, h));
        }
        return out;
    }

    @Override public void shape(ToolContext ctx) {
        Heightfield hf = ctx.hf;
        double hw = ctx.p.i("width", 5) / 2.0;
        boolean walls = ctx.p.b("walls", false);
        int threshold = ctx.p.i("wallThreshold", 3);
        BlockState wall = ctx.p.mat("wall", Blocks.f_50222_.m_49966_());
        BlockState cap = ctx.p.mat("wallCap");
        BlockState surface = ctx.p.mat("surface");
        // dist and height are flat per-cell arrays, indexed as k = (z - minZ) * sx + (x - minX).
        int n = hf.sx * hf.sz;
        double[] dist = new double[n], height = new double[n];
        java.util.Arrays.fill(dist, Double.MAX_VALUE);
        List<Profiled> profiles = profiles(ctx, 0.5);
        // decorate depends on this cache.
        ctx.state = profiles; // cached for decorate()
        // The reach goes past the wall ring at hw + 1. For width 5, hw is 2.5 and the reach is 4.
        double reach = hw + 1.5;
        for (Profiled p : profiles) {
            for (int i = 0; i < p.pts.size(); i++) {
                PathNetwork.Sample q = p.pts.get(i);
                for (int z = (int) Math.floor(q.z() - reach); z <= (int) Math.floor(q.z() + reach); z++)
                    for (int x = (int) Math.floor(q.x() - reach); x <= (int) Math.floor(q.x() + reach); x++) {
                        if (!hf.in(x, z)) continue;
                        int k = (z - hf.minZ) * hf.sx + (x - hf.minX);
                        double d = Math.hypot(x + 0.5 - q.x(), z + 0.5 - q.z());
                        // The strict comparison keeps the first nearest sample on ties, across all
                        // lines.
                        if (d < dist[k]) { dist[k] = d; height[k] = p.h[i]; }
                    }
            }
        }
        for (int k = 0; k < n; k++) {
            int x = hf.minX + (k % hf.sx), z = hf.minZ + (k / hf.sx);
            if (dist[k] <= hw) {
                // The height is rounded to a whole block: 64.5 becomes 65.
                hf.set(x, z, Math.floor(height[k] + 0.5), 1.0);
                hf.touch(x, z);
                if (surface != null) hf.top(x, z, surface);
            } else if (walls && dist[k] <= hw + 1.0 && hf.editable(x, z)) {
                int g = hf.orig(x, z), h = (int) Math.floor(height[k] + 0.5);
                // With the default threshold 3, ground at 70 over a bed at 66 differs by 4. The
                // column stays at 70 and gets a wall.
                if (Math.abs(g - h) > threshold) { hf.set(x, z, Math.max(g, h), 1.0); hf.wall(x, z, wall, cap); }
            }
        }
    }

    @Override public void decorate(ToolContext ctx) {
        int clearance = ctx.p.i("clearance", 3);
        Heightfield hf = ctx.hf;
        double hw = ctx.p.i("width", 5) / 2.0;
        // If shape has not stored its profiles, there is nothing to clear.
        if (!(ctx.state instanceof List<?> list)) return;
        // The keys are packed from x and z with y fixed at 0, so each column is cleared at most
        // once even when samples overlap.
        java.util.Set<Long> done = new java.util.HashSet<>();
        for (Object o : list) {
            Profiled p = (Profiled) o;
            for (PathNetwork.Sample q : p.pts) {
                for (double u = -hw; u <= hw; u += 0.5) {
                    // The offsets step across the full width along the path normal, in half-block
                    // steps.
                    int x = (int) Math.floor(q.x() + q.tz() * u), z = (int) Math.floor(q.z() - q.tx() * u);
                    if (!hf.changed(x, z) || !done.add(BlockPos.m_121882_(x, 0, z))) continue;
                    int s = hf.surface(x, z);
                    // Only blocks that are planned as non-empty (by the m_60795_ check) and
                    // counted as loose are removed, from 1 up to clearance blocks above the
                    // surface.
                    for (int y = s + 1; y <= s + clearance; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        BlockState st = ctx.out.planned(pos);
                        if (!st.m_60795_() && de.peldedor.blueprints.terraform.TerrainSampler.isLoose(st))
                            ctx.out.put(pos, Blocks.f_50016_.m_49966_(),
                                    de.peldedor.blueprints.terraform.TerrainChange.Kind.REMOVE,
                                    de.peldedor.blueprints.terraform.TerrainChange.Zone.CORE);
                    }
                }
            }
        }
    }

}
