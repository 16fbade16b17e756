/*
 * Carves rivers into the heightfield from an undirected path network. plan() picks an outlet for
 * each connected component and orients it toward that outlet. It then meanders each edge into
 * sample points and gives every point a half-width, a depth and a water level that is capped so it
 * falls downstream. rasterize() stamps channel and bank cells from those points. shape() stores
 * the Plan in ctx.state, and decorate() reads it back, so decorate does nothing unless shape ran
 * first on the same context. bounds() only estimates the working area from the parameters.
 */
package de.peldedor.blueprints.terraform.tool;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Heightfield;
import de.peldedor.blueprints.terraform.Noise;
import de.peldedor.blueprints.terraform.Palette;
import de.peldedor.blueprints.terraform.TerraformResult;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainOperation;
import de.peldedor.blueprints.terraform.TerrainSampler;
import de.peldedor.blueprints.terraform.ToolContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Flüsse mit Quelle → Mündung, Breiten-/Tiefenkurve und Uferrenaturierung.
 *
 * <p>Das Netz ist ungerichtet; die Fließrichtung führt je Komponente zum
 * niedrigsten Endknoten (der Mündung). Entlang dieses Stroms gilt:</p>
 * <ul>
 *   <li>Einzugsgebiet → Gerinneprofil: Breite und Tiefe wachsen mit der
 *       Wurzel des Einzugsgebiets zur Mündung hin, dazu ein Mäander.</li>
 *   <li>Wasserspiegel fällt monoton von der Quelle zur Mündung, begrenzt durch
 *       das Gelände; an Gefällestufen entstehen Stromschnellen und Wasserfälle.</li>
 *   <li>Uferbänke blenden über die Bankbreite sanft in die Geländeform aus,
 *       die Uferlinie besteht aus gemischtem Material.</li>
 * </ul>
 */
public final class RiverTool implements TerrainOperation {

    /**
     * Shared instance; per-run data lives in the Plan kept in ctx.state, not in fields.
     */
    public static final RiverTool INSTANCE = new RiverTool();

    /** Ein Stützpunkt des Flusslaufs nach dem Mäandern. */
    record Pt(double x, double z, double tx, double tz, double acc, double down, int from, int to) {}

    /**
     * The six lists are parallel: index r in each belongs to the same reach, and the plunge and
     * rapids lists are appended later in the same reach order. The three arrays are grids of
     * hf.sx*hf.sz cells indexed (z-minZ)*sx+(x-minX) and are filled by rasterize.
     */
    static final class Plan {
        /**
         * One reach per edge that was kept, with points ordered from the child node down to its
         * parent.
         */
        final List<List<Pt>> reaches = new ArrayList<>();
        final List<int[]> levels = new ArrayList<>();
        final List<double[]> half = new ArrayList<>();
        final List<double[]> depth = new ArrayList<>();
        /**
         * Set on the point just below a drop of two or more and on up to five points after it;
         * those cells are dug two blocks deeper.
         */
        final List<boolean[]> plunge = new ArrayList<>();
        /**
         * Set on the two points before and the two points after any drop of at least one block.
         */
        final List<boolean[]> rapids = new ArrayList<>();
        double[] norm;          // quer über das Gerinne: 0 Mitte … 1 Ufer, sonst NaN
        /** Je Uferzelle: höchster Wasserspiegel der nahen Abschnitte, sonst MIN_VALUE. */
        int[] bankLevel;
        double[] bankDist;      // Abstand zum Gerinnerand, sonst MAX_VALUE
    }

    @Override
    public int[] bounds(ToolContext ctx) {
        PathNetwork net = ctx.in.network();
        if (net == null || net.edges.isEmpty()) {
            return null;
        }
        int m = ctx.p.i("widthEnd", 9) / 2 + ctx.p.i("banks", 2)
                        + ctx.p.i("meander", 10) / 10 + 6;
        return ToolContext.bounds(ctx.lines(1.0), m);
    }

    @Override
    public void shape(ToolContext ctx) {
        // The plan must exist before rasterizing, and it is kept for decorate.
        Plan plan = plan(ctx);
        ctx.state = plan;
        rasterize(ctx, plan);
    }

    private Plan plan(ToolContext ctx) {
        PathNetwork net = ctx.in.network();
        Heightfield hf = ctx.hf;
        Plan plan = new Plan();

        // Each edge is listed under both endpoints, so a node's list size is its degree; nodes
        // without edges are missing from the map and are skipped below.
        Map<Integer, List<PathNetwork.Edge>> at = new HashMap<>();
        for (PathNetwork.Edge e : net.edges) {
            at.computeIfAbsent(e.from(), k -> new ArrayList<>()).add(e);
            at.computeIfAbsent(e.to(), k -> new ArrayList<>()).add(e);
        }

        // Je Komponente: Mündung = niedrigster Endknoten, ohne Endknoten der niedrigste Knoten.
        Map<Integer, Integer> parent = new HashMap<>();     // node → nächster Knoten Richtung Mündung; -1 für Mündung
        Map<Integer, Integer> depthOf = new HashMap<>();
        Map<Integer, Double> edgeLen = new HashMap<>();
        List<Integer> order = new ArrayList<>();
        for (PathNetwork.Node start : net.nodes) {
            if (parent.containsKey(start.id()) || !at.containsKey(start.id())) {
                continue;
            }
            // The first breadth-first pass only collects the component; parent is not touched yet,
            // so this seen set tracks the visits.
            List<Integer> comp = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(start.id()));
            Set<Integer> seen = new HashSet<>(List.of(start.id()));
            while (!queue.isEmpty()) {
                int n = queue.poll();
                comp.add(n);
                for (PathNetwork.Edge e : at.getOrDefault(n, List.of())) {
                    if (seen.add(e.other(n))) {
                        queue.add(e.other(n));
                    }
                }
            }
            // The outlet is the lowest end node (degree 1), or the lowest node of any degree when
            // the component has no ends. Height is the original ground at the node column, with
            // the node's Y used when that column is unloaded. Ties go to the smaller id, so end
            // heights 70, 64, 64 on ids 5, 9, 3 give outlet 3.
            int outlet = comp.get(0);
            double best = Double.MAX_VALUE;
            boolean anyEnd = comp.stream().anyMatch(n -> at.get(n).size() == 1);
            for (int n : comp) {
                if (anyEnd && at.get(n).size() != 1) {
                    continue;
                }
                PathNetwork.Node node = net.node(n);
                int g = hf.orig(node.pos().m_123341_(), node.pos().m_123343_());
                double h = g == Integer.MIN_VALUE ? node.pos().m_123342_() : g;
                if (h < best || (h == best && n < outlet)) {
                    best = h;
                    outlet = n;
                }
            }
            // The second breadth-first pass starts from the outlet and sets parent links and hop
            // depth, so order lists every parent before its children. A neighbour that already has
            // a parent but is neither this node's parent nor its child closes a cycle, which only
            // raises a warning.
            parent.put(outlet, -1);
            depthOf.put(outlet, 0);
            queue.add(outlet);
            while (!queue.isEmpty()) {
                int n = queue.poll();
                order.add(n);
                for (PathNetwork.Edge e : at.get(n)) {
                    int o = e.other(n);
                    if (!parent.containsKey(o)) {
                        parent.put(o, n);
                        depthOf.put(o, depthOf.get(n) + 1);
                        queue.add(o);
                    } else if (parent.get(n) != o && parent.get(o) != n) {
                        ctx.results.warn("river_loop");
                    }
                }
            }
        }

        // Einzugsgebiet und Abstand zur Mündung (kumulierte Kantenlängen).
        Map<Integer, Double> up = new HashMap<>();
        Map<Integer, Double> down = new HashMap<>();
        Map<Integer, PathNetwork.Edge> toParent = new HashMap<>();
        // toParent and edgeLen are keyed by the child node; outlets get no entry.
        for (int n : order) {
            int p = parent.get(n);
            if (p >= 0) {
                PathNetwork.Edge e = net.edge(n, p);
                toParent.put(n, e);
                edgeLen.put(n, net.length(e));
            }
        }
        // Since parents come first in order, down accumulates the path length to the outlet, for
        // example outlet 0, then an edge of 12, then an edge of 5 gives 0, 12, 17.
        for (int n : order) { // Mündungen zuerst
            int p = parent.get(n);
            down.put(n, p < 0 ? 0.0 : down.get(p) + edgeLen.get(n));
        }
        // Sorting deepest first makes every child add its total before its parent is read. up[n]
        // is the summed length of all edges upstream of n: leaves with edges 10 and 6 joining at
        // j, then j's edge 4 to the outlet, give up(j)=16 and up(outlet)=20.
        order.sort((a, b) -> Integer.compare(depthOf.get(b), depthOf.get(a))); // Blätter zuerst
        for (int n : order) {
            up.putIfAbsent(n, 0.0);
            int p = parent.get(n);
            if (p >= 0) {
                up.merge(p, up.get(n) + edgeLen.get(n), Double::sum);
            }
        }
        // The largest outlet total of any component, but at least 1 so later divisions by it are
        // defined.
        double total = 1;
        for (int n : order) {
            if (parent.get(n) < 0) {
                total = Math.max(total, up.get(n));
            }
        }

        // The percentage maps to an amplitude in blocks, so the default 10 gives 1.0. widthStart
        // and widthEnd are full widths at the source and at the mouth.
        double meander = ctx.p.i("meander", 10) / 100.0 * 10;   // Mäanderamplitude: 100 % → 10
        double wavelength = ctx.p.i("meanderLength", 24);
        double ws = ctx.p.i("widthStart", 3);
        double we = ctx.p.i("widthEnd", 9);
        double maxDepth = ctx.p.i("depth", 3);
        double flare = ctx.p.i("mouthFlare", 40) / 100.0;

        // Je Abschnitt von den Quellen her: Breite, Tiefe und bergab monoton
        // fallender Spiegel (kein Aufstau).
        Map<Integer, Integer> nodeLevel = new HashMap<>(); // an einem Knoten erreichter Spiegel
        // Deepest-first order means that every tributary ending at n has already merged its last
        // level into nodeLevel[n] before the reach leaving n is built.
        for (int n : order) {
            int p = parent.get(n);
            if (p < 0) {
                continue;
            }
            PathNetwork.Edge e = toParent.get(n);
            // Samples come every half block; an edge stored as parent→child is reversed so points
            // run downstream with s measured from n.
            List<PathNetwork.Sample> raw = net.sample(e, 0.5);
            boolean reverse = e.from() != n;
            double len = edgeLen.get(n);
            List<Pt> pts = new ArrayList<>();
            for (int i = 0; i < raw.size(); i++) {
                PathNetwork.Sample sm = raw.get(reverse ? raw.size() - 1 - i : i);
                double s = reverse ? len - sm.s() : sm.s();
                double tx = reverse ? -sm.tx() : sm.tx();
                double tz = reverse ? -sm.tz() : sm.tz();
                // acc is the upstream length at n plus the distance along this edge, so it grows
                // toward the mouth.
                double acc = up.get(n) + s;
                // Seitlicher Versatz, an den Kantenenden auf null ausgeblendet.
                double taper = Math.sqrt(Math.max(0, Math.sin(Math.PI * Math.max(0, Math.min(1, s / Math.max(1e-6, len))))));
                // taper is sqrt(sin(pi·s/len)): 0 at both ends and 1 mid-edge (about 0.84 at a
                // quarter), so the shifted ends still meet the nodes and reaches join. The offset
                // is applied along the perpendicular (tz, -tx).
                double off = meander * Noise.value1(ctx.seed + 21, acc, wavelength) * taper;
                pts.add(new Pt(sm.x() + tz * off, sm.z() - tx * off, tx, tz, acc,
                                len - s + down.get(p), n, p));
            }
            // Tangenten entsprechend neu schätzen.
            for (int i = 0; i < pts.size(); i++) {
                // Central differences over the shifted points, one-sided at the ends; if both
                // neighbours coincide, the previous tangent stays.
                Pt a = pts.get(Math.max(0, i - 1));
                Pt b = pts.get(Math.min(pts.size() - 1, i + 1));
                double dx = b.x - a.x, dz = b.z - a.z, l = Math.hypot(dx, dz);
                if (l > 1e-6) {
                    Pt q = pts.get(i);
                    pts.set(i, new Pt(q.x, q.z, dx / l, dz / l, q.acc, q.down, q.from, q.to));
                }
            }

            int m = pts.size();
            double[] hw = new double[m];
            double[] dp = new double[m];
            int[] lv = new int[m];
            for (int i = 0; i < m; i++) {
                Pt q = pts.get(i);
                // f = sqrt(acc/total), capped at 1. With the defaults 3 and 9 and acc/total =
                // 0.25, f = 0.5, w = 6 and hw = 3. Within 16 blocks of the outlet the width grows
                // by flare·t², so at the mouth a flare of 0.4 gives ×1.4.
                double f = Math.sqrt(Math.min(1, q.acc / total));
                double w = ws + (we - ws) * f;
                if (q.down < 16 && flare > 0) { // Mündungstrompete
                    double t = 1 - q.down / 16;
                    w *= 1 + flare * t * t;
                }
                hw[i] = Math.max(0.5, w / 2);
                // Depth scales from 60 % to 100 % of maxDepth and is capped at hw·1.4+0.5, with a
                // minimum of 1: maxDepth 3 with f 0.5 gives 2.4, while hw 0.5 caps it at 1.2.
                dp[i] = Math.max(1, Math.min(maxDepth * (0.6 + 0.4 * f), hw[i] * 1.4 + 0.5));
            }
            // Spiegel bergab kappen: niedrigste Terrainkote im Querprofil.
            int prev = nodeLevel.getOrDefault(n, Integer.MAX_VALUE);
            int firstKnown = -1;
            for (int i = 0; i < m; i++) {
                Pt q = pts.get(i);
                int g = Integer.MAX_VALUE;
                for (double u = -hw[i]; u <= hw[i] + 1e-6; u += 1) {
                    int o = hf.orig((int) Math.floor(q.x + q.tz * u), (int) Math.floor(q.z - q.tx * u));
                    if (o != Integer.MIN_VALUE) {
                        g = Math.min(g, o);
                    }
                }
                int desired = g == Integer.MAX_VALUE ? Integer.MAX_VALUE : g - 1;
                prev = Math.min(prev, desired);
                lv[i] = prev;
                if (prev != Integer.MAX_VALUE && firstKnown < 0) {
                    firstKnown = i;
                }
            }
            // A reach with no loaded column at all is dropped and passes no level to its parent
            // node.
            if (firstKnown < 0) {
                ctx.results.warn("unloaded");
                continue;
            }
            // Points before the first loaded one still hold MAX_VALUE and take the first known
            // level.
            for (int i = 0; i < firstKnown; i++) { // Spiegel bis ins geladene Terrain verlängern
                lv[i] = lv[firstKnown];
            }
            // The parent node keeps the lowest end level of all reaches that flow into it.
            nodeLevel.merge(p, lv[m - 1], Math::min);
            plan.reaches.add(pts);
            plan.levels.add(lv);
            plan.half.add(hw);
            plan.depth.add(dp);
        }

        // Mündung in ein vorhandenes Gewässer: alle Spiegel dieses Flusssystems mindestens
        // auf dessen Wasserspiegel anheben, damit kein Absatz über dem Gewässer entsteht.
        // Ohne Gewässer in Mündungsnähe bleiben die Spiegel unverändert.
        Map<Integer, Integer> mouthAt = new HashMap<>(); // Mündungsknoten → Gewässerspiegel
        // Only reaches that end at an outlet are checked. A square of half-width + 4 blocks
        // (truncated) around their last point is scanned for loaded, wet, non-structure columns,
        // and the highest water top found is kept.
        for (int r = 0; r < plan.reaches.size(); r++) {
            List<Pt> pts = plan.reaches.get(r);
            Pt last = pts.get(pts.size() - 1);
            if (parent.get(last.to) != null && parent.get(last.to) < 0) { // Mündung
                double reach = plan.half.get(r)[pts.size() - 1] + 4;
                for (int dz = (int) -reach; dz <= reach; dz++) {
                    for (int dx = (int) -reach; dx <= reach; dx++) {
                        TerrainSampler.Column c = hf.column(
                                        (int) Math.floor(last.x) + dx, (int) Math.floor(last.z) + dz);
                        if (c.known() && c.wet() && !c.structure()) {
                            mouthAt.merge(last.to, c.waterTop(), Math::max);
                        }
                    }
                }
            }
        }
        for (int r = 0; r < plan.reaches.size(); r++) {
            int[] lv = plan.levels.get(r);
            // Following parent links from the reach's downstream node always ends at the
            // component's outlet, whose parent is -1.
            int o = plan.reaches.get(r).get(0).to;
            while (parent.get(o) >= 0) {
                o = parent.get(o);
            }
            Integer mouth = mouthAt.get(o);
            if (mouth != null) {
                for (int i = 0; i < lv.length; i++) {
                    // This raise is applied to every level of every reach of the component, not
                    // only near the mouth, and it can break the monotone fall only where levels
                    // were below the level of the existing water.
                    lv[i] = Math.max(lv[i], mouth);
                }
            }
        }

        for (int r = 0; r < plan.reaches.size(); r++) {
            int[] lv = plan.levels.get(r);
            List<Pt> pts = plan.reaches.get(r);
            boolean[] pl = new boolean[lv.length];
            boolean[] rp = new boolean[lv.length];
            // Drops are taken after the mouth raise, so a level lifted to the existing water
            // creates no step there.
            for (int i = 1; i < lv.length; i++) {
                int drop = lv[i - 1] - lv[i];
                if (drop >= 1) { // Stromschnellen um die Gefällestufe
                    for (int k = Math.max(0, i - 2); k < Math.min(lv.length, i + 3); k++) {
                        rp[k] = true;
                    }
                }
                if (drop >= 2) { // Wasserfall
                    // The waterfall is recorded at the upstream point at its higher level.
                    Pt q = pts.get(i - 1);
                    ctx.results.waterfalls
                                    .add(new BlockPos((int) Math.floor(q.x), lv[i - 1], (int) Math.floor(q.z)));
                    if (ctx.p.b("plungePools", true)) {
                        for (int k = i; k < Math.min(lv.length, i + 6); k++) {
                            pl[k] = true;
                        }
                    }
                }
            }
            plan.plunge.add(pl);
            plan.rapids.add(rp);
            // Flow samples use every second point, with the half-width rounded.
            for (int i = 0; i < pts.size(); i += 2) {
                Pt q = pts.get(i);
                ctx.results.flow.add(new TerraformResult.FlowSample(q.x, q.z, lv[i], q.acc,
                                (int) Math.round(plan.half.get(r)[i]), q.from, q.to));
            }
        }
        return plan;
    }

    /** Rastert Gerinne und Uferbänke ins Höhenfeld. */
    private void rasterize(ToolContext ctx, Plan plan) {
        // Each point covers a square of radius hw + banks + 1 cells, measured from cell centres at
        // +0.5. Channel cells lie within hw; bank fields are written within hw + banks + 0.5 and
        // so include the channel cells themselves.
        Heightfield hf = ctx.hf;
        int n = hf.sx * hf.sz;
        double[] norm = new double[n];
        int[] chanLevel = new int[n];
        double[] chanDepth = new double[n];
        boolean[] plunge = new boolean[n];
        int[] bankLevel = new int[n];
        double[] bankDist = new double[n];
        Arrays.fill(norm, Double.NaN);
        Arrays.fill(chanLevel, Integer.MAX_VALUE);
        Arrays.fill(bankLevel, Integer.MIN_VALUE);
        Arrays.fill(bankDist, Double.MAX_VALUE);
        int banks = ctx.p.i("banks", 2);
        for (int r = 0; r < plan.reaches.size(); r++) {
            List<Pt> pts = plan.reaches.get(r);
            int[] lv = plan.levels.get(r);
            double[] hw = plan.half.get(r);
            double[] dp = plan.depth.get(r);
            boolean[] pl = plan.plunge.get(r);
            for (int i = 0; i < pts.size(); i++) {
                Pt q = pts.get(i);
                double R = hw[i] + banks + 1;
                for (int z = (int) Math.floor(q.z - R); z <= (int) Math.floor(q.z + R); z++) {
                    for (int x = (int) Math.floor(q.x - R); x <= (int) Math.floor(q.x + R); x++) {
                        if (!hf.in(x, z)) {
                            continue;
                        }
                        int k = (z - hf.minZ) * hf.sx + (x - hf.minX);
                        double d = Math.hypot(x + 0.5 - q.x, z + 0.5 - q.z);
                        if (d <= hw[i]) {
                            double nd = d / hw[i];
                            // norm and chanDepth come from the nearest covering point, while
                            // chanLevel takes the lowest level of all covering points, so the
                            // lower reach wins where reaches overlap at a junction.
                            if (Double.isNaN(norm[k]) || nd < norm[k]) {
                                norm[k] = nd;
                                chanDepth[k] = dp[i];
                            }
                            chanLevel[k] = Math.min(chanLevel[k], lv[i]);
                            plunge[k] |= pl[i];
                        }
                        if (d <= hw[i] + banks + 0.5) {
                            bankLevel[k] = Math.max(bankLevel[k], lv[i]);
                            // Distance beyond the channel edge, clamped to 0 inside the channel.
                            bankDist[k] = Math.min(bankDist[k], Math.max(0, d - hw[i]));
                        }
                    }
                }
            }
        }
        plan.norm = norm;
        plan.bankLevel = bankLevel;
        plan.bankDist = bankDist;

        // Uferbänke blenden sanft zur Geländeform aus (keine Kante);
        // Gerinnerand und Uferlinie aus gemischtem Material.
        BlockState[] bankMix = bankMix(ctx);
        BlockState bed = ctx.p.mat("bed");
        for (int z = 0; z < hf.sz; z++) {
            for (int x = 0; x < hf.sx; x++) {
                int k = z * hf.sx + x;
                int wx = hf.minX + x, wz = hf.minZ + z;
                // Cells the heightfield marks as not editable keep their terrain even when they
                // lie in the channel.
                if (!hf.editable(wx, wz)) {
                    continue;
                }
                if (!Double.isNaN(norm[k])) { // Gerinne
                    int level = chanLevel[k];
                    // prof = sqrt(1 - norm²) gives an elliptic cross-section: full depth at the
                    // centre and 0 at the edge. For example, chanDepth 2.4 at norm 0.6 gives 1.92
                    // before noise and rounding. The result is at least 1, with 2 added in plunge
                    // pools.
                    double prof = Math.sqrt(Math.max(0, 1 - norm[k] * norm[k]));
                    int depth = Math.max(1,
                                    (int) Math.round(chanDepth[k] * prof
                                                    + Noise.value2(ctx.seed + 8, wx, wz, 3) * 0.4))
                                    + (plunge[k] ? 2 : 0);
                    hf.set(wx, wz, level - depth, 1.0);
                    hf.water(wx, wz, level);
                    // The outer 30 % of the width uses the mixed bank material; the rest uses the
                    // configured bed, or the automatic bed when none is set.
                    BlockState top = norm[k] > 0.7 ? pick(ctx, bankMix, wx, wz)
                                    : bed != null ? bed : Palette.autoBed(hf.column(wx, wz), wx, wz, ctx.seed);
                    hf.top(wx, wz, top);
                } else if (bankLevel[k] != Integer.MIN_VALUE) { // Ufer
                    int level = bankLevel[k];
                    int o = hf.orig(wx, wz);
                    // Ground below level+1 is raised to level+1. Higher ground is lowered to at
                    // most level+1+0.8·bankDist and never raised, so with level 62 and bankDist 2
                    // an original 70 becomes 64.6, while an original 60 becomes 63.
                    double target = o < level + 1 ? level + 1 : Math.min(o, level + 1 + bankDist[k] * 0.8);
                    hf.set(wx, wz, target, 1.0); // Uferlinie mit dem Spiegel, schräg in die Bank
                    // Bank material goes only near the channel edge (under max(1, banks·0.7)) and
                    // where the rounded height is not above level+1.
                    if (bankDist[k] < Math.max(1, banks * 0.7) && Math.floor(target + 0.5) <= level + 1) {
                        hf.top(wx, wz, pick(ctx, bankMix, wx, wz));
                    }
                }
            }
        }
    }

    private static BlockState[] bankMix(ToolContext ctx) {
        // Each of the four bank materials can be overridden by parameter, with a fixed block as
        // default.
        BlockState a = ctx.p.mat("bank", Blocks.f_49994_.m_49966_());
        BlockState b = ctx.p.mat("bank2", Blocks.f_49992_.m_49966_());
        BlockState c = ctx.p.mat("bank3", Blocks.f_50129_.m_49966_());
        BlockState d = ctx.p.mat("bank4", Blocks.f_220864_.m_49966_());
        return new BlockState[] {a, b, c, d};
    }

    private static BlockState pick(ToolContext ctx, BlockState[] mix, int x, int z) {
        // Smooth noise (weight 0.6) forms patches and per-cell randomness (weight 0.4) speckles
        // them. The thresholds -0.2, 0.25 and 0.5 split the sum into indices 0 to 3.
        double n = Noise.value2(ctx.seed + 15, x, z, 4) * 0.6 + Noise.rand(ctx.seed + 16, x, z) * 0.4;
        int i = n < -0.2 ? 0 : n < 0.25 ? 1 : n < 0.5 ? 2 : 3;
        return mix[i];
    }

    /** Seerosen nur auf ruhigem Wasser, Geröll in Stromschnellen, Schilf und Steine am Ufer. */
    @Override
    public void decorate(ToolContext ctx) {
        // Without a Plan from shape, or before rasterize has filled its grids, nothing is
        // decorated.
        if (!(ctx.state instanceof Plan plan) || plan.norm == null) {
            return;
        }
        Heightfield hf = ctx.hf;
        double lily = ctx.p.i("lilyPads", 10) / 100.0;
        double reeds = ctx.p.i("reeds", 20) / 100.0;
        double rocks = ctx.p.i("rocks", 20) / 100.0;
        BlockState lilyState = ctx.p.mat("lily", Blocks.f_50196_.m_49966_());
        BlockState reed = ctx.p.mat("reed", Blocks.f_50130_.m_49966_());
        BlockState rock = ctx.p.mat("rock", Blocks.f_50079_.m_49966_());
        BlockState rock2 = ctx.p.mat("rock2", Blocks.f_50334_.m_49966_());
        // Rapid cells are marked over a square of half-width around each rapid point, not the
        // round channel shape.
        boolean[] rapid = new boolean[hf.sx * hf.sz];
        for (int r = 0; r < plan.reaches.size(); r++) {
            List<Pt> pts = plan.reaches.get(r);
            boolean[] rp = plan.rapids.get(r);
            double[] hw = plan.half.get(r);
            for (int i = 0; i < pts.size(); i++) {
                if (rp[i]) {
                    Pt q = pts.get(i);
                    for (int z = (int) Math.floor(q.z - hw[i]); z <= (int) Math.floor(q.z + hw[i]); z++) {
                        for (int x = (int) Math.floor(q.x - hw[i]); x <= (int) Math.floor(q.x + hw[i]); x++) {
                            if (hf.in(x, z)) {
                                rapid[(z - hf.minZ) * hf.sx + (x - hf.minX)] = true;
                            }
                        }
                    }
                }
            }
        }
        for (int z = 0; z < hf.sz; z++) {
            for (int x = 0; x < hf.sx; x++) {
                int k = z * hf.sx + x;
                int wx = hf.minX + x, wz = hf.minZ + z;
                // rasterize set the water on channel cells; MIN_VALUE means the column holds no
                // water.
                int level = hf.water(wx, wz);
                if (!Double.isNaN(plan.norm[k]) && level != Integer.MIN_VALUE) {
                    if (rapid[k]) {
                        // Rocks in rapids stay off the central quarter of the width (norm > 0.25)
                        // and fill from just above the bed up to the water level. Rapid cells
                        // never get lily pads.
                        if (ctx.rand(wx, wz, 71) < rocks * 0.35 && plan.norm[k] > 0.25) {
                            BlockState st = ctx.rand(wx, wz, 72) < 0.5 ? rock : rock2;
                            for (int y = hf.surface(wx, wz) + 1; y <= level; y++) {
                                ctx.out.put(wx, y, wz, st, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                            }
                        }
                        continue;
                    }
                    // Lily pads go only on the outer half of the width, on calm water, one block
                    // above the level, and only where the block already planned there passes the
                    // same state check used for the lily material.
                    if (!lilyState.m_60795_() && plan.norm[k] > 0.5
                                    && ctx.rand(wx, wz, 73) < lily && calm(hf, wx, wz, level)) {
                        BlockPos p = new BlockPos(wx, level + 1, wz);
                        if (ctx.out.planned(p).m_60795_()) {
                            ctx.out.put(p, lilyState, TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
                        }
                    }
                } else if (plan.bankLevel[k] != Integer.MIN_VALUE && hf.changed(wx, wz)) {
                    // Schilf am Ufer, sonst vereinzelt Steine
                    if (!reed.m_60795_() && ctx.rand(wx, wz, 74) < reeds) {
                        LakeTool.reedAt(ctx, wx, wz, reed);
                    } else if (ctx.rand(wx, wz, 75) < rocks * 0.08) {
                        BlockPos p = new BlockPos(wx, hf.surface(wx, wz) + 1, wz);
                        if (ctx.out.planned(p).m_60795_()) {
                            ctx.out.put(p, rock, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Water counts as calm when each of the four horizontal neighbours either has no water or has
     * the same level; neighbours without water do not count against it.
     */
    private static boolean calm(Heightfield hf, int x, int z, int level) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int w = hf.water(x + d.m_122429_(), z + d.m_122431_());
            if (w != Integer.MIN_VALUE && w != level) {
                return false;
            }
        }
        return true;
    }
}
