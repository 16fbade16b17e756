/*
 * Builds a steep rock cliff along polyline paths, or a rounded rock crag for a single point,
 * through the three TerrainOperation hooks: bounds sizes the edit area, shape writes heights and
 * rock fill into the shared heightfield, and decorate adds overhang blocks. crag() picks the mode
 * in all three hooks, so they always agree. In cliff mode, each cell is measured from its nearest
 * path sample: its sideways distance u places it in the raised rock band or in the scree apron in
 * front of it. decorate reads the changed and rock marks that shape left, so it only has an effect
 * after shape has run.
 */
package de.peldedor.blueprints.terraform.tool;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.Heightfield;
import de.peldedor.blueprints.terraform.Noise;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainOperation;
import de.peldedor.blueprints.terraform.ToolContext;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bluff / cliff: for polyline paths a steep rock FACE on one side with a top
 * that is extruded back over the surrounding terrain, forming a plateau;
 * optional scree apron, rock variation, grass caps and overhangs. For single
 * points (mode {@code crag}, or a single-point area) a noise crag mass is
 * built instead.
 */
public final class CliffTool implements TerrainOperation {
    /**
     * The class has no fields, so one shared instance serves every call.
     */
    public static final CliffTool INSTANCE = new CliffTool();

    /**
     * A single-point input is built as a crag even when mode is left at its default "cliff".
     */
    private boolean crag(ToolContext ctx) {
        return ctx.p.s("mode", "cliff").equals("crag") || ctx.in.points().size() == 1;
    }

    @Override public int[] bounds(ToolContext ctx) {
        // With no points, null is returned; otherwise the box is the ellipse area widened by 2
        // cells.
        if (crag(ctx)) return ctx.in.points().isEmpty() ? null
                : ToolContext.bounds(ctx.area(Area.Shape.ELLIPSE), 2);
        // With the defaults, the margin is 10 + 4 + 3 = 17 cells. This covers the per-line box of
        // depth + scree + 2 that shape scans.
        int margin = ctx.p.i("depth", 10) + ctx.p.i("scree", 4) + 3;
        return ToolContext.bounds(ctx.lines(0.5), margin);
    }

    private void rocks(ToolContext ctx) {
        // This runs before shape branches, so both the cliff and the crag use the same three rock
        // materials.
        ctx.hf.rocks(ctx.p.mat("rock", Blocks.f_50069_.m_49966_()),
                ctx.p.mat("rock2", Blocks.f_50334_.m_49966_()),
                ctx.p.mat("rock3", Blocks.f_50652_.m_49966_()));
    }

    @Override public void shape(ToolContext ctx) {
        rocks(ctx);
        if (crag(ctx)) { shapeCrag(ctx); return; }
        Heightfield hf = ctx.hf;
        int height = ctx.p.i("height", 12);
        int depth = ctx.p.i("depth", 10);
        int scree = ctx.p.i("scree", 4);
        double rough = ctx.p.i("roughness", 50) / 100.0;
        boolean grassTop = ctx.p.b("grassTop", true);
        // sideSign flips the sign of u (and of the normal in decorate), which mirrors which side
        // of the path gets the rock.
        int sideSign = ctx.p.s("side", "left").equals("left") ? 1 : -1;
        BlockState screeA = ctx.p.mat("scree", Blocks.f_49994_.m_49966_());
        BlockState screeB = ctx.p.mat("scree2", Blocks.f_50652_.m_49966_());
        for (List<PathNetwork.Sample> line : ctx.lines(0.5)) {
            double length = line.get(line.size() - 1).s();
            // Each line is scanned only inside its own box, padded to the full rock band plus the
            // apron.
            int[] b = ToolContext.bounds(List.of(line), depth + scree + 2);
            for (int z = b[1]; z <= b[3]; z++) for (int x = b[0]; x <= b[2]; x++) {
                if (!hf.editable(x, z)) continue;
                PathNetwork.Sample n = nearest(line, x + 0.5, z + 0.5);
                double dx = x + 0.5 - n.x(), dz = z + 0.5 - n.z();
                double along = dx * n.tx() + dz * n.tz();
                // Cells that project more than 0.8 beyond the first or last sample are skipped, so
                // rock does not wrap around the ends of the line.
                if (Math.abs(along) > 0.8 && (n == line.get(0) || n == line.get(line.size() - 1))) continue;
                // u is the signed perpendicular distance from the nearest sample, taken from the
                // cross product with its tangent.
                double u = (dx * n.tz() - dz * n.tx()) * sideSign;
                double face = Noise.value1(ctx.seed, n.s(), 6.0) * 1.5 * rough;
                // Two smoothstep ramps over min(8, length/3) arc units fade the height toward both
                // ends; a 12-unit line gets 4-unit ramps.
                double taper = Noise.smoothstep(0, Math.min(8, length / 3.0), n.s())
                        * Noise.smoothstep(0, Math.min(8, length / 3.0), length - n.s());
                double h = height * taper * (1.0 + Noise.fractal2(ctx.seed + 1, x, z, 5.0) * 0.35 * rough);
                if (u >= face && u <= face + depth) {
                    // back stays full until 55% of the band depth and then falls off. With depth
                    // 10, the top slopes away between 5.5 and 10 cells behind the face.
                    double back = 1.0 - Noise.smoothstep(depth * 0.55, depth, u - face);
                    double target = hf.orig(x, z) + h * back;
                    // Taking the max keeps overlapping lines or earlier edits from being lowered.
                    hf.set(x, z, Math.max(target, hf.height(x, z)), 1.0);
                    hf.rock(x, z);
                    hf.noBlend(x, z);
                    // The 1.2-cell gap keeps the face edge itself bare rock.
                    if (grassTop && u - face > 1.2) hf.top(x, z, de.peldedor.blueprints.terraform.Palette.autoTop(hf.column(x, z)));
                } else if (u < face && u >= face - scree && taper > 0.2) {
                    double t = (face - u) / Math.max(1, scree);
                    // bump shrinks toward the outer edge of the apron and scales with h up to 6;
                    // at h = 3 it is halved.
                    double bump = (1.0 - t) * (1.2 + Noise.rand(ctx.seed + 5, x, z) * 1.5) * Math.min(1.0, h / 6.0);
                    hf.set(x, z, hf.orig(x, z) + bump, 1.0);
                    // About 60% of the scree cells use the first scree material.
                    hf.top(x, z, Noise.rand(ctx.seed + 6, x, z) < 0.6 ? screeA : screeB);
                }
            }
        }
    }

    private void shapeCrag(ToolContext ctx) {
        Area a = ctx.area(Area.Shape.ELLIPSE);
        Heightfield hf = ctx.hf;
        int height = ctx.p.i("height", 12);
        double rough = ctx.p.i("roughness", 50) / 100.0;
        double inner = a.innerRadius();
        for (int z = a.minZ; z <= a.maxZ; z++) for (int x = a.minX; x <= a.maxX; x++) {
            double d = a.signedDistance(x, z);
            if (d <= 0) continue;
            // r is 1 at the rim and 0 at a depth of innerRadius; d = inner/2 gives r = 0.5 and a
            // base factor of 0.5^0.8 ≈ 0.57.
            double r = Math.max(0.0, 1.0 - d / inner);
            double ridge = 1.0 - Math.abs(Noise.fractal2(ctx.seed + 9, x, z, 6.0));
            double f = Math.pow(1.0 - r, 0.8) * (0.55 + 0.45 * ridge * (0.5 + rough));
            hf.raise(x, z, height * f);
            hf.rock(x, z);
            // About a quarter of the inner cells (r < 0.6) get a different top block.
            if (ctx.rand(x, z, 12) < 0.25 && r < 0.6) hf.top(x, z, Blocks.f_152544_.m_49966_());
        }
    }

    @Override public void decorate(ToolContext ctx) {
        if (crag(ctx)) return;
        double overhang = ctx.p.i("overhang", 20) / 100.0;
        // Setting overhang to 0 turns this pass off.
        if (overhang <= 0) return;
        Heightfield hf = ctx.hf;
        int sideSign = ctx.p.s("side", "left").equals("left") ? 1 : -1;
        BlockState rock = ctx.p.mat("rock", Blocks.f_50069_.m_49966_());
        for (List<PathNetwork.Sample> line : ctx.lines(1.0)) {
            for (PathNetwork.Sample s : line) {
                // This is the same normal used for u in shape, so a step along it moves into the
                // rock band.
                double nx = s.tz() * sideSign, nz = -s.tx() * sideSign;
                for (double u = -1.0; u <= 3.0; u += 0.5) {
                    int x = (int) Math.floor(s.x() + nx * u), z = (int) Math.floor(s.z() + nz * u);
                    // (ox, oz) is the cell one unit back toward the face, where an overhang would
                    // hang.
                    int ox = (int) Math.floor(s.x() + nx * (u - 1)), oz = (int) Math.floor(s.z() + nz * (u - 1));
                    if (!hf.changed(x, z) || hf.fill(x, z) != Heightfield.Fill.ROCK) continue;
                    int top = hf.surface(x, z), low = hf.surface(ox, oz);
                    // The walk stops at the first rock cell either way. It places blocks only if
                    // the drop to the front cell is at least 4 and the random roll is below
                    // overhang.
                    if (low == Integer.MIN_VALUE || top - low < 4 || ctx.rand(x, z, 77) >= overhang) break;
                    int size = 1 + (int) (ctx.rand(x, z, 78) * 2);
                    for (int k = 0; k < size; k++) {
                        BlockPos p = new BlockPos(ox, top - k, oz);
                        // Only positions whose planned state passes m_60795_ are written.
                        if (ctx.out.planned(p).m_60795_())
                            ctx.out.put(p, rock, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A linear scan over squared distances; on a tie the earliest sample wins. It needs a
     * non-empty line.
     */
    static PathNetwork.Sample nearest(List<PathNetwork.Sample> line, double x, double z) {
        PathNetwork.Sample best = line.get(0); double bd = Double.MAX_VALUE;
        for (PathNetwork.Sample s : line) {
            double d = (s.x() - x) * (s.x() - x) + (s.z() - z) * (s.z() - z);
            if (d < bd) { bd = d; best = s; }
        }
        return best;
    }

    @Override public double blendSlope(de.peldedor.blueprints.terraform.TerrainRuleSet.ToolParams p) {
        // The default maxSlope of 2 gives a blend slope of 1.0.
        return p.i("maxSlope", 2) / 2.0;
    }
}
