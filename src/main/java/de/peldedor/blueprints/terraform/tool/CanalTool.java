/*
 * Cuts a canal along a drawn path network and builds its locks, tunnels, lights and bridges.
 * bounds() sizes the work area. shape() calls plan(), which joins edges into chains, gives every
 * chain point a water level, a deck height and chamber flags, and stores the resulting Plan in
 * ctx.state. shape() then maps each heightfield cell to its nearest chain point and carves the
 * channel, banks and towpaths. decorate() and finish() do nothing unless that Plan is present, so
 * shape() must run first. Later passes add the blocks they place to the Plan's keep set, and
 * finish() does not clear those blocks.
 */
package de.peldedor.blueprints.terraform.tool;

import de.peldedor.blueprints.job.ArchitectBlocks;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.style.SurfaceStyle;
import de.peldedor.blueprints.terraform.Heightfield;
import de.peldedor.blueprints.terraform.TerraformResult;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainOperation;
import de.peldedor.blueprints.terraform.TerrainSampler;
import de.peldedor.blueprints.terraform.ToolContext;
import de.peldedor.blueprints.terraform.lock.CanalLocks;
import de.peldedor.blueprints.terraform.lock.LockBlocks;
import de.peldedor.blueprints.terraform.lock.LockPlan;
import de.peldedor.blueprints.terraform.lock.LockSpec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Canal tool: cuts a water channel along the drawn network, with walls,
 * towpaths, locks, tunnels, lights and bridges over crossing paths.
 *
 * Water levels are either one constant level for all chains (fixed, taken from
 * water at the ends, or the median ground level), or planned per chain with
 * locks — drawn ones, ones that follow the terrain, and a forced one before an
 * end that meets water at a different level.
 */
public final class CanalTool implements TerrainOperation {
    /**
     * The class has no fields besides this instance. All data for one run lives in a Plan kept on
     * the ToolContext, so the shared instance holds nothing between runs.
     */
    public static final CanalTool INSTANCE = new CanalTool();

    /**
     * One unbranched run of the network. Its parallel lists hold one entry per sample point, about
     * half a block apart. Each sample's s is the distance from the chain's start. plan() fills
     * level, deck and chamber, and markTunnels() fills tunnel.
     */
    static final class Chain {
        final List<PathNetwork.Sample> pts = new ArrayList<>();
        /**
         * Tells which drawn edge each point came from, in walking order, so a drawn lock given as
         * an edge between two nodes can be matched to a chain point.
         */
        final List<int[]> edgeOf = new ArrayList<>();  // (node, node) per point, for drawn locks
        /**
         * Distance of the point along its own edge, as sampled and not flipped for walking
         * direction. This matches the edge position stored with a drawn lock.
         */
        final List<Double> edgeS = new ArrayList<>();
        /**
         * Node ids where the walk began and where it stopped. plan() uses them to look up and
         * record junction levels.
         */
        int startNode, endNode;
        /**
         * Integer.MIN_VALUE means no water was found near that end. The same sentinel is used for
         * water heights throughout this class.
         */
        int startWater = Integer.MIN_VALUE;            // water level at the endpoint, if water
        int endWater = Integer.MIN_VALUE;
        /**
         * Water level per point. Chamber points hold the lower of the two levels of their lock.
         */
        int[] level;
        double[] deck;  // smoothed deck Y
        /**
         * Marks the points inside a lock chamber. Lamps, tunnels and edge smoothing all skip these
         * points.
         */
        boolean[] chamber;
        /**
         * Stays null when markTunnels() returns early on hills "cut", which is why every reader
         * checks for null first.
         */
        boolean[] tunnel;
    }

    /**
     * One end of a lock chamber. plan() always adds gates in pairs, upper first and then lower,
     * and operated() reads them two at a time. chain indexes Plan.chains and index is the point
     * within that chain.
     */
    record Gate(double x, double z, double tx, double tz, boolean upper, int chain, int index) {}

    /**
     * Carries state from shape() to decorate() and finish() through ctx.state.
     */
    static final class Plan {
        /**
         * Only chains that got levels; chains with no known ground are left out.
         */
        final List<Chain> chains = new ArrayList<>();
        /**
         * Holds gates in upper-then-lower pairs, one pair per chamber, in the order the chambers
         * were built.
         */
        final List<Gate> gates = new ArrayList<>();
        // Nearest point on any chain, within reach, for every footprint cell.
        int[] nearestChain, nearestIndex;
        /**
         * Indexed like the two arrays above, by (z - minZ) * sx + (x - minX). dist stays
         * Double.MAX_VALUE for cells no chain point reaches.
         */
        double[] dist, side;
        /**
         * Copied from shape() after its width and depth adjustments. The tunnel, restyle, edge and
         * finish passes use these values rather than reading the settings again.
         */
        double hw;
        int depth, tw;
        String towSide = "both";
        // Blocks the canal placed (kept by finish()), cutting bores, tunnel lining
        // and lamps. The lamp map lets mobSafe() count a light's reach.
        final Set<Long> keep = new java.util.HashSet<>();
        /**
         * Packed positions of every air and water cell inside tunnel bores. top(), mobSafe() and
         * finish() test membership here.
         */
        final Set<Long> bore = new java.util.HashSet<>();
        /**
         * Tunnel lining, walls and bed blocks. restyle() uses it to find lining cells.
         */
        final Set<Long> lining = new java.util.HashSet<>();
        /**
         * Light level per packed position. mobSafe() estimates coverage from these values.
         */
        final java.util.Map<Long, Integer> lights = new java.util.HashMap<>();
    }

    /**
     * Returns null when there is nothing to cut. The margin around the lines covers the channel,
     * the towpath and a few spare blocks: with width 5 and towpathWidth 2 it is 5/2 + 2 + 4 = 8,
     * using integer division.
     */
    @Override
    public int[] bounds(ToolContext ctx) {
        PathNetwork net = ctx.in.network();
        if (net == null || net.edges.isEmpty()) return null;
        return ToolContext.bounds(ctx.lines(1),
            ctx.p.i("width", 5) / 2 + ctx.p.i("towpathWidth", 2) + 4);
    }

    /**
     * Joins edges end-to-end where exactly two meet, so a network is a set of
     * chains regardless of how many nodes the drawn lines produced.
     */
    private List<Chain> chains(PathNetwork net) {
        // Adjacency map. Each edge is listed under both of its end nodes, so a node's list size is
        // its degree.
        Map<Integer, List<PathNetwork.Edge>> at = new HashMap<>();
        for (PathNetwork.Edge e : net.edges) {
            at.computeIfAbsent(e.from(), k -> new ArrayList<>()).add(e);
            at.computeIfAbsent(e.to(), k -> new ArrayList<>()).add(e);
        }
        Set<PathNetwork.Edge> used = new java.util.HashSet<>();
        List<Chain> chains = new ArrayList<>();
        // Ends and junctions, meaning nodes whose degree is not 2, come first so chains begin at
        // them. Then every node is appended, so a closed loop with no such node still gets a
        // start. Repeated nodes cost nothing, because edges already used are skipped.
        java.util.List<Integer> starts = new java.util.ArrayList<>();
        for (PathNetwork.Node n : net.nodes)
            if (at.containsKey(n.id()) && at.get(n.id()).size() != 2) starts.add(n.id());
        // A closed loop has no endpoints; break it at any node.
        for (PathNetwork.Node n : net.nodes)
            if (at.containsKey(n.id())) starts.add(n.id());
        // Each unused edge at a start node begins a new chain. A junction of degree 3 therefore
        // starts up to three chains.
        for (int start : starts)
            for (PathNetwork.Edge first : at.get(start)) {
                if (used.contains(first)) continue;
                Chain c = new Chain();
                c.startNode = start;
                int node = start;
                PathNetwork.Edge e = first;
                // Total length of the edges already added, so s keeps increasing along the whole
                // chain.
                double offset = 0;
                // used.add fails for an edge already taken, which ends the walk when a loop comes
                // back to its first edge.
                while (e != null && used.add(e)) {
                    int next = e.other(node);
                    java.util.List<PathNetwork.Sample> s = net.sample(e, 0.5);
                    // The edge was entered at its to node. Its samples are then read backwards,
                    // with the tangent negated and s measured from this end instead.
                    boolean reverse = e.from() != node;
                    double len = s.get(s.size() - 1).s();
                    // After the first edge, sample 0 is skipped because it repeats the last point
                    // of the previous edge.
                    for (int i = c.pts.isEmpty() ? 0 : 1; i < s.size(); i++) {
                        PathNetwork.Sample a0 = s.get(reverse ? s.size() - 1 - i : i);
                        // For example, on an edge of length 10 walked in reverse, the sample at
                        // edge position 3 lands 7 along this edge.
                        double sl = reverse ? len - a0.s() : a0.s();
                        c.pts.add(new PathNetwork.Sample(a0.x(), a0.y(), a0.z(),
                            reverse ? -a0.tx() : a0.tx(), reverse ? -a0.tz() : a0.tz(), offset + sl));
                        c.edgeOf.add(new int[]{node, next});
                        c.edgeS.add(a0.s());
                    }
                    offset += len;
                    node = next;
                    // The walk carries on only through a node of degree 2. At an end or a
                    // junction, e stays null and the chain stops.
                    var here = at.get(node);
                    e = null;
                    // Pass straight through a node where exactly two edges meet.
                    if (here.size() == 2)
                        for (PathNetwork.Edge o : here)
                            if (!used.contains(o)) e = o;
                }
                c.endNode = node;
                // A chain with fewer than two points has no direction or length to work with, so
                // it is dropped.
                if (c.pts.size() >= 2) chains.add(c);
            }
        return chains;
    }

    /**
     * Builds the per-chain levels. If no lock plan is drawn and levels are constant, one level is
     * used for all chains when that is possible. Otherwise each chain is walked point by point,
     * holding level L and inserting chambers for drawn locks, terrain steps or an end that must
     * meet water.
     */
    private Plan plan(ToolContext ctx) {
        Heightfield hf = ctx.hf;
        Plan plan = new Plan();
        int fb = ctx.p.i("freeboard", 1);
        int maxLift = ctx.p.i("lockLift", 3);
        int lockLen = ctx.p.i("lockLength", 7);
        int minPool = ctx.p.i("minPool", 16);

        // Node id to water level. It starts with levels of water found at chain ends and gains
        // each chain's settled end levels, so a chain meeting an earlier one at a node starts at
        // that level.
        Map<Integer, Integer> nodeLevel = new HashMap<>();
        var all = chains(ctx.in.network());

        // Existing water at a chain end fixes the level of that end's node.
        double hwEnds = Math.max(ctx.p.i("width", 5), 2) / 2.0 + 1;
        // Distinct water levels touched by the ends. A TreeSet is used so first() gives the
        // lowest.
        TreeSet<Integer> connected = new TreeSet<>();
        for (Chain c : all) {
            c.startWater = waterAt(hf, c.pts.get(0), hwEnds);
            c.endWater = waterAt(hf, c.pts.get(c.pts.size() - 1), hwEnds);
            if (c.startWater != Integer.MIN_VALUE) { connected.add(c.startWater); nodeLevel.put(c.startNode, c.startWater); }
            if (c.endWater != Integer.MIN_VALUE) { connected.add(c.endWater); nodeLevel.put(c.endNode, c.endWater); }
        }

        // Constant levels without drawn locks: one level for all chains, unless
        // the ends meet water at different levels.
        boolean custom = ctx.p.s("levelSource", "auto").equals("custom"),
                hasPlan = !ctx.p.s(CanalLocks.PARAM, "").isBlank();
        // One level for all chains needs either a custom level or at most one distinct end water
        // level. Otherwise a warning is given and chains are planned separately, and with levels
        // "constant" only forced end locks then change the level.
        if (!hasPlan && ctx.p.s("levels", "constant").equals("constant")) {
            if (custom || connected.size() <= 1) {
                // The fixed level comes from the custom waterLevel (default 62), else the single
                // end water level. null tells constantLevel() to use the median ground.
                constantLevel(ctx, plan, all, fb, custom
                    ? Integer.valueOf(ctx.p.i("waterLevel", 62)) : connected.isEmpty() ? null : connected.first());
                return plan;
            }
            ctx.results.warn("canal_levels_differ");
        }
        boolean followTerrain = ctx.p.s("levels", "constant").equals("locks");
        List<LockPlan> lockPlan = LockPlan.read(ctx.p.s(CanalLocks.PARAM, ""));
        boolean planned = !lockPlan.isEmpty();
        // Drawn locks also disable forced end locks, because forceEnd needs !planned.
        if (planned) followTerrain = false;  // drawn locks replace terrain-following ones
        for (Chain c : all) {
            int n = c.pts.size();
            double[] ideal = ideal(hf, c, fb);
            // First point with known ground.
            int first = -1;
            for (int i = 0; i < n; i++) if (!Double.isNaN(ideal[i])) { first = i; break; }
            // The whole chain is skipped: it gets no level and is not added to plan.chains.
            if (first < 0) { ctx.results.warn("unloaded"); continue; }

            c.level = new int[n];
            c.chamber = new boolean[n];
            double[] deckRaw = new double[n];

            // The start level is the node's known level, else the first known smoothed ground less
            // freeboard. For example, ground 70.4 with freeboard 1 gives 69.
            int L = nodeLevel.containsKey(c.startNode)
                ? nodeLevel.get(c.startNode)
                : (int) Math.round(ideal[first]) - fb;
            Integer endFixed = nodeLevel.get(c.endNode);
            double total = c.pts.get(n - 1).s();
            // Distance where the last chamber ended. It spaces terrain locks at least minPool
            // apart and keeps a forced lock from starting inside the previous one.
            double lastEnd = 0;
            // Index of the first point of the current pool, used when reporting its section.
            int poolStart = 0;
            // Drawn lifts, pinned to points by matching each to the nearest chain
            // edge between its nodes.
            List<int[]> placed = new ArrayList<>();   // {point, direction}
            List<LockPlan> placedPlans = new ArrayList<>();
            // Each drawn lock goes to the point of this chain on the lock's edge, in either
            // direction, whose edge position is closest to the lock's. Locks on edges outside this
            // chain are ignored here.
            for (LockPlan lp : lockPlan) {
                int best = -1; double bd = Double.MAX_VALUE;
                for (int k = 0; k < n; k++) {
                    int[] e = c.edgeOf.get(k);
                    if ((e[0] == lp.from() && e[1] == lp.to()) || (e[0] == lp.to() && e[1] == lp.from())) {
                        double d = Math.abs(c.edgeS.get(k) - lp.s());
                        if (d < bd) { bd = d; best = k; }
                    }
                }
                if (best >= 0) {
                    // The direction is +1 when the chain walks the edge from the lock's from node
                    // toward its to node. Otherwise -1, which flips the sign of the lift.
                    placed.add(new int[]{best, c.edgeOf.get(best)[0] == lp.from() ? 1 : -1});
                    placedPlans.add(lp);
                }
            }
            // Lock indices sorted by point index, so the walk meets drawn locks in chain order.
            Integer[] order = new Integer[placed.size()];
            for (int k = 0; k < order.length; k++) order[k] = k;
            Arrays.sort(order, (a, b) -> Integer.compare(placed.get(a)[0], placed.get(b)[0]));
            int nextPlanned = 0;
            // Lifts still to build for the current drawn lock, one per chamber.
            java.util.ArrayDeque<Integer> pending = new java.util.ArrayDeque<>();
            for (int i = 0; i < n; i++) {
                double s = c.pts.get(i).s();
                // Target level here, from the smoothed ground.
                double want = Double.isNaN(ideal[i]) ? L : ideal[i] - fb;
                double diff = want - L;
                // A drawn lock starts once its point is reached and no earlier
                // chamber is still pending.
                if (pending.isEmpty() && nextPlanned < order.length
                        && placed.get(order[nextPlanned])[0] <= i) {
                    LockPlan lp = placedPlans.get(order[nextPlanned]);
                    int dir = placed.get(order[nextPlanned])[1];
                    nextPlanned++;
                    int planLift = lp.lift() * dir;
                    // A lift of 0 means automatic: the average smoothed ground less freeboard over
                    // up to 40 points ahead, minus L. For example, an average ground of 73.6,
                    // freeboard 1 and L 69 give round(3.6) = 4.
                    if (lp.lift() == 0) {
                        double sum = 0; int cnt = 0;
                        for (int k = i; k < Math.min(n, i + 40); k++)
                            if (!Double.isNaN(ideal[k])) { sum += ideal[k] - fb; cnt++; }
                        planLift = cnt == 0 ? 0 : (int) Math.round(sum / cnt - L);
                    }
                    // At most 16 blocks of lift per chamber.
                    int chambers = lp.chambersFor(planLift);
                    int max = chambers * LockPlan.MAX_CHAMBER_LIFT;
                    // An over-high lift is cut to the chambers' total capacity and keeps its sign.
                    if (Math.abs(planLift) > max) {
                        ctx.results.warn("lock_chamber_too_high");
                        planLift = Integer.signum(planLift) * max;
                    }
                    // Split the lift evenly over the chambers; the remainder goes
                    // to the first ones.
                    for (int k = 0; k < chambers; k++) {
                        // With a lift of 7 over 3 chambers, 7/3 = 2 and the remainder 1 goes to
                        // the first chamber, giving 3, 2, 2. A lift of -7 gives -3, -2, -2. A lift
                        // of 1 over 3 chambers gives one chamber, because zero parts are not
                        // queued.
                        int part = planLift / chambers + (k < Math.abs(planLift % chambers)
                            ? Integer.signum(planLift) : 0);
                        if (part != 0) pending.add(part);
                    }
                }
                // A queued chamber is built only if it ends at least one block before the chain's
                // end. Otherwise it stays queued and is reported.
                boolean plannedLock = !pending.isEmpty() && s + lockLen <= total - 1;
                // A forced lock starts within lockLen + 2 of the end when the end node has a fixed
                // level different from L. It needs at least one block after the last chamber.
                boolean forceEnd = !planned && endFixed != null && endFixed != L
                    && s >= total - lockLen - 2 && s - lastEnd >= 1;
                // A terrain lock needs a gap of at least 2, a pool of at least minPool since the
                // last lock, a gap that holds over the next samples, and room before the end.
                boolean wantLock = followTerrain && Math.abs(diff) >= 2
                    && s - lastEnd >= minPool
                    && sustained(ideal, i, fb, L, (int) Math.signum(diff))
                    && s + lockLen <= total - 2;
                if (forceEnd || wantLock || plannedLock) {
                    // Priority is the queued drawn lift, then the exact gap to the end level, then
                    // the terrain gap clamped to ±lockLift. For example, a gap of 4.6 with
                    // lockLift 3 gives 3.
                    int lift = plannedLock ? pending.poll()
                        : forceEnd ? endFixed - L
                        : Math.max(-maxLift, Math.min(maxLift, (int) Math.round(diff)));
                    // A forced end lift is not clamped; an over-high one only triggers a warning.
                    if (forceEnd && Math.abs(lift) > maxLift) ctx.results.warn("canal_lock_high");
                    if (lift == 0) { c.level[i] = L; deckRaw[i] = L + fb; continue; }
                    // A forced chamber is pushed as close to the end as it fits. With length 100
                    // and lockLen 7, a trigger at 91 starts the chamber at max(91, 91.5) = 91.5.
                    double from = forceEnd ? Math.max(s, total - lockLen - 1.5) : s;
                    int lower = Math.min(L, L + lift), upper = Math.max(L, L + lift);
                    int j = i, startIdx = i;
                    // Records the pool that ends where this chamber starts, at the level before
                    // the lift.
                    ctx.results.sections.add(new TerraformResult.Section(
                        c.startNode, c.endNode, c.pts.get(poolStart).s(), from, L));
                    // Chamber points hold the lower level. Their deck is at the upper level plus
                    // freeboard, so the chamber walls can hold the upper pool.
                    while (j < n && c.pts.get(j).s() <= from + lockLen) {
                        c.level[j] = lower;
                        c.chamber[j] = true;
                        deckRaw[j] = upper + fb;
                        j++;
                    }
                    int endIdx = Math.min(n - 1, j - 1);
                    // Upper gate on the chamber's high side, lower gate on the other.
                    PathNetwork.Sample a = c.pts.get(startIdx), b = c.pts.get(endIdx);
                    // A negative lift means the water falls going forward, so the high side is the
                    // chamber's start. A positive lift puts it at the end.
                    PathNetwork.Sample gate = lift < 0 ? a : b;
                    plan.gates.add(new Gate(gate.x(), gate.z(), gate.tx(), gate.tz(), true,
                        plan.chains.size(), lift < 0 ? startIdx : endIdx));
                    PathNetwork.Sample other = lift < 0 ? b : a;
                    plan.gates.add(new Gate(other.x(), other.z(), other.tx(), other.tz(), false,
                        plan.chains.size(), lift < 0 ? endIdx : startIdx));
                    // The lock is reported at the upper gate, at the upper level.
                    ctx.results.locks.add(new TerraformResult.Lock(
                        new BlockPos((int) Math.floor(gate.x()), upper, (int) Math.floor(gate.z())),
                        upper, lower, a.tx(), a.tz(), lockLen, lift));
                    L += lift;
                    lastEnd = from + lockLen;
                    poolStart = Math.min(n - 1, j);
                    // Continue at j once the loop increments.
                    i = j - 1;
                } else {
                    c.level[i] = L;
                    deckRaw[i] = L + fb;
                }
            }
            // Drawn plans never force an end lock, so a mismatch with end water is only reported.
            if (planned && endFixed != null && endFixed != L)
                ctx.results.warn("canal_end_mismatch");
            // Lifts still queued or drawn locks never reached mean chambers did not fit.
            if (!pending.isEmpty() || nextPlanned < order.length)
                ctx.results.warn("locks_too_close");
            ctx.results.sections.add(new TerraformResult.Section(
                c.startNode, c.endNode, c.pts.get(poolStart).s(), total, L));
            // Settled levels double as the junction levels for later chains.
            nodeLevel.putIfAbsent(c.startNode, c.level[0]);
            nodeLevel.putIfAbsent(c.endNode, c.level[n - 1]);
            // Deck: the highest raw deck nearby, falling off by one per block
            // of distance.
            c.deck = new double[n];
            // The search window is counted in points, which are about half a block apart. Without
            // drawn locks and with lockLift 3, it is (3 + 3) * 4 = 24 points, about 12 blocks.
            // That is wide enough for a raised deck to reach neighbours at the one-per-block
            // falloff.
            int window = (Math.max(maxLift, planned ? 16 : 0) + 3) * 4;
            for (int k = 0; k < n; k++) {
                // For example, chamber decks at 73 next to pool decks at 70 give a pool point 2
                // blocks away max(70, 73 - 2) = 71. The banks then slope down from the chamber.
                double best = deckRaw[k];
                for (int j = Math.max(0, k - window); j <= Math.min(n - 1, k + window); j++)
                    best = Math.max(best, deckRaw[j] - Math.abs(c.pts.get(k).s() - c.pts.get(j).s()));
                c.deck[k] = best;
            }
            plan.chains.add(c);
        }
        return plan;
    }

    /** Median-smoothed ground per point: the original surface, or the water surface plus freeboard. */
    private static double[] ideal(Heightfield hf, Chain c, int fb) {
        // Per point, this uses the original ground, or for a wet column the water surface plus
        // freeboard, so that subtracting freeboard later lands on the water. Columns of unknown
        // height give NaN, and the median over ±8 points (about ±4 blocks) smooths out spikes.
        int n = c.pts.size();
        double[] g = new double[n];
        for (int i = 0; i < n; i++) {
            var s = c.pts.get(i);
            int x = (int) Math.floor(s.x()), z = (int) Math.floor(s.z());
            TerrainSampler.Column col = hf.column(x, z);
            int o = hf.orig(x, z);
            g[i] = o == Integer.MIN_VALUE ? Double.NaN
                : col.wet() ? col.waterTop() + fb : o;
        }
        return median(g, 8);
    }

    /** Standing water within {@code r} of the endpoint, its surface. */
    private static int waterAt(Heightfield hf, PathNetwork.Sample s, double r) {
        // Scans the disc of radius r around the endpoint. For r 3.5 that is a 9×9 square limited
        // to dx² + dz² ≤ 12.25. Only known, wet, non-structure columns count. The highest water
        // surface wins, and MIN_VALUE means none.
        int best = Integer.MIN_VALUE;
        int ax = (int) Math.floor(s.x()), az = (int) Math.floor(s.z()), rr = (int) Math.ceil(r);
        for (int dz = -rr; dz <= rr; dz++) for (int dx = -rr; dx <= rr; dx++) {
            if (dx * dx + dz * dz > r * r) continue;
            TerrainSampler.Column col = hf.column(ax + dx, az + dz);
            if (col.known() && col.wet() && !col.structure()) best = Math.max(best, col.waterTop());
        }
        return best;
    }

    /**
     * One level for every chain: the fixed one if given, else the median ideal
     * ground less freeboard, plus the level offset.
     */
    private static void constantLevel(ToolContext ctx, Plan plan,
            java.util.List<Chain> all, int fb, @Nullable Integer fixed) {
        // All chains' smoothed ground values are pooled, so the median is taken over the whole
        // network and not per chain.
        List<Double> values = new ArrayList<>();
        Map<Chain, double[]> ideals = new HashMap<>();
        for (Chain c : all) {
            double[] ideal = ideal(ctx.hf, c, fb);
            ideals.put(c, ideal);
            for (double v : ideal) if (!Double.isNaN(v)) values.add(v);
        }
        int level;
        // A fixed level is used as it is; levelOffset only applies to the median path.
        if (fixed != null) {
            level = fixed;
        } else {
            // With no known ground anywhere, no chain gets a level and the plan stays empty.
            if (values.isEmpty()) { ctx.results.warn("unloaded"); return; }
            values.sort(Double::compare);
            // The upper median is used for even counts. For example, 60, 61, 63, 64 gives index 2,
            // which is 63, then freeboard is subtracted and the offset added.
            level = (int) Math.round(values.get(values.size() / 2))
                - fb + ctx.p.i("levelOffset", 0);
        }
        for (Chain c : all) {
            int n = c.pts.size();
            c.level = new int[n];
            c.chamber = new boolean[n];
            c.deck = new double[n];
            // Constant levels have no chambers, and the deck is flat at level plus freeboard.
            Arrays.fill(c.level, level);
            Arrays.fill(c.deck, level + fb);
            ctx.results.sections.add(new TerraformResult.Section(
                c.startNode, c.endNode, 0, c.pts.get(n - 1).s(), level));
            plan.chains.add(c);
        }
    }

    /** The drop holds over the next few samples, not just here. */
    private static boolean sustained(double[] ideal, int i, int fb, int level, int sign) {
        // Checks point i and up to seven more points, about four blocks. Unknown points are
        // ignored. A point on the other side of L, or exactly at it (signum 0), fails the check.
        for (int k = i; k < Math.min(ideal.length, i + 8); k++) {
            if (!Double.isNaN(ideal[k]) && (int) Math.signum(ideal[k] - fb - level) != sign) return false;
        }
        return true;
    }

    /**
     * Median over ±half samples. Ignores gaps; a window with no data stays
     * NaN so that unloaded stretches are treated as such rather than as land.
     */
    private static double[] median(double[] v, int half) {
        double[] out = new double[v.length];
        // The window buffer is reused for each point. Only its first n entries are filled and
        // sorted.
        double[] win = new double[2 * half + 1];
        for (int i = 0; i < v.length; i++) {
            int n = 0;
            for (int j = Math.max(0, i - half); j <= Math.min(v.length - 1, i + half); j++)
                if (!Double.isNaN(v[j])) win[n++] = v[j];
            if (n == 0) { out[i] = Double.NaN; continue; }
            Arrays.sort(win, 0, n);
            // Upper median for even counts: known values 64, 65, 70 give 65, and 64, 65 give 65.
            out[i] = win[n / 2];
        }
        return out;
    }

    /**
     * Plans the levels, then carves the terrain through the heightfield. It first finds each
     * cell's nearest chain point. Next it frees fixed columns that may be cleared, and then gives
     * each cell a height, water and top block by distance band.
     */
    @Override
    public void shape(ToolContext ctx) {
        Plan plan = plan(ctx);
        // decorate() and finish() read the plan from here.
        ctx.state = plan;
        Heightfield hf = ctx.hf;

        // Nearest point on any chain (S-bend safe), within reach.
        int n = hf.sx * hf.sz;
        // Gate locks take width and depth as given; otherwise both are at least two.
        boolean navigable = !ctx.p.s("levels", "constant").equals("locks")
            || !ctx.p.s("lockType", "operated").equals("gates");
        double hw = (navigable ? Math.max(2, ctx.p.i("width", 5)) : ctx.p.i("width", 5)) / 2.0;
        int tw = ctx.p.i("towpathWidth", 2);
        String towSide = ctx.p.s("towpath", "both");
        int depth = navigable ? Math.max(2, ctx.p.i("depth", 3)) : ctx.p.i("depth", 3);
        // Reach covers the channel, about one block of bank, the towpath and one spare block.
        double reach = hw + 2 + tw;
        plan.hw = hw;
        plan.depth = depth;
        plan.tw = tw;
        plan.towSide = towSide;
        // markTunnels() needs the deck heights set by plan(). The carving below needs the tunnel
        // flags.
        markTunnels(ctx, plan);
        plan.nearestChain = new int[n];
        plan.nearestIndex = new int[n];
        plan.dist = new double[n];
        plan.side = new double[n];
        Arrays.fill(plan.nearestChain, -1);
        Arrays.fill(plan.dist, Double.MAX_VALUE);
        // This is brute force. Each chain point scans the square of side 2 × reach around it and
        // claims cells it is nearer to, measured from cell centres. On S-bends and at junctions,
        // each cell belongs to the nearest stretch, whatever chain or order it comes from.
        for (int ci = 0; ci < plan.chains.size(); ci++) {
            Chain c = plan.chains.get(ci);
            for (int i = 0; i < c.pts.size(); i++) {
                var q = c.pts.get(i);
                for (int z = (int) Math.floor(q.z() - reach); z <= (int) Math.floor(q.z() + reach); z++)
                    for (int x = (int) Math.floor(q.x() - reach); x <= (int) Math.floor(q.x() + reach); x++) {
                        if (!hf.in(x, z)) continue;
                        int k = (z - hf.minZ) * hf.sx + (x - hf.minX);
                        double vx = x + 0.5 - q.x(), vz = z + 0.5 - q.z();
                        double d = Math.hypot(vx, vz);
                        if (d < plan.dist[k]) {
                            plan.dist[k] = d;
                            plan.nearestChain[k] = ci;
                            plan.nearestIndex[k] = i;
                            // Signed offset across the line; positive counts as left.
                            plan.side[k] = vx * q.tz() - vz * q.tx();
                        }
                    }
            }
        }

        BlockState wall = ctx.p.mat("wall", Blocks.f_50222_.m_49966_());
        BlockState coping = ctx.p.mat("coping", Blocks.f_50470_.m_49966_());
        BlockState bed = ctx.p.mat("bed", Blocks.f_49994_.m_49966_());
        BlockState towpath = ctx.p.mat("towpath", Blocks.f_50387_.m_49966_());
        boolean walls = ctx.p.b("walls", true);
        BlockState bank = ctx.p.mat("bank");
        // With cutStyle "stone", the heightfield's rock cuts setting is switched on.
        if (ctx.p.s("cutStyle", "natural").equals("stone")) hf.rockCuts(true);

        // FIXED columns in the footprint are freed for reshaping when everything
        // above their surface may be cleared: old canal blocks with clearOld,
        // anything with clearForeign.
        boolean clearOld = ctx.p.b("clearOld", true);
        boolean clearForeign = ctx.p.b("clearForeign", false);
        Set<Block> oldCanal = oldCanalBlocks(ctx);
        // A fixed column is freed only if it is known and each block in the 14 above its surface
        // is skipped by the test below or may be cleared. That is every block with clearForeign,
        // or with clearOld only blocks the canal or its architect placed.
        for (int k = 0; k < n; k++) {
            if (plan.nearestChain[k] < 0 || plan.dist[k] > reach) continue;
            int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
            // Only FIXED columns are candidates, and only when one of the clearing options
            // is on.
            if (hf.role(x, z) != Heightfield.FIXED || !(clearOld || clearForeign)) continue;
            TerrainSampler.Column col = hf.column(x, z);
            boolean removable = col.known();
            for (int y = col.surface() + 1; removable && y <= col.surface() + 14; y++) {
                BlockPos p = new BlockPos(x, y, z);
                var st = ctx.sampler.state(p);
                if (st.m_60795_() || !st.m_60819_().m_76178_()
                        || TerrainSampler.isNatural(st) || TerrainSampler.isLoose(st)) continue;
                boolean architect = ArchitectBlocks.contains(ctx.sampler.level(), p)
                    || oldCanal.contains(st.m_60734_());
                // Once this becomes false the loop ends and the column stays fixed.
                removable = clearForeign || clearOld && architect;
            }
            if (removable) hf.unfix(x, z);
        }

        // Carving by distance from the nearest point. With hw 2.5 and tw 2 the bands are: channel
        // up to 2.5, bank up to 3.9, towpath up to 5.5 on sides that have one, and plain raised
        // ground up to 4.5 elsewhere.
        for (int k = 0; k < n; k++) {
            if (plan.nearestChain[k] < 0) continue;
            int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
            // Cells the heightfield won't let change are left as they are.
            if (!hf.editable(x, z)) continue;
            Chain c = plan.chains.get(plan.nearestChain[k]);
            int i = plan.nearestIndex[k];
            int level = c.level[i];
            // Deck rounded half up, for example 70.5 becomes 71.
            int deck = (int) Math.floor(c.deck[i] + 0.5);
            double d = plan.dist[k];
            // Tunnel cells keep their ground height here. buildTunnels() places their blocks
            // during decorate().
            if (c.tunnel != null && c.tunnel[i]) {
                // The bore pass owns this section; here it is only kept out of
                // blending.
                hf.touch(x, z);
                hf.noBlend(x, z);
                continue;
            }
            boolean left = plan.side[k] > 0;
            boolean towHere = towSide.equals("both") || (towSide.equals("left") && left)
                || (towSide.equals("right") && !left);

            // Where the line ends in existing water, cells past the endpoint
            // are left alone.
            PathNetwork.Sample q = c.pts.get(i);
            // An end that meets water is cut off square. Cells whose projection onto the tangent
            // lies more than 0.3 behind the first point, or beyond the last, are left to the
            // existing water.
            boolean atStart = i == 0 && c.startWater != Integer.MIN_VALUE,
                atEnd = i == c.pts.size() - 1 && c.endWater != Integer.MIN_VALUE;
            if (atStart || atEnd) {
                double along = (x + 0.5 - q.x()) * q.tx() + (z + 0.5 - q.z()) * q.tz();
                if (atStart ? along < -0.3 : along > 0.3) continue;
            }

            TerrainSampler.Column col = hf.column(x, z);
            // Water already at or above the level is not refilled; only the bed is lowered if
            // needed. For example, with level 62 and depth 3, the bed goes to 59 where the
            // original ground is above 59.
            if (col.wet() && col.waterTop() >= level) {
                if (d <= hw && hf.orig(x, z) > level - depth) {
                    hf.set(x, z, level - depth, 1.0);
                    hf.top(x, z, bed);
                }
            } else if (d <= hw) {
                // The column is lowered to the bed, water is filled up to the level, and the bed
                // material goes on top.
                hf.set(x, z, level - depth, 1);
                hf.water(x, z, level);
                hf.top(x, z, bed);
            } else if (d <= hw + 1.4) {
                // Bank: raised to the deck, then walled or dressed.
                hf.set(x, z, deck, 1.0);
                if (walls) hf.wall(x, z, wall, coping);
                else if (bank != null) hf.top(x, z, bank);
            } else if (towHere && d <= hw + 1 + tw) {
                hf.set(x, z, deck, 1.0);
                hf.top(x, z, towpath);
            } else if (d <= hw + 2) {
                // On a side without towpath, the strip beyond the bank still rises to the deck.
                hf.set(x, z, deck, 1.0);
            }
        }
    }

    /**
     * Needs the Plan from shape(). Builds lock structures where the water steps, towpath stairs
     * and lamps. It then records path crossings and runs the tunnel, edge, railing and bridge, and
     * restyle passes, in an order where each pass sees the blocks placed before it.
     */
    @Override
    public void decorate(ToolContext ctx) {
        if (!(ctx.state instanceof Plan plan)) return;
        Heightfield hf = ctx.hf;
        // Reads the width directly, without shape()'s minimum of 2.
        double hw = ctx.p.i("width", 5) / 2.0;
        int tw = ctx.p.i("towpathWidth", 2);
        BlockState gateState = ctx.p.mat("gate", Blocks.f_50741_.m_49966_());
        ctx.p.mat("railing", Blocks.f_50483_.m_49966_());
        ctx.p.mat("gatePost", Blocks.f_50004_.m_49966_());
        String lockType = ctx.p.s("lockType", "operated");

        // Cells whose water stands above a neighbour's: the level steps.
        Map<Long, Integer> boundary = new LinkedHashMap<>();
        // The first lower neighbour found in the order the horizontal directions are listed.
        // elevators() places shafts next to it.
        Map<Long, Long> lowerOf = new HashMap<>();
        for (int k = 0; k < hf.sx * hf.sz; k++) {
            int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
            int w = hf.water(x, z);
            if (w == Integer.MIN_VALUE) continue;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nw = hf.water(x + d.m_122429_(), z + d.m_122431_());
                if (nw != Integer.MIN_VALUE && nw < w) {
                    boundary.merge(BlockPos.m_121882_(x, 0, z), nw, Math::min);
                    lowerOf.putIfAbsent(BlockPos.m_121882_(x, 0, z),
                        BlockPos.m_121882_(x + d.m_122429_(), 0, z + d.m_122431_()));
                }
            }
        }
        // In gates mode every step cell is filled with gate blocks from just above its surface up
        // to the local deck. Cells of unknown surface are skipped.
        if (lockType.equals("gates")) {
            for (long key : boundary.keySet()) {
                int x = BlockPos.m_121983_(key), z = BlockPos.m_122015_(key);
                int deck = deckAt(plan, hf, x, z);
                if (hf.surface(x, z) == Integer.MIN_VALUE) continue;
                for (int y = hf.surface(x, z) + 1; y <= deck; y++) {
                    ctx.out.put(x, y, z, gateState, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                    plan.keep.add(BlockPos.m_121882_(x, y, z));
                }
            }
            // A row of gates across the channel at deck height at each lower gate.
            for (Gate g : plan.gates) {
                if (g.upper) continue;
                Set<Long> done = new HashSet<>();
                for (double u = -(hw + 1.2); u <= hw + 1.2; u += 0.25) {
                    int x = (int) Math.floor(g.x + g.tz * u), z = (int) Math.floor(g.z - g.tx * u);
                    if (!hf.in(x, z) || !done.add(BlockPos.m_121882_(x, 0, z))) continue;
                    hf.surface(x, z);
                    int deck = (int) Math.floor(plan.chains.get(g.chain).deck[g.index] + 0.5);
                    if (hf.water(x, z) != Integer.MIN_VALUE) {
                        ctx.out.put(x, deck, z, gateState, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                        plan.keep.add(BlockPos.m_121882_(x, deck, z));
                    }
                }
            }
        } else if (lockType.equals("operated")) {
            // Any lockType other than "gates" or "operated" builds bubble elevators, if the water
            // steps anywhere.
            operated(ctx, plan, boundary, gateState, hw);
        } else if (!boundary.isEmpty()) {
            elevators(ctx, plan, boundary, lowerOf);
        }

        // Towpath stairs where the path steps down by one in exactly one direction.
        BlockState stairs = ctx.p.mat("steps", Blocks.f_50194_.m_49966_());
        BlockState towpath = ctx.p.mat("towpath", Blocks.f_50387_.m_49966_());
        // Stairs are only placed if the steps material is a stair block, since the facing and half
        // properties need one.
        if (stairs.m_60734_() instanceof StairBlock) {
            for (int k = 0; k < hf.sx * hf.sz; k++) {
                // Only the towpath ring, from hw + 1 out to hw + 1 + tw.
                if (plan.nearestChain[k] < 0 || plan.dist[k] <= hw + 1
                        || plan.dist[k] > hw + 1 + tw) continue;
                int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
                // States are compared by identity with the towpath state, so only cells that
                // shape() topped with exactly that state count.
                if (hf.topOverride(x, z) != towpath) continue;
                int s = hf.surface(x, z);
                Direction down = null; int lowerCount = 0;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = x + d.m_122429_(), nz = z + d.m_122431_();
                    if (hf.surface(nx, nz) == s - 1 && hf.topOverride(nx, nz) == towpath) {
                        down = d; lowerCount++;
                    }
                }
                // A cell with one lower towpath neighbour gets a stair facing away from it. Cells
                // with two or more lower neighbours, such as corners, keep their plain top.
                if (lowerCount == 1)
                    ctx.out.put(x, s, z, stairs.m_61124_(StairBlock.f_56841_, down.m_122424_())
                        .m_61124_(StairBlock.f_56842_, Half.BOTTOM),
                        TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
            }
        }

        // Lamp posts along the towpath at every interval, alternating sides,
        // never beside a chamber.
        if (ctx.p.b("lights", true)) {
            int interval = ctx.p.i("lightInterval", 12);
            BlockState post = ctx.p.mat("post", Blocks.f_50483_.m_49966_());
            BlockState lamp = ctx.p.mat("lamp", Blocks.f_50681_.m_49966_());
            String towSide = ctx.p.s("towpath", "both");
            for (Chain c : plan.chains) {
                int count = 0;
                for (int i = 0; i < c.pts.size(); i++) {
                    var q = c.pts.get(i);
                    // Targets lie at interval × (count + 0.5). With 12 that is 6, 18, 30 and so
                    // on. Chamber points are skipped, so a lamp due inside a chamber moves to the
                    // first point after it.
                    if (q.s() < interval * (count + 0.5) || c.chamber[i]) continue;
                    boolean left = count % 2 == 0;
                    if (towSide.equals("left")) left = true;
                    else if (towSide.equals("right")) left = false;
                    else if (towSide.equals("none")) break;
                    // count advances before the ground check, so a rejected spot is dropped and
                    // not moved.
                    count++;
                    // The lamp goes just outside the towpath on the chosen side. With hw 2.5 and
                    // tw 2 it is 5 blocks from the centre line, along the normal (tz, -tx).
                    double u = (hw + 0.5 + tw) * (left ? 1 : -1);
                    int x = (int) Math.floor(q.x() + q.tz() * u);
                    int z = (int) Math.floor(q.z() - q.tx() * u);
                    // Only on changed dry ground, never on a wall.
                    if (!hf.changed(x, z) || hf.water(x, z) != Integer.MIN_VALUE
                            || hf.fill(x, z) == Heightfield.Fill.WALL) continue;
                    int s = hf.surface(x, z);
                    int height = ctx.p.i("postHeight", 2);
                    // The post blocks come first, then the lamp above them. Where the lamp state
                    // has property f_61435_, it is set false here; tunnelLights() sets it true for
                    // its hanging lamps.
                    for (int y = 1; y <= height; y++)
                        ctx.out.put(x, s + y, z, post, TerrainChange.Kind.LIGHT, TerrainChange.Zone.CORE);
                    ctx.out.put(x, s + height + 1, z,
                        lamp.m_61138_(BlockStateProperties.f_61435_)
                            ? lamp.m_61124_(BlockStateProperties.f_61435_, false) : lamp,
                        TerrainChange.Kind.LIGHT, TerrainChange.Zone.CORE);
                }
            }
        }

        // Line samples for crossing detection: position, tangent, height above
        // the deck and footprint width.
        List<double[]> line = new ArrayList<>();
        // Each entry is x, z, tangent x, tangent z, the deck rounded plus one, and the footprint
        // width. With hw 2.5 and tw 2 the width is 2 × 3.5 + 4 = 11.
        for (Chain c : plan.chains)
            for (int i = 0; i < c.pts.size(); i++) {
                PathNetwork.Sample q = c.pts.get(i);
                line.add(new double[]{q.x(), q.z(), q.tx(), q.tz(),
                    Math.floor(c.deck[i] + 0.5) + 1, 2 * (hw + 1) + 2 * tw});
            }
        // crossings() must fill ctx.results.crossings before aboveWater() builds bridges.
        // restyle() runs last so it sees the lining and all other placed blocks.
        crossings(ctx, line);
        buildTunnels(ctx, plan);
        smoothEdges(ctx, plan);
        aboveWater(ctx, plan);
        restyle(ctx, plan);
    }

    /**
     * Operated locks: gate blocks at both ends of each chamber, a controller
     * beside it and a lock spec for it; plus one terminal if any lock was built.
     */
    private static void operated(ToolContext ctx, Plan plan, Map<Long, Integer> boundary,
            BlockState gateState, double hw) {
        Heightfield hf = ctx.hf;
        // The canal name uses the low 24 bits of the seed in hex. For example, seed 0x1234ABCDEF
        // gives "canal-abcdef".
        String canal = "canal-" + Long.toHexString(ctx.seed & 0xffffff);
        BlockState controller = LockBlocks.CONTROLLER.get().m_49966_();
        // Gates come in upper-then-lower pairs, one per chamber, so g steps by two. Constant-level
        // plans have no gates and build nothing here.
        for (int g = 0; g + 1 < plan.gates.size(); g += 2) {
            Gate up = plan.gates.get(g), low = plan.gates.get(g + 1);
            Chain c = plan.chains.get(up.chain);
            // Chamber points hold the lower level, so the lower gate's point gives it.
            int lowerLevel = c.level[low.index];
            // Deck at the chamber's middle point, rounded half up.
            int deck = (int) Math.floor(c.deck[Math.min(up.index, low.index)
                + Math.abs(up.index - low.index) / 2] + 0.5);

            // Gate cells: the level steps near the upper gate, and the channel
            // across the lower gate.
            List<BlockPos> upperCells = new ArrayList<>();
            int upperWater = Integer.MIN_VALUE;
            // Upper gate cells are the step cells within hw + 2 of the upper gate. upperWater is
            // the highest water among them.
            for (long key : boundary.keySet()) {
                int x = BlockPos.m_121983_(key), z = BlockPos.m_122015_(key);
                double dx = x + 0.5 - up.x, dz = z + 0.5 - up.z;
                if (Math.hypot(dx, dz) > hw + 2) continue;
                upperCells.add(new BlockPos(x, hf.surface(x, z), z));
                upperWater = Math.max(upperWater, hf.water(x, z));
            }
            List<BlockPos> lowerCells = new ArrayList<>();
            Set<Long> gateCols = new HashSet<>();
            // The upper cells go into gateCols first, so no column is taken twice as a lower cell.
            for (BlockPos p : upperCells) gateCols.add(BlockPos.m_121882_(p.m_123341_(), 0, p.m_123343_()));
            // Three rows a quarter block apart along the tangent, swept across the channel out to
            // hw + 0.5. Only wet columns become lower gate cells.
            for (double along = -0.25; along <= 0.25; along += 0.25)
                for (double u = -(hw + 0.5); u <= hw + 0.5; u += 0.25) {
                    int x = (int) Math.floor(low.x + low.tx * along + low.tz * u);
                    int z = (int) Math.floor(low.z + low.tz * along - low.tx * u);
                    if (hf.water(x, z) == Integer.MIN_VALUE || !gateCols.add(BlockPos.m_121882_(x, 0, z))) continue;
                    lowerCells.add(new BlockPos(x, hf.surface(x, z), z));
                }
            // A lock with no cells on either side gets no gates, no controller and no spec.
            if (upperCells.isEmpty() || lowerCells.isEmpty()) continue;

            // The chamber: pool cells between the gates at the lower level.
            int lo = Math.min(up.index, low.index), hi = Math.max(up.index, low.index);
            List<BlockPos> chamber = new ArrayList<>();
            // Chamber cells are cells nearest to this chain between the two gate points whose
            // water is at the lower level, excluding gate columns.
            for (int k = 0; k < hf.sx * hf.sz; k++) {
                if (plan.nearestChain[k] != up.chain) continue;
                if (plan.nearestIndex[k] < lo || plan.nearestIndex[k] > hi) continue;
                int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
                if (hf.water(x, z) != lowerLevel) continue;
                if (gateCols.contains(BlockPos.m_121882_(x, 0, z))) continue;
                chamber.add(new BlockPos(x, hf.surface(x, z), z));
            }

            // Gate blocks from above the bed up to the deck.
            for (List<BlockPos> cells : List.of(upperCells, lowerCells))
                for (BlockPos b : cells)
                    for (int y = b.m_123342_() + 1; y <= deck; y++) {
                        ctx.out.put(b.m_123341_(), y, b.m_123343_(), gateState,
                            TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                        plan.keep.add(BlockPos.m_121882_(b.m_123341_(), y, b.m_123343_()));
                    }

            // Controller beside the middle of the chamber, plus the lock spec.
            PathNetwork.Sample mid = c.pts.get((lo + hi) / 2);
            // The controller stands hw + 1.5 out on the positive normal from the chamber's middle
            // point, one block above the ground there.
            int cx = (int) Math.floor(mid.x() + mid.tz() * (hw + 1.5));
            int cz = (int) Math.floor(mid.z() - mid.tx() * (hw + 1.5));
            if (hf.surface(cx, cz) == Integer.MIN_VALUE) continue;
            BlockPos ctrl = new BlockPos(cx, hf.surface(cx, cz) + 1, cz);
            Direction facing = Direction.m_122366_(-mid.tz(), 0, mid.tx());
            ctx.out.put(ctrl, controller.m_61124_(HorizontalDirectionalBlock.f_54117_, facing),
                TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
            int change = 0;
            // The lift comes from the recorded lock within 2 blocks of the upper gate. The last
            // match wins, and 0 means no match.
            for (TerraformResult.Lock l : ctx.results.locks)
                if (Math.hypot(l.pos().m_123341_() - up.x, l.pos().m_123343_() - up.z) < 2) change = l.terrainChange();
            // The upper level is at least one above the lower, even if no upper cell had higher
            // water.
            ctx.results.lockSpecs.add(new LockSpec(lowerLevel, Math.max(upperWater, lowerLevel + 1),
                deck, lowerCells, upperCells, chamber, ctrl, gateState, canal, change));
        }

        // One terminal beside the start of the first chain.
        if (ctx.p.b("terminal", true) && !plan.chains.isEmpty() && !ctx.results.lockSpecs.isEmpty()) {
            Chain c = plan.chains.get(0);
            var q = c.pts.get(Math.min(4, c.pts.size() - 1));
            int tx = (int) Math.floor(q.x() + q.tz() * (hw + 1.5));
            int tz = (int) Math.floor(q.z() - q.tx() * (hw + 1.5));
            if (hf.surface(tx, tz) != Integer.MIN_VALUE)
                ctx.out.put(tx, hf.surface(tx, tz) + 1, tz,
                    LockBlocks.TERMINAL.get().m_49966_().m_61124_(
                        HorizontalDirectionalBlock.f_54117_,
                        Direction.m_122366_(-q.tz(), 0, q.tx())),
                    TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
        }
    }

    // --- Tunnels ------------------------------------------------------------
    // Stretches under enough cover are bored instead of cut.

    /**
     * Marks samples whose original ground stands at least the cover above the
     * deck; runs shorter than 16 samples are dropped and the rest lose two
     * samples at each end.
     */
    private static void markTunnels(ToolContext ctx, Plan plan) {
        // With hills "cut", tunnel arrays stay null and every stretch is cut open.
        String hills = ctx.p.s("hills", "auto");
        if (hills.equals("cut")) return;
        int clearance = ctx.p.i("clearance", 3);
        // With the defaults, the cover is 3 + 3 = 6 in tunnel mode and 8 + 3 = 11 otherwise,
        // measured from the deck to the original ground.
        int cover = hills.equals("tunnel")
            ? clearance + 3 : ctx.p.i("tunnelCover", 8) + clearance;
        for (Chain c : plan.chains) {
            int n = c.pts.size();
            c.tunnel = new boolean[n];
            for (int i = 0; i < n; i++) {
                var q = c.pts.get(i);
                int g = ctx.hf.orig((int) Math.floor(q.x()), (int) Math.floor(q.z()));
                c.tunnel[i] = g != Integer.MIN_VALUE && !c.chamber[i] && g - c.deck[i] >= cover;
            }
            // Drop short runs and trim the ends of the rest.
            for (int i = 0; i < n; ) {
                if (!c.tunnel[i]) { i++; continue; }
                int j = i;
                while (j < n && c.tunnel[j]) j++;
                boolean keep = j - i >= 16;
                for (int k = i; k < j; k++) c.tunnel[k] = keep && k >= i + 2 && k < j - 2;
                i = j;
            }
        }
    }

    /**
     * Bores the tunnel sections: bed and water, towpath or walls, arched
     * headroom, then a lining around the bore.
     */
    private static void buildTunnels(ToolContext ctx, Plan plan) {
        Heightfield hf = ctx.hf;
        // Headroom of at least 2. restyle() applies the same minimum, so their trim heights match.
        int clearance = Math.max(2, ctx.p.i("clearance", 3));
        BlockState wall = ctx.p.mat("wall", Blocks.f_50222_.m_49966_());
        BlockState coping = ctx.p.mat("coping", Blocks.f_50470_.m_49966_());
        BlockState bed = ctx.p.mat("bed", Blocks.f_49994_.m_49966_());
        BlockState towpath = ctx.p.mat("towpath", Blocks.f_50387_.m_49966_());
        BlockState lining = ctx.p.mat("lining", Blocks.f_50222_.m_49966_());
        BlockState water = Blocks.f_49990_.m_49966_(), air = Blocks.f_50016_.m_49966_();
        // Outer radius of the bore, matching the reach finish() clears with.
        double r = plan.hw + 1 + plan.tw;
        Set<Long> placed = new HashSet<>();
        boolean any = false;
        for (int k = 0; k < hf.sx * hf.sz; k++) {
            if (plan.nearestChain[k] < 0) continue;
            Chain c = plan.chains.get(plan.nearestChain[k]);
            int i = plan.nearestIndex[k];
            double d = plan.dist[k];
            if (c.tunnel == null || !c.tunnel[i] || d > r) continue;
            any = true;
            int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
            int level = c.level[i], deck = (int) Math.floor(c.deck[i] + 0.5);
            // The arch adds round(2 × √(1 − (d/(r+0.5))²)) to the height. For r 5.5 that is 2 at
            // the centre line and 1 at d 5, since (5/6)² ≈ 0.69 and 2 × √0.31 ≈ 1.1.
            int top = deck + clearance - 1
                + (int) Math.round(2.0 * Math.sqrt(Math.max(0.0, 1 - (d / (r + 0.5)) * (d / (r + 0.5))))); // arch
            boolean left = plan.side[k] > 0;
            boolean towHere = plan.towSide.equals("both") || (plan.towSide.equals("left") && left)
                || (plan.towSide.equals("right") && !left);
            int floor;
            // The bed block goes into placed and the water into bore, so the lining pass treats
            // both as taken.
            if (d <= plan.hw) {
                // Channel: bed, then water up to the level.
                int b = level - plan.depth;
                ctx.out.put(x, b, z, bed, TerrainChange.Kind.SURFACE, TerrainChange.Zone.CORE);
                for (int y = b + 1; y <= level; y++) {
                    ctx.out.put(x, y, z, water, TerrainChange.Kind.WATER, TerrainChange.Zone.CORE);
                    plan.bore.add(BlockPos.m_121882_(x, y, z));
                }
                floor = level;
                placed.add(BlockPos.m_121882_(x, b, z));
            } else if (d <= plan.hw + 1 || !towHere) {
                // Wall up to a coping at the deck where there is no towpath.
                for (int y = level - plan.depth; y <= deck; y++) {
                    ctx.out.put(x, y, z, y == deck ? coping : wall,
                        TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                    placed.add(BlockPos.m_121882_(x, y, z));
                }
                floor = deck;
            } else {
                ctx.out.put(x, deck, z, towpath, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                placed.add(BlockPos.m_121882_(x, deck, z));
                floor = deck;
            }
            // Air from the floor up to the arch. These cells join the bore that the lining, lights
            // and finish() work from.
            for (int y = floor + 1; y <= top; y++) {
                ctx.out.put(x, y, z, air, TerrainChange.Kind.REMOVE, TerrainChange.Zone.CORE);
                plan.bore.add(BlockPos.m_121882_(x, y, z));
            }
        }
        if (!any) return;
        // Lining around every face of the bore: open air only where it is
        // underground, and below the bore only over air or natural ground.
        for (long key : new ArrayList<>(plan.bore)) {
            var p = BlockPos.m_122022_(key);
            for (var dir : Direction.values()) {
                var n = p.m_121945_(dir);
                long nk = n.m_121878_();
                if (plan.bore.contains(nk) || placed.contains(nk)) continue;
                var cur = ctx.out.planned(n);
                int surface = hf.surface(n.m_123341_(), n.m_123343_());
                boolean underground = surface != Integer.MIN_VALUE && n.m_123342_() <= surface;
                if (dir == Direction.DOWN && !cur.m_60819_().m_76178_()) continue;
                if (cur.m_60795_() && !underground) continue;
                if (dir == Direction.DOWN && !cur.m_60795_() && !TerrainSampler.isNatural(cur)
                        && !TerrainSampler.isLoose(cur) && cur.m_60819_().m_76178_()) continue;
                ctx.out.put(n, lining, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                placed.add(nk);
            }
        }
        // restyle() finds the lining through this set. tunnelLights() uses placed to find wall
        // cells, and everything placed is then kept from clearing.
        plan.lining.addAll(placed);
        tunnelLights(ctx, plan, placed);
        plan.keep.addAll(placed);
    }

    /** Tunnel lighting in the chosen mode, every two light intervals; then mob-safe fill-in lights. */
    private static void tunnelLights(ToolContext ctx, Plan plan, Set<Long> placed) {
        // With lights off, no tunnel lights are placed, but the mob-safe pass below still runs.
        String mode = ctx.p.b("lights", true) ? ctx.p.s("tunnelLights", "hanging") : "none";
        // Points are about half a block apart, so stepping interval × 2 points puts lights about
        // interval blocks apart. The default of 12 steps 24 points.
        int interval = Math.max(2, ctx.p.i("lightInterval", 12));
        String sides = ctx.p.s("tunnelLightSides", "alternate");
        BlockState lantern = ctx.p.mat("lamp", Blocks.f_50681_.m_49966_());
        BlockState hanging = lantern.m_61138_(BlockStateProperties.f_61435_)
            ? lantern.m_61124_(BlockStateProperties.f_61435_, true) : lantern;
        BlockState lightBlock = ctx.p.mat("lightBlock", Blocks.f_50386_.m_49966_());
        double r = plan.hw + 1 + plan.tw;
        int count = 0;
        for (int ci = 0; ci < plan.chains.size(); ci++) {
            Chain c = plan.chains.get(ci);
            if (c.tunnel == null || mode.equals("none")) continue;
            for (int i = 0; i < c.pts.size(); i += interval * 2) {
                if (!c.tunnel[i]) continue;
                var q = c.pts.get(i);
                int deck = (int) Math.floor(c.deck[i] + 0.5);
                // count advances only at tunnel points, so "alternate" flips sides from one tunnel
                // light to the next.
                boolean left = switch (sides) { case "left" -> true; case "right" -> false; default -> count % 2 == 0; };
                count++;
                // "both" lights each side; otherwise one side, alternating
                // unless fixed.
                List<Integer> sideList = sides.equals("both") ? List.of(1, -1) : List.of(left ? 1 : -1);
                switch (mode) {
                    case "hanging" -> {
                        // One lantern under the roof above the channel spine.
                        BlockPos p = top(plan, new BlockPos((int) Math.floor(q.x()),
                            c.level[i] + 1, (int) Math.floor(q.z())));
                        // No lantern is hung where the roof is less than three blocks above the
                        // water.
                        if (p == null || p.m_123342_() <= c.level[i] + 2) break;
                        light(ctx, plan, p, hanging, 15);
                    }
                    // Checks three spine points two apart around i, clamped to the chain. The
                    // light block goes into the lining cell directly above the top bore cell, if
                    // that cell is lining.
                    case "ceiling_strip" -> {
                        for (int k = -1; k <= 1; k++) {
                            var t = c.pts.get(Math.max(0, Math.min(c.pts.size() - 1, i + k * 2)));
                            BlockPos p = top(plan, new BlockPos((int) Math.floor(t.x()),
                                c.level[i] + 1, (int) Math.floor(t.z())));
                            if (p != null && placed.contains(p.m_7494_().m_121878_()))
                                light(ctx, plan, p.m_7494_(), lightBlock, 15);
                        }
                    }
                    default -> {
                        for (int side : sideList) {
                            // Outermost bore cell at walkway height on this side,
                            // and the lining behind it.
                            double nx = q.tz() * side, nz = -q.tx() * side;
                            BlockPos floor = null, wall = null;
                            // Scans inward from the bore's outer radius in half-block steps at
                            // walkway height. The first bore cell found is the walkway edge, and
                            // the lining one step outward, if any, is the wall.
                            for (double u = r; u >= plan.hw; u -= 0.5) {
                                BlockPos p = new BlockPos((int) Math.floor(q.x() + nx * u),
                                    deck + 1, (int) Math.floor(q.z() + nz * u));
                                if (!plan.bore.contains(p.m_121878_())) continue;
                                floor = p;
                                Direction out = Direction.m_122366_(nx, 0, nz);
                                wall = placed.contains(p.m_121945_(out).m_121878_()) ? p.m_121945_(out) : null;
                                break;
                            }
                            if (floor == null) continue;
                            Direction out = Direction.m_122366_(nx, 0, nz);
                            switch (mode) {
                                // The second light is placed only if the chosen cell is part of
                                // the lining.
                                case "floor_strip" -> {
                                    light(ctx, plan, floor.m_7495_(), lightBlock, 15);
                                    var next = floor.m_7495_().m_121945_(Direction.m_122366_(q.tx(), 0, q.tz()));
                                    if (placed.contains(next.m_121878_())) light(ctx, plan, next, lightBlock, 15);
                                }
                                // Torches and hidden lights need a lining wall cell; without one
                                // that side gets nothing.
                                case "torch" -> {  // wall torch one above the walkway
                                    if (wall != null)
                                        light(ctx, plan, floor.m_7494_(),
                                            Blocks.f_50082_.m_49966_().m_61124_(
                                                WallTorchBlock.f_58119_, out.m_122424_()), 14);
                                }
                                case "hidden" -> { if (wall != null) light(ctx, plan, wall.m_7494_(), lightBlock, 15); }
                                default -> {  // hanging lanterns below the roof
                                    BlockPos p = top(plan, floor);
                                    if (p != null) light(ctx, plan, p, hanging, 15);
                                }
                            }
                        }
                    }
                }
            }
        }
        // mobSafe is on by default, and it also fills gaps when tunnel lights are off.
        if (ctx.p.b("mobSafe", true)) mobSafe(ctx, plan, hanging);
    }

    /** The highest bore cell straight above p, or null if p is not in the bore. */
    private static @Nullable BlockPos top(Plan plan, BlockPos p) {
        // The climb stops at the first cell above that is not in the bore.
        if (!plan.bore.contains(p.m_121878_())) return null;
        while (plan.bore.contains(p.m_7494_().m_121878_())) p = p.m_7494_();
        return p;
    }

    private static void light(ToolContext ctx, Plan plan, BlockPos p, BlockState state, int level) {
        // Every light is kept from clearing and recorded with its level for mobSafe().
        ctx.out.put(p, state, TerrainChange.Kind.LIGHT, TerrainChange.Zone.CORE);
        plan.keep.add(p.m_121878_());
        plan.lights.put(p.m_121878_(), level);
    }

    /**
     * Walkable bore cells where the estimated light from placed lights falls
     * below 2 get a light: hanging under the roof, or a lantern on the floor.
     */
    private static void mobSafe(ToolContext ctx, Plan plan, BlockState hanging) {
        // Collects bore cells that the planned states mark as standing cells, based on the cell
        // and the one below it.
        java.util.List<BlockPos> walk = new java.util.ArrayList<>();
        for (long key : plan.bore) {
            BlockPos p = BlockPos.m_122022_(key);
            var below = ctx.out.planned(p.m_7495_());
            if (!ctx.out.planned(p).m_60795_() || below.m_60795_() || !below.m_60819_().m_76178_()) continue;
            walk.add(p);
        }
        // Hash-set order varies between runs; the worklist must not.
        walk.sort(Comparator.comparingLong(BlockPos::m_121878_));
        for (BlockPos p : walk) {
            // Light estimate: the best of each light's level minus its Manhattan distance. A
            // lantern at 15 that is 14 away gives 1, which is below 2, so a light is added. New
            // lights join plan.lights at once and count for the remaining cells, so the sorted
            // order decides where fill-ins go.
            int best = 0;
            for (var e : plan.lights.entrySet()) {
                var q = BlockPos.m_122022_(e.getKey());
                int d = Math.abs(q.m_123341_() - p.m_123341_()) + Math.abs(q.m_123342_() - p.m_123342_())
                    + Math.abs(q.m_123343_() - p.m_123343_());
                best = Math.max(best, e.getValue() - d);
            }
            if (best < 2) {
                BlockPos at = top(plan, p);
                // A cell with bore above it gets a hanging lamp at the top. Otherwise a lamp is
                // set in the cell itself.
                if (at != null && !at.equals(p)) light(ctx, plan, at, hanging, 15);
                else light(ctx, plan, p, Blocks.f_50681_.m_49966_(), 15);
            }
        }
    }

    /**
     * Re-picks the canal's placed blocks from the per-slot surface styles,
     * where any are set.
     */
    private static void restyle(ToolContext ctx, Plan plan) {
        java.util.Map<String, SurfaceStyle> styles = new java.util.HashMap<>();
        for (String slot : List.of("bed", "wall", "coping", "towpath", "railing", "lamp",
                "tunnel_floor", "tunnel_wall", "tunnel_arch", "tunnel_trim", "tunnel_portal")) {
            // Slots with no parseable style are left out, and with no styles at all nothing is
            // restyled.
            var st = SurfaceStyle.parse(ctx.p.s("style_" + slot, ""));
            if (st != null) styles.put(slot, st);
        }
        if (styles.isEmpty() || plan.nearestChain == null) return;
        Heightfield hf = ctx.hf;
        BlockState wallM = ctx.p.mat("wall", Blocks.f_50222_.m_49966_()),
            copingM = ctx.p.mat("coping", Blocks.f_50470_.m_49966_()),
            towM = ctx.p.mat("towpath", Blocks.f_50387_.m_49966_()),
            bedM = ctx.p.mat("bed", Blocks.f_49994_.m_49966_()),
            woodM = ctx.p.mat("towpathRailing", Blocks.f_50479_.m_49966_()),
            lampM = ctx.p.mat("lamp", Blocks.f_50681_.m_49966_());
        int clearance = Math.max(2, ctx.p.i("clearance", 3));
        double reach = plan.hw + 2 + plan.tw;
        for (int k = 0; k < hf.sx * hf.sz; k++) {
            if (plan.nearestChain[k] < 0 || plan.dist[k] > reach) continue;
            Chain c = plan.chains.get(plan.nearestChain[k]);
            int i = plan.nearestIndex[k];
            int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
            // Pattern coordinates: distance along the chain in whole blocks, and the signed side
            // offset rounded.
            int u = (int) Math.floor(c.pts.get(i).s());
            int v = (int) Math.round(plan.side[k]);
            boolean tunnel = c.tunnel != null && c.tunnel[i];
            int deck = (int) Math.floor(c.deck[i] + 0.5);
            // Portal: within six samples of either end of the tunnel run.
            boolean portal = false;
            if (tunnel) {
                int from = i, to = i;
                while (from > 0 && c.tunnel[from - 1]) from--;
                while (to < c.tunnel.length - 1 && c.tunnel[to + 1]) to++;
                // A portal is a cell within six points, about three blocks, of either end of its
                // tunnel run.
                portal = i - from < 6 || to - i < 6;
            }
            // Covers from one below the bed up to three above the headroom, and never more than 64
            // blocks.
            int lo = c.level[i] - plan.depth - 1, hi = Math.min(lo + 64, deck + clearance + 3);
            for (int y = lo; y <= hi; y++) {
                BlockPos p = new BlockPos(x, y, z);
                var cur = ctx.out.planned(p);
                String slot = null;
                // Lining slots by height. At or below the deck: floor where the block is the
                // towpath or bed state, else wall. At deck + clearance − 1: trim. Below that:
                // wall. Above it: arch. Portal styling overrides all of these where set.
                if (tunnel && plan.lining.contains(p.m_121878_())) {
                    if (portal && styles.containsKey("tunnel_portal")) slot = "tunnel_portal";
                    else if (y <= deck) slot = cur == towM || cur == bedM ? "tunnel_floor" : "tunnel_wall";
                    else if (y == deck + clearance - 1) slot = "tunnel_trim";
                    else if (y < deck + clearance - 1) slot = "tunnel_wall";
                    else slot = "tunnel_arch";
                } else if (!tunnel) {
                    // Open-canal slots match the exact material states. Bed only counts in wet
                    // columns and coping only at deck height. Lamps match by block, so variants
                    // with a different f_61435_ value are still found.
                    if (cur == bedM && hf.water(x, z) != Integer.MIN_VALUE) slot = "bed";
                    else if (cur == copingM && y == deck) slot = "coping";
                    else if (cur == wallM) slot = "wall";
                    else if (cur == towM) slot = "towpath";
                    else if (cur == woodM) slot = "railing";
                    else if (cur.m_60734_() == lampM.m_60734_()) slot = "lamp";
                }
                var st = slot == null ? null : styles.get(slot);
                if (st == null) continue;
                // Walls and tunnel slots get the height above lo as their second coordinate; other
                // slots get the side offset. The edge flag is true within 0.75 of the channel edge
                // or in the outer 1.5 of reach.
                var pick = st.pick(u, slot.equals("wall") || slot.startsWith("tunnel") ? y - lo : v,
                    x, y, z, Math.abs(plan.dist[k] - plan.hw) < 0.75 || plan.dist[k] > reach - 1.5, hi - lo);
                // The f_61435_ value of the block being replaced is carried over when both states
                // have that property.
                if (cur.m_61138_(BlockStateProperties.f_61435_) && pick.m_61138_(BlockStateProperties.f_61435_))
                    pick = pick.m_61124_(BlockStateProperties.f_61435_, cur.m_61143_(BlockStateProperties.f_61435_));
                ctx.out.put(p, pick, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                // A restyled block stays kept if it was kept or lining before, so finish() still
                // leaves it alone.
                if (plan.keep.contains(p.m_121878_()) || plan.lining.contains(p.m_121878_()))
                    plan.keep.add(p.m_121878_());
            }
        }
    }

    /**
     * Stairs on wall corners with water on two perpendicular sides; coping on
     * towpath cells boxed in by two perpendicular walls.
     */
    private static void smoothEdges(ToolContext ctx, Plan plan) {
        Heightfield hf = ctx.hf;
        BlockState stairs = ctx.p.mat("copingStairs", Blocks.f_50635_.m_49966_());
        BlockState coping = ctx.p.mat("coping", Blocks.f_50470_.m_49966_());
        BlockState towpath = ctx.p.mat("towpath", Blocks.f_50387_.m_49966_());
        // With walls off there are no wall cells to smooth, so nothing is changed.
        if (!ctx.p.b("walls", true)) return;
        for (int k = 0; k < hf.sx * hf.sz; k++) {
            if (plan.nearestChain[k] < 0) continue;
            Chain c = plan.chains.get(plan.nearestChain[k]);
            int i = plan.nearestIndex[k];
            // Tunnel and chamber cells are left as built.
            if (c.tunnel != null && c.tunnel[i]) continue;
            if (c.chamber[i]) continue;
            int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
            int s = hf.surface(x, z);
            if (s == Integer.MIN_VALUE) continue;
            // Neighbour classes, only for the cardinal four.
            List<Direction> water = new ArrayList<>(), walls = new ArrayList<>();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                int nx = x + d.m_122429_(), nz = z + d.m_122431_();
                if (hf.water(nx, nz) != Integer.MIN_VALUE) water.add(d);
                else if (hf.fill(nx, nz) == Heightfield.Fill.WALL) walls.add(d);
            }
            BlockPos top = new BlockPos(x, s, z);
            // A coping-topped wall cell with water on two perpendicular sides, which is an inner
            // corner, gets a stair facing away from the first water side.
            if (hf.fill(x, z) == Heightfield.Fill.WALL && water.size() == 2
                    && water.get(0).m_122434_() != water.get(1).m_122434_()
                    && stairs.m_60734_() instanceof StairBlock
                    && ctx.out.planned(top).m_60734_() == coping.m_60734_()) {
                ctx.out.put(top, stairs.m_61124_(StairBlock.f_56841_,
                    water.get(0).m_122424_()).m_61124_(StairBlock.f_56842_, Half.BOTTOM),
                    TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
            } else if (hf.topOverride(x, z) == towpath && walls.size() == 2
                    && walls.get(0).m_122434_() != walls.get(1).m_122434_()
                    && hf.water(x, z) == Integer.MIN_VALUE) {
                ctx.out.put(top, coping, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
            }
        }
    }

    /** Parapets on the walls, railings above drops, bridges over crossing paths. */
    private static void aboveWater(ToolContext ctx, Plan plan) {
        Heightfield hf = ctx.hf;
        double hw = plan.hw;
        int tw = plan.tw;
        String railings = ctx.p.s("railings", "none");
        BlockState railing = ctx.p.mat("towpathRailing", Blocks.f_50479_.m_49966_());
        // Parapets only with copingStyle "parapet"; otherwise parapet stays null and none are
        // placed.
        BlockState parapet = ctx.p.s("copingStyle", "flush").equals("parapet")
            ? ctx.p.mat("parapet", Blocks.f_50609_.m_49966_()) : null;
        for (int k = 0; k < hf.sx * hf.sz; k++) {
            if (plan.nearestChain[k] < 0) continue;
            Chain c = plan.chains.get(plan.nearestChain[k]);
            int i = plan.nearestIndex[k];
            if (c.tunnel != null && c.tunnel[i]) continue;
            int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
            double d = plan.dist[k];
            int s = hf.surface(x, z);
            BlockPos above = new BlockPos(x, s + 1, z);
            // A parapet goes only on wall cells in the first ring past the channel, and only where
            // the block above is planned as air.
            if (parapet != null && d > hw && d <= hw + 1 && hf.fill(x, z) == Heightfield.Fill.WALL
                    && ctx.out.planned(above).m_60795_()) {
                ctx.out.put(above, parapet, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                plan.keep.add(above.m_121878_());
            }
            // Railings only stand on the outermost towpath ring, hw + tw < d ≤ hw + 1 + tw, and
            // only on dry cells with air above. With hw 2.5 and tw 2 that ring is 4.5 to 5.5.
            if (railings.equals("none") || d <= hw + tw || d > hw + 1 + tw
                    || hf.water(x, z) != Integer.MIN_VALUE
                    || !ctx.out.planned(above).m_60795_()) continue;
            // A drop is any neighbouring surface two or more blocks lower.
            boolean drop = false;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                int ns = hf.surface(x + dir.m_122429_(), z + dir.m_122431_());
                drop |= ns != Integer.MIN_VALUE && ns <= s - 2;
            }
            if (railings.equals("always") || drop) {
                ctx.out.put(above, railing, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                plan.keep.add(above.m_121878_());
            }
        }
        if (ctx.p.b("bridges", true)) {
            BlockState deckState = ctx.p.mat("bridgeDeck", Blocks.f_50741_.m_49966_());
            BlockState stairState = ctx.p.mat("bridgeStairs", Blocks.f_50269_.m_49966_());
            BlockState rail = ctx.p.mat("towpathRailing", Blocks.f_50479_.m_49966_());
            for (var cr : ctx.results.crossings) {
                Direction across = Direction.m_122366_(cr.dirZ(), 0, -cr.dirX());
                Direction along = across.m_122427_();
                // A crossing's y is the deck plus one, so towY is the deck and the bridge deck
                // sits two above it.
                int towY = cr.pos().m_123342_() - 1;
                int deckY = towY + 2;
                // With hw 2.5, inner is 4. The deck is flat for |t| ≤ 4, then a stair at deck
                // height at 5 and one lower at 6. The bridge is five cells wide across w.
                int inner = (int) Math.ceil(hw) + 1;
                for (int t = -(inner + 2); t <= inner + 2; t++) {
                    int at = Math.abs(t);
                    // The stair facing flips between the two ends of the bridge.
                    Direction up = t < 0 ? across : across.m_122424_();
                    for (int w = -2; w <= 2; w++) {
                        int x = cr.pos().m_123341_() + across.m_122429_() * t + along.m_122429_() * w;
                        int z = cr.pos().m_123343_() + across.m_122431_() * t + along.m_122431_() * w;
                        int y;
                        BlockState st;
                        if (at <= inner) { y = deckY; st = deckState; }
                        else if (at == inner + 1) {
                            y = deckY;
                            st = stairState.m_60734_() instanceof StairBlock
                                ? stairState.m_61124_(StairBlock.f_56841_, up) : deckState;
                        } else {
                            y = deckY - 1;
                            st = stairState.m_60734_() instanceof StairBlock
                                ? stairState.m_61124_(StairBlock.f_56841_, up) : deckState;
                        }
                        ctx.out.put(x, y, z, st, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                        plan.keep.add(BlockPos.m_121882_(x, y, z));
                        // Railing on the deck's edges; the ramp edges get deck blocks.
                        if (Math.abs(w) == 2 && at <= inner) {
                            ctx.out.put(x, y + 1, z, rail, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                            plan.keep.add(BlockPos.m_121882_(x, y + 1, z));
                        } else if (Math.abs(w) == 2) {
                            ctx.out.put(x, y, z, deckState, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears blocks above the new surface, or inside tunnel bores, that would block the canal.
     * Blocks it may not remove are reported as obstructions, in order along the chain.
     */
    @Override
    public void finish(ToolContext ctx) {
        if (!(ctx.state instanceof Plan plan) || plan.nearestChain == null) return;
        Heightfield hf = ctx.hf;
        int clearance = ctx.p.i("clearance", 3);
        boolean clearOld = ctx.p.b("clearOld", true),
            clearForeign = ctx.p.b("clearForeign", false);
        Set<Block> oldCanal = oldCanalBlocks(ctx);
        BlockState air = Blocks.f_50016_.m_49966_(), water = Blocks.f_49990_.m_49966_();
        // This leaves out the one-block ring that shape() raises to the deck on sides without a
        // towpath.
        double reach = plan.hw + 1 + plan.tw;
        // List entry: {station, packed position, architect-made}.
        List<long[]> blocked = new ArrayList<>();

        for (int k = 0; k < hf.sx * hf.sz; k++) {
            if (plan.nearestChain[k] < 0 || plan.dist[k] > reach) continue;
            Chain c = plan.chains.get(plan.nearestChain[k]);
            int i = plan.nearestIndex[k];
            int x = hf.minX + k % hf.sx, z = hf.minZ + k / hf.sx;
            boolean tunnel = c.tunnel != null && c.tunnel[i];
            int w = hf.water(x, z), deck = (int) Math.floor(c.deck[i] + 0.5), surface = hf.surface(x, z);
            boolean channel = plan.dist[k] <= plan.hw;
            int level = c.level[i];
            // Range to clear: the bore in tunnels, else from the ground up to
            // the clearance above the deck.
            int from, to;
            if (tunnel) {
                // In tunnels everything from above the bed up to two above the headroom is
                // checked, but only cells in the bore are cleared.
                from = level - plan.depth + 1;
                to = deck + Math.max(2, clearance) + 2;
            } else {
                // Off tunnels, clearing starts above the ground. In the channel that is the
                // surface, or the bed if unknown. Off the channel it is the water surface if wet,
                // else the surface. Columns of unknown ground are skipped, and the range is capped
                // at 40 blocks.
                int ground = channel
                    ? (surface == Integer.MIN_VALUE ? level - plan.depth : surface)
                    : w != Integer.MIN_VALUE ? w : surface;
                if (ground == Integer.MIN_VALUE) continue;
                from = ground + 1;
                to = Math.min(from + 40, deck + clearance);
            }
            for (int y = from; y <= to; y++) {
                BlockPos p = new BlockPos(x, y, z);
                long key = p.m_121878_();
                // Kept blocks are never cleared, and in tunnels neither is anything outside the
                // bore.
                if (plan.keep.contains(key) || (tunnel && !plan.bore.contains(key))) continue;
                var st = ctx.out.planned(p);
                // Air, water and the bubble block the elevator shafts use are left in place.
                if (st.m_60795_() || st.m_60713_(Blocks.f_49990_) || st.m_60713_(Blocks.f_50628_)) continue;
                // Channel cells at or below the level become water; everything else becomes air.
                BlockState fill = channel && y <= level ? water : air;
                // ours means this run has planned a state here that differs from the world.
                boolean ours = ctx.out.has(p) && !st.equals(ctx.sampler.state(p));
                boolean natural = TerrainSampler.isNatural(st) || TerrainSampler.isLoose(st)
                    || st.m_204336_(BlockTags.f_13035_)
                    || (st.m_204336_(BlockTags.f_13106_) && !hf.column(x, z).structure());
                // Natural blocks are always cleared. This run's own blocks are cleared only in wet
                // or channel columns.
                if (natural || (ours && (w != Integer.MIN_VALUE || channel)))
                    ctx.out.put(p, fill, fill.m_60795_() ? TerrainChange.Kind.REMOVE : TerrainChange.Kind.WATER, TerrainChange.Zone.CORE);
                else if (!ours) {
                    // Not placed by this run: clear it if allowed, else report
                    // it as an obstruction.
                    boolean architect = ArchitectBlocks.contains(ctx.sampler.level(), p)
                        || oldCanal.contains(st.m_60734_());
                    // Otherwise a block is cleared if clearing is allowed for it. If not, it
                    // counts as an obstruction when it lies in the channel or below the headroom.
                    if ((architect && clearOld) || clearForeign)
                        ctx.out.put(p, fill, fill.m_60795_() ? TerrainChange.Kind.REMOVE : TerrainChange.Kind.WATER, TerrainChange.Zone.CORE);
                    else if (channel || y <= deck + clearance)
                        blocked.add(new long[]{(long) Math.floor(c.pts.get(i).s()), key,
                            architect ? 1 : 0});
                }
            }
        }
        // List.sort is stable, so obstructions run from the chain start and keep scan order within
        // one distance.
        blocked.sort((a, b) -> Long.compare(a[0], b[0]));
        for (long[] b : blocked) ctx.results.obstructions.add(BlockPos.m_122022_(b[1]));
        // One foreign block is enough for the foreign warning, since clearOld cannot remove it.
        if (!blocked.isEmpty())
            ctx.results.warn(blocked.stream().anyMatch(b -> b[2] == 0) ? "canal_blocked_foreign" : "canal_blocked_old");
    }

    /** Blocks this canal may itself have placed earlier — what clearOld is allowed to take down. */
    private static Set<Block> oldCanalBlocks(ToolContext ctx) {
        // A fixed set of blocks plus whatever blocks are set for the gate, post, railing and lamp
        // slots, so clearOld also matches custom materials. Unset slots are skipped.
        Set<Block> set = new java.util.HashSet<>();
        for (Block b : new Block[]{
            Blocks.f_50741_, Blocks.f_50483_, Blocks.f_50004_,
            Blocks.f_50745_, Blocks.f_50009_,
            Blocks.f_50681_, Blocks.f_50058_, Blocks.f_50095_, Blocks.f_50183_,
            Blocks.f_220865_, Blocks.f_220852_,
            Blocks.f_220835_, Blocks.f_50479_
        }) set.add(b);
        for (String slot : List.of("gate", "gatePost", "railing", "post", "lamp", "towpathRailing")) {
            var m = ctx.p.mat(slot);
            if (m != null && !m.m_60795_()) set.add(m.m_60734_());
        }
        return set;
    }

    /** Deck height at the nearest chain point, or the surface off the canal. */
    private static int deckAt(Plan plan, Heightfield hf, int x, int z) {
        int k = (z - hf.minZ) * hf.sx + (x - hf.minX);
        // Cells outside the index range or not near any chain fall back to the surface.
        if (k < 0 || k >= plan.nearestChain.length || plan.nearestChain[k] < 0) return hf.surface(x, z);
        return (int) Math.floor(plan.chains.get(plan.nearestChain[k]).deck[plan.nearestIndex[k]] + 0.5);
    }

    /**
     * Bubble-column elevators: a 2x2 shaft of rising bubbles on soul sand in
     * the lower water beside each level step, walled with glass above the
     * lower water and entered through a gate.
     */
    private static void elevators(ToolContext ctx, Plan plan, Map<Long, Integer> boundary,
            Map<Long, Long> lowerOf) {
        Heightfield hf = ctx.hf;
        BlockState glass = ctx.p.mat("elevatorGlass", Blocks.f_50058_.m_49966_());
        Set<Long> seen = new HashSet<>();
        // Step cells are grouped by a breadth-first search over their own cells, so each connected
        // group gets at most one shaft.
        for (long start : boundary.keySet()) {
            if (seen.contains(start)) continue;
            // Group the step cells, diagonal neighbours included.
            List<Long> group = new ArrayList<>();
            ArrayDeque<Long> queue = new ArrayDeque<>(List.of(start));
            seen.add(start);
            while (!queue.isEmpty()) {
                long k = queue.poll();
                group.add(k);
                for (Direction d : Direction.values()) {
                    if (d.m_122434_().m_122478_()) continue;
                    long n = BlockPos.m_121882_(BlockPos.m_121983_(k) + d.m_122429_(), 0, BlockPos.m_122015_(k) + d.m_122431_());
                    if (boundary.containsKey(n) && seen.add(n)) queue.add(n);
                }
                for (int dx = -1; dx <= 1; dx += 2)
                    for (int dz = -1; dz <= 1; dz += 2) {
                        long n = BlockPos.m_121882_(BlockPos.m_121983_(k) + dx, 0, BlockPos.m_122015_(k) + dz);
                        if (boundary.containsKey(n) && seen.add(n)) queue.add(n);
                    }
            }
            // The shaft goes beside the lower-side cell farthest out on the left.
            long best = Long.MIN_VALUE;
            double bestSide = -1;
            for (long k : group) {
                long low = lowerOf.get(k);
                int lx = BlockPos.m_121983_(low), lz = BlockPos.m_122015_(low);
                int idx = (lz - hf.minZ) * hf.sx + (lx - hf.minX);
                if (idx < 0 || idx >= plan.dist.length || plan.nearestChain[idx] < 0) continue;
                double side = plan.side[idx] > 0 ? plan.dist[idx] : -1;
                if (side > bestSide) { bestSide = side; best = low; }
            }
            if (best == Long.MIN_VALUE) continue;
            int ex = BlockPos.m_121983_(best), ez = BlockPos.m_122015_(best);
            // The shaft rises from the chosen cell's water up to the highest water in the group.
            int lower = hf.water(ex, ez);
            // Top of the shaft: the highest water of the group.
            int upper = Integer.MIN_VALUE;
            for (long k : group) upper = Math.max(upper, hf.water(BlockPos.m_121983_(k), BlockPos.m_122015_(k)));
            if (upper <= lower) continue;
            List<long[]> shaft = null;
            // Tries the four 2×2 squares that contain the chosen cell. The first whose cells all
            // stand at the lower water, and none of which is a step cell, becomes the shaft.
            for (int ox = -1; ox <= 0 && shaft == null; ox++)
                for (int oz = -1; oz <= 0 && shaft == null; oz++) {
                    List<long[]> sq = new ArrayList<>();
                    boolean ok = true;
                    for (int dx = 0; dx <= 1 && ok; dx++)
                        for (int dz = 0; dz <= 1 && ok; dz++) {
                            int x = ex + ox + dx, z = ez + oz + dz;
                            ok &= hf.water(x, z) == lower
                                && !boundary.containsKey(BlockPos.m_121882_(x, 0, z));
                            sq.add(new long[]{x, z});
                        }
                    if (ok) shaft = sq;
                }
            if (shaft == null) continue;
            Set<Long> inShaft = new HashSet<>();
            for (long[] c : shaft) inShaft.add(BlockPos.m_121882_((int) c[0], 0, (int) c[1]));
            BlockState bubbles = Blocks.f_50628_.m_49966_()
                .m_61124_(BubbleColumnBlock.f_50956_, false);
            int bed = Integer.MAX_VALUE;
            for (long[] c : shaft) {
                int x = (int) c[0], z = (int) c[1];
                int b0 = hf.surface(x, z);
                bed = Math.min(bed, b0);
                // Each shaft column gets a base block at its surface and bubbles up to the upper
                // level.
                ctx.out.put(x, b0, z, Blocks.f_50135_.m_49966_(), TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                for (int y = b0 + 1; y <= upper; y++)
                    ctx.out.put(x, y, z, bubbles, TerrainChange.Kind.WATER, TerrainChange.Zone.CORE);
                // Around the shaft, except toward the upper water: a gate at the
                // lower water as entrance, glass above.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = x + d.m_122429_(), nz = z + d.m_122431_();
                    if (inShaft.contains(BlockPos.m_121882_(nx, 0, nz))) continue;
                    if (hf.water(nx, nz) == upper) continue;
                    BlockPos entrance = new BlockPos(nx, lower + 1, nz);
                    if (hf.water(nx, nz) == lower && ctx.out.planned(entrance).m_60795_()) {
                        ctx.out.put(entrance, Blocks.f_50095_.m_49966_(), TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                        plan.keep.add(entrance.m_121878_());
                    }
                    for (int y = lower + 2; y <= upper; y++) {
                        BlockPos p = new BlockPos(nx, y, nz);
                        var cur = ctx.out.planned(p);
                        if (!cur.m_60795_() && cur.m_60819_().m_76178_()) continue;
                        ctx.out.put(p, glass, TerrainChange.Kind.STRUCTURE, TerrainChange.Zone.CORE);
                        plan.keep.add(p.m_121878_());
                    }
                }
            }
            // The elevator is reported at the first cell of the square, at its surface.
            ex = (int) shaft.get(0)[0]; ez = (int) shaft.get(0)[1];
            bed = hf.surface(ex, ez);
            ctx.results.elevators.add(new BlockPos(ex, bed, ez));
        }
    }

    // --- Foreign paths crossing the line ------------------------------------
    // Records where another path crosses the canal line at an angle, at most
    // one per eight blocks per path; aboveWater() builds the bridges.

    static void crossings(ToolContext ctx, List<double[]> line) {
        // The path index k is stored with each crossing, so bridges can be traced to their path.
        List<PathNetwork> others = ctx.in.crossing();
        for (int k = 0; k < others.size(); k++) {
            PathNetwork other = others.get(k);
            List<double[]> found = new ArrayList<>();
            for (PathNetwork.Edge e : other.edges)
                for (var s : other.sample(e, 0.5)) {
                    for (double[] p : line) {
                        // A crossing needs a line point within 0.75 of the path sample on both
                        // axes. The tangents must not be near parallel: |dot| below 0.9 means more
                        // than about 26 degrees apart.
                        if (Math.abs(p[0] - s.x()) >= 0.75 || Math.abs(p[1] - s.z()) >= 0.75) continue;
                        if (Math.abs(p[2] * s.tx() + p[3] * s.tz()) >= 0.9) continue;
                        boolean near = false;
                        // found is reset for each crossing path, so two paths can each get a
                        // bridge at the same place on the canal.
                        for (double[] f : found) near |= Math.hypot(f[0] - p[0], f[1] - p[1]) < 8;
                        if (near) continue;
                        found.add(p);
                        // The crossing is recorded at the deck plus one with the canal's tangent
                        // and footprint width. aboveWater() builds the bridge from the position
                        // and tangent.
                        ctx.results.crossings.add(new TerraformResult.Crossing(
                            new BlockPos((int) Math.floor(p[0]), (int) p[4], (int) Math.floor(p[1])),
                            p[2], p[3], (int) Math.ceil(p[5]), k));
                    }
                }
        }
    }

}
