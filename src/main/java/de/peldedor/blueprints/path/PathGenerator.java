/*
 * Converts a path network into a list of block placements in build order. It works in four stages
 * that pass objects along by reference. A Layout samples each edge into a Curve, gives every
 * nearby column to its nearest curve sample, and grows bands outward from the walk. A Survey
 * records ground and fluid heights per sample, can resume, and respects a budget. A Profile turns
 * those heights into half-block walkway levels with bridge, tunnel and mouth data, reading
 * whatever the Survey holds and passing unsurveyed samples as NaN. An Emitter writes into an Out
 * that keeps one entry per block by kind priority.
 */
package de.peldedor.blueprints.path;

import de.peldedor.blueprints.grammar.path.PathRuleSets;
import de.peldedor.blueprints.shape.Materials;
import de.peldedor.blueprints.terraform.corridor.Corridor;
import de.peldedor.blueprints.terraform.corridor.CorridorProfile;
import de.peldedor.blueprints.terraform.corridor.GroundScan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Turns a {@link PathNetwork} into placed blocks: a horizontal layout of cells around the sampled curves, a
 * terrain survey, a height profile with bridges and tunnels, and the emitted walkway, furnishing and
 * terrain changes. Per block position only the highest-priority placement is kept.
 */
public final class PathGenerator {

    /** Centreline sampling step in blocks. */
    public static final double STEP = 0.25;

    /** Height of the tunnel passage above its walkway. */
    static final int TUNNEL_HEADROOM = 3;

    /** Distance from a tunnel mouth within which the ground above is banked into a portal. */
    static final double PORTAL_LENGTH = 6.0;

    /**
     * Static helpers only; never instantiated.
     */
    private PathGenerator() {}

    /** Stamps a network; fences are handed to {@link FenceGenerator}. */
    public static List<PathBlock> generate(PathNetwork network, LevelReader level) {
        // Fence networks leave this pipeline entirely; every other kind resolves its rules from
        // PathRuleSets and goes through the shared overload.
        if (network.kind == PathNetwork.Kind.FENCE) return FenceGenerator.generate(network, level);
        return generate(network, PathRuleSets.rulesFor(network), level);
    }

    /** Stamps a network against resolved rules — the shared pipeline, rule-driven. */
    public static List<PathBlock> generate(PathNetwork network, PathRules rules, LevelReader level) {
        // Runs the whole pipeline in one pass. The survey gets an unlimited budget, so every
        // column in an available chunk is scanned before the profile is built, and the emitter may
        // write into any chunk the level has.
        Layout layout = new Layout(network, rules);
        Terrain terrain = Terrain.of(level);
        Survey survey = new Survey(layout);
        survey.run(terrain, Integer.MAX_VALUE);
        Profile profile = new Profile(layout, survey);
        return emit(layout, profile, terrain, terrain.chunkAvailable());
    }

    /** Horizontal length in blocks (builder panel preview). */
    public static double length(PathNetwork network) {
        return network.length();
    }

    /** Terrain access: chunk availability plus world reads. */
    public record Terrain(LevelReader level, LongPredicate chunkAvailable) {

        /** A chunk counts as available when the level has it. */
        public static Terrain of(LevelReader level) {
            // Wraps the level's own chunk check as a predicate over packed chunk keys, the same
            // key form available() builds from x >> 4 and z >> 4.
            return new Terrain(level, chunk -> level.m_7232_(ChunkPos.m_45592_(chunk), ChunkPos.m_45602_(chunk)));
        }

        /** Whether the chunk holding the column is available. */
        public boolean available(int x, int z) {
            // The arithmetic shift floors negative coordinates, so block x = -1 lands in chunk -1,
            // not 0.
            return chunkAvailable.test(ChunkPos.m_45589_(x >> 4, z >> 4));
        }
    }

    /**
     * Packs a column into one long: x in the high 32 bits, z's raw bits in the low 32. Masking z
     * keeps a negative z from sign-extending over x. For x = 1, z = -1 the key is
     * 0x00000001FFFFFFFF, and keyX and keyZ recover 1 and -1.
     */
    static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    static int keyX(long key) {
        // The arithmetic shift brings back x with its sign.
        return (int) (key >> 32);
    }

    static int keyZ(long key) {
        // Narrowing keeps only the low 32 bits, which are z's bits as packed.
        return (int) key;
    }

    /** One sampled edge centreline with its tangents and arc positions. */
    static final class Curve {
        /**
         * Position in Layout.curves; cells, survey arrays and profile arrays all index by it.
         */
        final int index;
        final PathNetwork.Edge edge;
        /**
         * Sample positions, shifted by the layout offset so they line up with node centres that
         * carry the same shift.
         */
        final double[] x;
        final double[] z;
        /**
         * Tangent components per sample as the network supplied them; the emitter builds the side
         * normal as (tz, -tx).
         */
        final double[] tx;
        final double[] tz;
        /**
         * Arc position of each sample; the last entry becomes the curve length.
         */
        final double[] s;
        final int n;
        final double length;

        Curve(int index, PathNetwork.Edge edge, List<PathNetwork.Sample> samples, double offset) {
            this.index = index;
            this.edge = edge;
            this.n = samples.size();
            this.x = new double[n];
            this.z = new double[n];
            this.tx = new double[n];
            this.tz = new double[n];
            this.s = new double[n];
            for (int i = 0; i < n; i++) {
                PathNetwork.Sample p = samples.get(i);
                // The offset moves both axes alike, shifting the centreline diagonally by half a
                // block for even walk widths.
                x[i] = p.x() + offset;
                z[i] = p.z() + offset;
                tx[i] = p.tx();
                tz[i] = p.tz();
                s[i] = p.s();
            }
            this.length = s[n - 1];
        }

        /** Sample nearest arc position s. */
        int sampleAt(double s) {
            // Maps arc length to the nearest index by proportion and clamps it to the array. With
            // length 10 and 41 samples, s = 2.6 gives 2.6 / 10 * 40 = 10.4, which rounds to sample
            // 10. The 1e-9 floor keeps a zero length from dividing by zero.
            return Math.max(0, Math.min(n - 1, (int) Math.round(s / Math.max(1e-9, length) * (n - 1))));
        }
    }

    /** Horizontal cell owned by the nearest curve; band >= 0 once assigned. */
    static final class Cell {
        final int x;
        final int z;
        /**
         * Distance from the cell centre to the owning segment; starts at the maximum so any first
         * measurement wins.
         */
        double dist = Double.MAX_VALUE;
        /**
         * Owning curve index, -1 while unowned; Layout.sorted keeps only owned cells.
         */
        int curve = -1;
        /**
         * Nearest sample of the owning curve, used to read heights and flags from Profile.
         */
        int sample;
        /**
         * Plaza node id, or -1 off plazas. Profile gives node cells the flat node height and no
         * bridge or tunnel.
         */
        int node = -1;
        /**
         * Ring number: 0 is the walk, 1 to nb are the rule bands, and nb + 1 onward are the blend
         * rings; -1 until reached.
         */
        int band = -1;

        Cell(int x, int z) {
            this.x = x;
            this.z = z;
        }

        long key() {
            return PathGenerator.key(x, z);
        }
    }

    /** Plaza or signpost anchor: centre, plaza radius, arriving curve ends. */
    static final class NodeInfo {
        final PathNetwork.Node node;
        /**
         * Node centre: half a block inside the node's block, plus the same layout offset the
         * curves carry.
         */
        final double cx;
        final double cz;
        /**
         * Edge count at the node in the network; 3 or more marks a junction for plazas and
         * signposts.
         */
        final int degree;
        int plaza; // plaza radius (0 = no plaza)
        final List<int[]> ends = new ArrayList<>(); // {curve, 1 if the curve starts here, else 0}

        NodeInfo(PathNetwork.Node node, double offset, int degree) {
            this.node = node;
            this.cx = node.pos().m_123341_() + 0.5 + offset;
            this.cz = node.pos().m_123343_() + 0.5 + offset;
            this.degree = degree;
        }
    }

    /**
     * Horizontal layout: sampled curves, a field of owned cells with bands (0 walk, 1..nb bands, beyond that
     * blend rings), plaza discs, and chunk planning.
     */
    public static final class Layout {

        final PathNetwork network;
        final PathRules rules;
        /**
         * Cells whose centre lies within this distance of a curve seed the walk.
         */
        final double half;
        final double offset;          // sub-block walkway axis shift (even walk widths)
        final List<PathRules.Band> bands; // cross-section outward: the rule bands, or one default band
        final int nb;                 // bands.size()
        final int bandsWidth;         // total band width outward
        final List<Curve> curves = new ArrayList<>();
        final Map<Integer, NodeInfo> nodes = new LinkedHashMap<>();
        final Map<Long, Cell> cells = new HashMap<>();
        final List<Cell> sorted = new ArrayList<>();

        public Layout(PathNetwork network, PathRules rules) {
            // Keeps the smoothed network, so curves, nodes and sampling below all come from it.
            this.network = network.withSmoothing(rules.curveSmoothing);
            this.rules = rules;
            this.half = rules.walkWidth / 2.0;
            // Even widths shift the axis half a block onto a block edge so the walk covers exactly
            // walkWidth cells. Width 4, half 2: shifted, cell centres sit 0.5 and 1.5 from the
            // axis on each side, giving four cells. Unshifted, they sit 0, 1 and 2 away, and 2
            // fails the half - 1e-6 test, giving three. Width 3 unshifted gives centres 0 and 1
            // away: three cells.
            this.offset = rules.walkWidth % 2 == 0 ? 0.5 : 0.0;
            List<PathRules.Band> b = new ArrayList<>(rules.bands);
            // With no rule bands, one default band still gives the walk an outer ring, so nb is at
            // least 1.
            if (b.isEmpty()) b.add(new PathRules.Band(null, null, 0, 1, 0, 0)); // default shoulder
            this.bands = b;
            this.nb = b.size();
            int w = 0;
            // Sets how far anchors, pillars, lamp rays and chunk margins reach beyond the walk
            // edge.
            for (PathRules.Band band : b) w += band.width();
            this.bandsWidth = w;
            build();
        }

        public PathNetwork network() {
            return network;
        }

        public PathRules rules() {
            return rules;
        }

        Cell cell(int x, int z) {
            // Creates the cell on first touch, unlike get(), which returns null for columns the
            // layout never reached.
            return cells.computeIfAbsent(key(x, z), k -> new Cell(x, z));
        }

        /**
         * Read-only lookup; null means the column lies outside everything the layout touched.
         */
        @Nullable
        Cell get(int x, int z) {
            return cells.get(key(x, z));
        }

        /** Walk and band cells count as the path. */
        boolean isPath(int x, int z) {
            // Blend rings beyond nb and unreached cells do not count as path, so fixtures may
            // stand on blend rings but not on the walk or bands.
            Cell c = get(x, z);
            return c != null && c.band >= 0 && c.band <= nb;
        }

        private void build() {
            // Every node gets an entry even when none of its edges survive sampling, so surveys
            // and plazas can look it up by id.
            for (PathNetwork.Node node : network.nodes) {
                nodes.put(node.id(), new NodeInfo(node, offset, network.degree(node.id())));
            }
            for (PathNetwork.Edge edge : network.edges) {
                List<PathNetwork.Sample> samples = network.sample(edge, STEP);
                // Edges that sample to fewer than two points or under 0.01 blocks of arc are
                // dropped, so every Curve has at least one segment and a nonzero length.
                if (samples.size() < 2 || samples.get(samples.size() - 1).s() < 0.01) continue;
                Curve curve = new Curve(curves.size(), edge, samples, offset);
                curves.add(curve);
                NodeInfo a = nodes.get(edge.from());
                NodeInfo b = nodes.get(edge.to());
                // Records which end touches the node: 1 when the curve starts there, 0 when it
                // ends there. Plazas and signposts use this to pick sample 0 or n - 1.
                if (a != null) a.ends.add(new int[] {curve.index, 1});
                if (b != null) b.ends.add(new int[] {curve.index, 0});
            }
            // Distances are measured a block and a half past the walk half-width. Beyond the walk
            // this serves only closeDiagonals, which compares neighbour distances, and plaza cells
            // that keep an existing owner; band growth later overwrites ownership.
            double reach = half + 1.5;
            // Nearest-curve ownership: exact ties resolve by curve index via strict improvement.
            for (Curve c : curves) {
                for (int i = 0; i + 1 < c.n; i++) {
                    double ax = c.x[i];
                    double az = c.z[i];
                    double bx = c.x[i + 1];
                    double bz = c.z[i + 1];
                    // The segment's bounding box widened by reach and floored to cell coordinates;
                    // only cells inside it can be within reach.
                    int x0 = (int) Math.floor(Math.min(ax, bx) - reach);
                    int x1 = (int) Math.floor(Math.max(ax, bx) + reach);
                    int z0 = (int) Math.floor(Math.min(az, bz) - reach);
                    int z1 = (int) Math.floor(Math.max(az, bz) + reach);
                    double dx = bx - ax;
                    double dz = bz - az;
                    double len2 = dx * dx + dz * dz;
                    for (int x = x0; x <= x1; x++) {
                        for (int z = z0; z <= z1; z++) {
                            double px = x + 0.5;
                            double pz = z + 0.5;
                            // Projects the cell centre onto the segment and clamps it to the ends.
                            // A segment under 1e-6 blocks long (squared length under 1e-12) is
                            // treated as its start point.
                            double t = len2 < 1e-12 ? 0 : Math.max(0, Math.min(1, ((px - ax) * dx + (pz - az) * dz) / len2));
                            double d = Math.hypot(px - (ax + t * dx), pz - (az + t * dz));
                            if (d > reach) continue;
                            Cell cell = cell(x, z);
                            // Requires an improvement beyond 1e-9, so on an exact tie the earlier
                            // curve, and within a curve the earlier segment, keeps the cell.
                            if (d < cell.dist - 1e-9) {
                                cell.dist = d;
                                cell.curve = c.index;
                                // Takes the nearer end of the segment: t = 0.3 picks sample i, and
                                // t = 0.7 picks i + 1.
                                cell.sample = t < 0.5 ? i : i + 1;
                            }
                        }
                    }
                }
            }
            // Walkfield seed: cells within the walk half-width of their curve.
            for (Cell cell : cells.values()) {
                // The 1e-6 margin keeps a centre lying exactly half a width away out of the walk,
                // as in the width-4 case above.
                if (cell.dist <= half - 1e-6) cell.band = 0;
            }
            // Plazas: degree >= 3 nodes get a filled disc of radius max(plazaRadius, ceil(half-width) + 1).
            for (NodeInfo info : nodes.values()) {
                // Plazas need plazas enabled, a junction of three or more edges and at least one
                // arriving curve, because plaza cells may take their owner from the first arriving
                // end.
                if (!rules.plazas || info.degree < 3 || info.ends.isEmpty()) continue;
                // The radius is at least one block past the rounded-up half-width. Walk width 3
                // (half 1.5) with plazaRadius 2 gives max(2, 2 + 1) = 3.
                int r = Math.max(rules.plazaRadius, (int) Math.ceil(half) + 1);
                info.plaza = r;
                // Scans a square one block beyond the radius and keeps centres within r. Every
                // such cell joins the plaza as walk, whatever it held before.
                for (int x = (int) Math.floor(info.cx - r - 1); x <= Math.floor(info.cx + r + 1); x++) {
                    for (int z = (int) Math.floor(info.cz - r - 1); z <= Math.floor(info.cz + r + 1); z++) {
                        if (Math.hypot(x + 0.5 - info.cx, z + 0.5 - info.cz) > r + 1e-9) continue;
                        Cell cell = cell(x, z);
                        cell.band = 0;
                        cell.node = info.node.id();
                        // An unowned plaza cell takes the first arriving curve at its node end, so
                        // Profile lookups never see curve -1. Owned cells keep their curve but are
                        // still flattened through the node id.
                        if (cell.curve < 0) {
                            int[] end = info.ends.get(0);
                            cell.curve = end[0];
                            cell.sample = end[1] == 1 ? 0 : curves.get(end[0]).n - 1;
                        }
                    }
                }
            }
            // Runs after plazas so the disc's walk cells take part in the diagonal check before
            // growth starts.
            closeDiagonals();
            // Grow from the walkfield, level by level, through every band and the gutter — one BFS, bands
            // carrying their own widths, ownership propagating unchanged. Ring order is sorted so
            // tie-breaks are deterministic.
            List<Cell> frontier = new ArrayList<>();
            // Growth starts from every walk and plaza cell at once, so band numbers are
            // 4-neighbour distances from the walk as a whole.
            for (Cell cell : cells.values()) if (cell.band == 0) frontier.add(cell);
            frontier.sort(Comparator.comparingLong(Cell::key));
            // Counts the rings: nb rule bands, one gutter ring at nb + 1 used by flower borders,
            // and blend - 1 more, so blend rings nb + 1 to nb + blend exist. Bands of widths 1 and
            // 2 with blend 3 give outer = 2 + 1 + 2 = 5.
            int outer = nb + 1 + Math.max(0, rules.blend - 1); // extra one-wide rings for blending
            for (int band = 1; band <= outer; band++) {
                // A band of width w takes w one-cell growth steps, all labelled with the same band
                // number; rings past nb are one cell wide.
                int width = band <= nb ? bands.get(band - 1).width() : 1;
                for (int k = 0; k < width; k++) {
                    List<Cell> grown = new ArrayList<>();
                    for (Cell from : frontier) {
                        for (Direction d : Direction.Plane.HORIZONTAL) {
                            Cell next = cell(from.x + d.m_122429_(), from.z + d.m_122431_());
                            // First reach wins. Because the frontier is sorted by key, the winner
                            // is the same on every run regardless of HashMap order.
                            if (next.band >= 0) continue;
                            next.band = band;
                            // Owner, sample and plaza id copy from the parent, so ring cells read
                            // the height of the walk cell they grew from; rings around a plaza
                            // stay flat.
                            next.curve = from.curve;
                            next.sample = from.sample;
                            next.node = from.node;
                            grown.add(next);
                        }
                    }
                    grown.sort(Comparator.comparingLong(Cell::key));
                    frontier = grown;
                }
            }
            // Only cells that have both a band and an owner are emitted, in key order, which keeps
            // emission and Out's ties reproducible.
            for (Cell cell : cells.values()) if (cell.band >= 0 && cell.curve >= 0) sorted.add(cell);
            sorted.sort(Comparator.comparingLong(Cell::key));
        }

        /** Joins walk cells that touch only diagonally by adding the nearer of their two shared neighbours. */
        private void closeDiagonals() {
            // Each pass may create new diagonal contacts, so the loop repeats up to three times
            // and stops early once a pass adds nothing.
            for (int round = 0; round < 3; round++) { // at most three rounds
                List<Cell> walk = new ArrayList<>();
                for (Cell c : cells.values()) if (c.band == 0) walk.add(c);
                walk.sort(Comparator.comparingLong(Cell::key));
                boolean changed = false;
                for (Cell c : walk) {
                    // Only the two diagonals toward +x are checked. A cell's -x diagonals are the
                    // +x diagonals of its neighbour, which is also in the walk list.
                    for (int dz : new int[] {-1, 1}) {
                        Cell diag = get(c.x + 1, c.z + dz);
                        Cell a = cell(c.x + 1, c.z);
                        Cell b = cell(c.x, c.z + dz);
                        // Skips when the diagonal is not walk, or when either shared neighbour
                        // already is walk, since such pairs already touch edge to edge.
                        if (diag == null || diag.band != 0 || a.band == 0 || b.band == 0) continue;
                        // Adds the shared neighbour whose centre is nearer its curve; on equal
                        // distance the x-neighbour wins.
                        Cell add = a.dist <= b.dist ? a : b;
                        // An unowned addition borrows the owner, sample and plaza id of the cell
                        // it connects, so later Profile lookups stay valid.
                        if (add.curve < 0) {
                            add.curve = c.curve;
                            add.sample = c.sample;
                            add.node = c.node;
                        }
                        add.band = 0;
                        changed = true;
                    }
                }
                if (!changed) break;
            }
        }

        /**
         * Total samples over all curves: the array length save() writes and load() expects.
         */
        int sampleCount() {
            int sum = 0;
            for (Curve c : curves) sum += c.n;
            return sum;
        }

        /** Chunks touched by the layout, each with the curves reaching into it. */
        public Map<Long, Set<Integer>> chunks() {
            Map<Long, Set<Integer>> result = new LinkedHashMap<>();
            // The margin covers the rounded half-width, all bands and six more blocks; half 1.5
            // with bandsWidth 3 gives 2 + 3 + 6 = 11.
            int margin = (int) Math.ceil(half) + bandsWidth + 6;
            for (Curve c : curves) {
                // Every fourth sample (one block at STEP 0.25), spread over a grid of offsets 4
                // blocks apart, well under a chunk's 16-block width.
                for (int i = 0; i < c.n; i += 4) {
                    for (int dx = -margin; dx <= margin; dx += 4) {
                        for (int dz = -margin; dz <= margin; dz += 4) {
                            add(result, (int) Math.floor(c.x[i]) + dx, (int) Math.floor(c.z[i]) + dz, c.index);
                        }
                    }
                }
            }
            // Each node adds its plaza radius plus the margin around its centre, tagged with every
            // curve that ends there.
            for (NodeInfo info : nodes.values()) {
                int r = info.plaza + margin;
                for (int dx = -r; dx <= r; dx += 4) {
                    for (int dz = -r; dz <= r; dz += 4) {
                        for (int[] end : info.ends) add(result, (int) Math.floor(info.cx) + dx, (int) Math.floor(info.cz) + dz, end[0]);
                    }
                }
            }
            // Each owned cell also adds its own chunk under its owner curve.
            for (Cell cell : sorted) add(result, cell.x, cell.z, cell.curve);
            return result;
        }

        private static void add(Map<Long, Set<Integer>> map, int x, int z, int curve) {
            // Keys by packed chunk position; the set collects every curve index that reached that
            // chunk.
            map.computeIfAbsent(ChunkPos.m_45589_(x >> 4, z >> 4), k -> new HashSet<>()).add(curve);
        }
    }

    /**
     * Terrain survey: per-sample ground height and fluid top ({@link #UNKNOWN} = not yet surveyed). Resumable;
     * columns in unavailable chunks stay unknown.
     */
    public static final class Survey {

        /**
         * Integer.MIN_VALUE + 1, kept apart from Integer.MIN_VALUE, which Profile treats as a
         * scanned value with no ground or no fluid.
         */
        static final int UNKNOWN = -2147483647;

        final Layout layout;
        /**
         * ground[curve][sample], parallel to each Curve's arrays; fluid below is laid out the same
         * way.
         */
        final int[][] ground;
        final int[][] fluid;
        /**
         * Node id to {ground, fluid top}, kept in node order so save() writes a stable sequence.
         */
        final Map<Integer, int[]> nodes = new LinkedHashMap<>(); // [ground, fluidTop]

        public Survey(Layout layout) {
            this.layout = layout;
            this.ground = new int[layout.curves.size()][];
            this.fluid = new int[layout.curves.size()][];
            for (Curve c : layout.curves) {
                ground[c.index] = new int[c.n];
                fluid[c.index] = new int[c.n];
                Arrays.fill(ground[c.index], UNKNOWN);
                Arrays.fill(fluid[c.index], UNKNOWN);
            }
            for (NodeInfo info : layout.nodes.values()) {
                nodes.put(info.node.id(), new int[] {UNKNOWN, UNKNOWN});
            }
        }

        /** Scans up to budget unsurveyed columns in available chunks. Returns the number scanned. */
        public int run(Terrain terrain, int budget) {
            // The cache lives for this call only. Columns requested twice, such as neighbouring
            // samples that floor to the same block, are scanned once, with the first request's
            // hint.
            Map<Long, GroundScan.Column> cache = new HashMap<>();
            int done = 0;
            for (NodeInfo info : layout.nodes.values()) {
                int[] n = nodes.get(info.node.id());
                // Nodes go first and each counts toward the budget; a node already known, or
                // reached after the budget is spent, is skipped.
                if (n[0] != UNKNOWN || done >= budget) continue;
                BlockPos p = info.node.pos();
                // Columns in chunks the level lacks stay UNKNOWN and are retried by a later run.
                if (!terrain.available(p.m_123341_(), p.m_123343_())) continue;
                GroundScan.Column col = scan(terrain, cache, p.m_123341_(), p.m_123343_(), p.m_123342_());
                n[0] = col.ground();
                n[1] = col.fluidTop();
                done++;
            }
            for (Curve c : layout.curves) {
                PathNetwork.Node a = layout.network.node(c.edge.from());
                PathNetwork.Node b = layout.network.node(c.edge.to());
                // The budget also ends this loop, so a small budget surveys curves in index order
                // from their start.
                for (int i = 0; i < c.n && done < budget; i++) {
                    if (ground[c.index][i] != UNKNOWN) continue;
                    // Samples are floored to their block column.
                    int x = (int) Math.floor(c.x[i]);
                    int z = (int) Math.floor(c.z[i]);
                    if (!terrain.available(x, z)) continue;
                    // Scan hint interpolates between the end node heights.
                    int hint = a == null || b == null ? 64
                            : (int) Math.round(a.pos().m_123342_()
                            + (b.pos().m_123342_() - a.pos().m_123342_()) * c.s[i] / Math.max(1e-9, c.length));
                    // With end heights 60 and 70, s = 5 on a 20-block curve gives 60 + 10 * 0.25 =
                    // 62.5, which rounds to 63. A missing end node falls back to 64.
                    GroundScan.Column col = scan(terrain, cache, x, z, hint);
                    ground[c.index][i] = col.ground();
                    fluid[c.index][i] = col.fluidTop();
                    done++;
                }
            }
            // A count below the budget means nothing more was scannable in available chunks on
            // this call.
            return done;
        }

        private static GroundScan.Column scan(Terrain terrain, Map<Long, GroundScan.Column> cache, int x, int z, int hint) {
            return cache.computeIfAbsent(key(x, z), k -> GroundScan.scan(terrain.level(), x, z, hint));
        }

        /** True once every sample of the curve and both of its end heights are surveyed. */
        public boolean curveComplete(int curve) {
            // A curve completes only when all its samples and both end nodes are known, so a
            // partial survey can still complete some curves.
            for (int g : ground[curve]) if (g == UNKNOWN) return false;
            Curve c = layout.curves.get(curve);
            return nodes.get(c.edge.from())[0] != UNKNOWN && nodes.get(c.edge.to())[0] != UNKNOWN;
        }

        public boolean complete() {
            for (Curve c : layout.curves) if (!curveComplete(c.index)) return false;
            return true;
        }

        public int[] progress() {
            // Counts samples only; node heights are in neither figure.
            int known = 0;
            int total = 0;
            for (int[] g : ground) for (int v : g) {
                total++;
                if (v != UNKNOWN) known++;
            }
            return new int[] {known, total};
        }

        // ---- persistence ----

        public CompoundTag save() {
            // Sample arrays are flattened in curve order, and nodes are stored as consecutive
            // triples of id, ground and fluid top.
            CompoundTag tag = new CompoundTag();
            tag.m_128385_("Ground", flatten(ground));
            tag.m_128385_("Fluid", flatten(fluid));
            int[] nodeData = new int[nodes.size() * 3];
            int i = 0;
            for (Map.Entry<Integer, int[]> e : nodes.entrySet()) {
                nodeData[i++] = e.getKey();
                nodeData[i++] = e.getValue()[0];
                nodeData[i++] = e.getValue()[1];
            }
            tag.m_128385_("Nodes", nodeData);
            return tag;
        }

        public void load(CompoundTag tag) {
            int[] g = tag.m_128465_("Ground");
            int[] f = tag.m_128465_("Fluid");
            // Sample data loads only when both arrays match this layout's total sample count;
            // otherwise the sample survey stays as it is and only node entries load.
            if (g.length == layout.sampleCount() && f.length == g.length) {
                unflatten(g, ground);
                unflatten(f, fluid);
            }
            int[] nodeData = tag.m_128465_("Nodes");
            // Reads whole triples only; a trailing partial triple is ignored, as are ids this
            // layout does not hold.
            for (int i = 0; i + 2 < nodeData.length; i += 3) {
                int[] n = nodes.get(nodeData[i]);
                if (n != null) {
                    n[0] = nodeData[i + 1];
                    n[1] = nodeData[i + 2];
                }
            }
        }

        /**
         * Concatenates in array order. unflatten reverses it for the same per-curve lengths, which
         * load() checks only by their total.
         */
        private static int[] flatten(int[][] arrays) {
            int total = 0;
            for (int[] a : arrays) total += a.length;
            int[] out = new int[total];
            int i = 0;
            for (int[] a : arrays) {
                System.arraycopy(a, 0, out, i, a.length);
                i += a.length;
            }
            return out;
        }

        private static void unflatten(int[] flat, int[][] into) {
            int i = 0;
            for (int[] a : into) {
                System.arraycopy(flat, i, a, 0, a.length);
                i += a.length;
            }
        }
    }

    /**
     * Height profile: survey targets smoothed through {@link CorridorProfile}, quantized into half-block
     * levels, with bridge, tunnel and tunnel-mouth distance per sample.
     */
    public static final class Profile {

        final Layout layout;
        /**
         * Flat height per node id: its placed y, or the water-aware surveyed target when the node
         * is not y-locked.
         */
        final Map<Integer, Integer> nodeHeight = new HashMap<>();
        final double[][] height;          // smoothed path centreline per sample
        final double[][] slope;           // windowed grade per sample (for stair facings)
        /**
         * Twice the walkway block y, so an odd value is a half step: 129 means block 64 topped
         * with a slab.
         */
        final int[][] level;              // walkway level per sample in half blocks
        /**
         * Bridge samples after widening; tunnel flags are cleared wherever these are set.
         */
        final boolean[][] bridge;
        final boolean[][] tunnel;
        final double[][] mouth;           // distance along the tunnel to its nearer mouth

        public Profile(Layout layout, Survey survey) {
            this.layout = layout;
            PathRules rules = layout.rules;
            for (NodeInfo info : layout.nodes.values()) {
                int[] n = survey.nodes.get(info.node.id());
                int h = info.node.pos().m_123342_();
                // The node keeps its placed y when it is locked or when its column has no known
                // ground.
                if (!info.node.yLocked() && n[0] != Survey.UNKNOWN && n[0] != Integer.MIN_VALUE) h = target(n[0], n[1]);
                nodeHeight.put(info.node.id(), h);
            }
            int count = layout.curves.size();
            height = new double[count][];
            slope = new double[count][];
            level = new int[count][];
            bridge = new boolean[count][];
            tunnel = new boolean[count][];
            mouth = new double[count][];
            // Half of maxSlope is the grade passed to CorridorProfile.
            double grade = rules.maxSlope / 2.0;
            CorridorProfile.Mode mode = switch (rules.terrain) {
                case FOLLOW -> CorridorProfile.Mode.FOLLOW;
                case SMOOTH -> CorridorProfile.Mode.SMOOTH;
                case LEVEL -> CorridorProfile.Mode.LEVEL;
            };
            for (Curve c : layout.curves) {
                int[] g = survey.ground[c.index];
                int[] f = survey.fluid[c.index];
                double[] t = new double[c.n];
                // Unsurveyed or groundless samples are passed as NaN.
                for (int i = 0; i < c.n; i++) t[i] = known(g[i]) ? target(g[i], f[i]) : Double.NaN;
                double start = nodeHeight.get(c.edge.from());
                double end = nodeHeight.get(c.edge.to());
                // Node heights go in as the start and end values. The last argument is 1.0 when
                // tunnels are allowed and NaN otherwise.
                double[] p = CorridorProfile.compute(c.s, t, start, end, grade, mode, rules.tunnels ? 1.0 : Double.NaN);
                height[c.index] = p;
                double[] sl = new double[c.n];
                // Four samples each way, one block at STEP 0.25, as a central difference over arc
                // length. Heights 64 and 65 two blocks apart give 0.5. Near the ends the window is
                // cut short on one side.
                int win = 4;
                for (int i = 0; i < c.n; i++) {
                    int a = Math.max(0, i - win);
                    int b = Math.min(c.n - 1, i + win);
                    sl[i] = b > a ? (p[b] - p[a]) / (c.s[b] - c.s[a]) : 0;
                }
                slope[c.index] = sl;
                int[] hl = new int[c.n];
                for (int i = 0; i < c.n; i++) {
                    // Full steps round to whole blocks and then double, so the level is even;
                    // otherwise rounding 2p keeps half steps. p = 64.3 gives 128 with full steps
                    // but round(128.6) = 129 with half steps.
                    boolean fullSteps = !rules.slopeBlocks || rules.maxSlope >= 2;
                    hl[i] = fullSteps ? 2 * (int) Math.round(p[i]) : (int) Math.round(2 * p[i]); // half steps only with slope blocks on gentle grades
                }
                level[c.index] = hl;
                boolean[] br = new boolean[c.n];
                boolean[] tu = new boolean[c.n];
                for (int i = 0; i < c.n; i++) {
                    // Odd half levels floor to the block under their slab.
                    int y = Math.floorDiv(hl[i], 2);
                    // A bridge needs more open air under the walk than bridgeMinGap: walk 70 over
                    // ground 64 leaves 70 - 64 - 1 = 5 empty blocks, a bridge when the gap is 3. A
                    // tunnel needs ground 5 or more above the walk.
                    if (rules.bridges && known(g[i]) && y - g[i] - 1 > rules.bridgeMinGap) br[i] = true;
                    if (rules.tunnels && known(g[i]) && g[i] - y >= 5) tu[i] = true;
                }
                // Widen each bridge span by a few samples on both sides; no tunnel runs inside a bridge span.
                boolean[] wide = br.clone();
                // Four samples, one block, each way.
                int reach = 4;
                for (int i = 0; i < c.n; i++) {
                    if (!br[i]) continue;
                    for (int k = Math.max(0, i - reach); k <= Math.min(c.n - 1, i + reach); k++) wide[k] = true;
                }
                for (int i = 0; i < c.n; i++) if (wide[i]) tu[i] = false;
                bridge[c.index] = wide;
                tunnel[c.index] = tu;
                double[] m = new double[c.n];
                double run = 0;
                // The forward pass measures tunnel length since the last open sample, and the
                // backward pass measures the length to the next one; the minimum is the distance
                // to the nearer mouth. An eight-sample tunnel reads 0.25, 0.5, 0.75, 1, 1, 0.75,
                // 0.5, 0.25; open samples read 0.
                for (int i = 0; i < c.n; i++) { run = tu[i] ? run + STEP : 0; m[i] = run; }
                run = 0;
                for (int i = c.n - 1; i >= 0; i--) { run = tu[i] ? run + STEP : 0; m[i] = Math.min(m[i], run); }
                mouth[c.index] = m;
            }
        }

        private static boolean known(int g) {
            // UNKNOWN (never surveyed) and Integer.MIN_VALUE (no ground in the scan) both count as
            // no usable ground height.
            return g != Survey.UNKNOWN && g != Integer.MIN_VALUE;
        }

        /**
         * Water at most two blocks deep raises the target to the fluid top, deeper water to one above it.
         * Dry columns follow the ground.
         */
        static int target(int ground, int fluidTop) {
            // Ground 60 under fluid top 62 returns 62; ground 58 under fluid top 62 returns 63.
            if (fluidTop == Integer.MIN_VALUE || fluidTop == Survey.UNKNOWN) return ground;
            return fluidTop - ground <= 2 ? fluidTop : fluidTop + 1;
        }

        public int nodeHeight(int node) {
            // Nodes absent from the layout read as height 0.
            return nodeHeight.getOrDefault(node, 0);
        }

        /** Half-block level at the cell's owner sample, or the node plateau for plaza cells. */
        int level(Cell c) {
            // Plaza cells use the node's whole-block height, ignoring the curve's own level at
            // that sample.
            if (c.node >= 0) return 2 * nodeHeight(c.node);
            return level[c.curve][c.sample];
        }

        boolean bridge(Cell c) {
            // Plaza cells never count as bridge or tunnel.
            return c.node < 0 && bridge[c.curve][c.sample];
        }

        boolean tunnel(Cell c) {
            return c.node < 0 && tunnel[c.curve][c.sample];
        }

        double mouth(Cell c) {
            // Plaza cells, and curves without a mouth array, report 0.
            return c.node < 0 && mouth[c.curve] != null ? mouth[c.curve][c.sample] : 0;
        }

        /** Dominant horizontal direction of uphill travel at the cell, or null on the flat. */
        @Nullable
        Direction uphill(Cell c) {
            if (c.node >= 0) return null;
            double sl = slope[c.curve][c.sample];
            // Grades under 0.05 in either direction count as flat. Otherwise the tangent, flipped
            // when height falls with s, reduces to its dominant axis.
            if (Math.abs(sl) < 0.05) return null;
            Curve curve = layout.curves.get(c.curve);
            double sign = Math.signum(sl);
            return dominant(curve.tx[c.sample] * sign, curve.tz[c.sample] * sign);
        }

        /** Walkway block y at a sample. */
        int pathY(int curve, int i) {
            // floorDiv keeps negative odd levels on the lower block: -3 gives -2, not -1.
            return Math.floorDiv(level[curve][i], 2);
        }
    }

    static Direction dominant(double dx, double dz) {
        // The larger component picks the axis; ties favour x, and a zero vector returns EAST.
        if (Math.abs(dx) >= Math.abs(dz)) return dx >= 0 ? Direction.EAST : Direction.WEST;
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int priority(PathBlock.Kind kind) {
        // Ranks kinds for Out and BUILD_ORDER: clearing ranks lowest and lights highest.
        return switch (kind) {
            case CLEAR -> 0;
            case SUPPORT -> 1;
            case PLACE -> 2;
            case DECO -> 3;
            case LIGHT -> 4;
        };
    }

    /**
     * Batch sink: collects writes in the allowed chunks and keeps, per block position, the highest-priority
     * entry (a later write of equal priority replaces the earlier one).
     */
    static final class Out {

        /**
         * Keyed by packed block position; one placement survives per block.
         */
        final Map<Long, PathBlock> blocks = new HashMap<>();
        /**
         * Allowed chunks, tested on every write by packed chunk key.
         */
        final LongPredicate chunks;

        Out(LongPredicate chunks) {
            this.chunks = chunks;
        }

        void put(BlockPos pos, @Nullable BlockState state, PathBlock.Kind kind) {
            // Writes without a state, such as a material that did not resolve, are dropped
            // silently, as are writes outside the allowed chunks.
            if (state == null || !chunks.test(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))) return;
            long key = pos.m_121878_();
            PathBlock old = blocks.get(key);
            // The >= test lets a later write of equal rank replace an earlier one, so emission
            // order settles ties: plaza borders follow walk cells, and step stones follow both.
            if (old == null || priority(kind) >= priority(old.kind())) {
                blocks.put(key, new PathBlock(pos.m_7949_(), state, kind));
            }
        }

        Corridor.Sink sink() {
            // Corridor's cuts become CLEAR entries, and its fills and linings become SUPPORT, so
            // they never displace walk blocks placed as PLACE.
            return (pos, state, change) -> put(pos, state, switch (change) {
                case CUT -> PathBlock.Kind.CLEAR;
                case FILL, LINING -> PathBlock.Kind.SUPPORT;
            });
        }

        List<PathBlock> sorted() {
            List<PathBlock> list = new ArrayList<>(blocks.values());
            list.sort(BUILD_ORDER);
            return list;
        }
    }

    /**
     * Build order: clearing first, top-down, then everything else bottom-up; within a layer by kind
     * priority, then x, then z.
     */
    public static final Comparator<PathBlock> BUILD_ORDER = (a, b) -> {
        boolean ca = a.kind() == PathBlock.Kind.CLEAR;
        boolean cb = b.kind() == PathBlock.Kind.CLEAR;
        // All clearing sorts before all placing. Clears run top-down, so y 70 comes before y 65,
        // while everything else runs bottom-up, so supports come before the walk that rests on
        // them.
        if (ca != cb) return ca ? -1 : 1;
        if (a.pos().m_123342_() != b.pos().m_123342_()) {
            return ca ? Integer.compare(b.pos().m_123342_(), a.pos().m_123342_())
                    : Integer.compare(a.pos().m_123342_(), b.pos().m_123342_());
        }
        // Within one layer, lower priority comes first: SUPPORT, then PLACE, DECO and LIGHT.
        if (a.kind() != b.kind()) return Integer.compare(priority(a.kind()), priority(b.kind()));
        if (a.pos().m_123341_() != b.pos().m_123341_()) return Integer.compare(a.pos().m_123341_(), b.pos().m_123341_());
        return Integer.compare(a.pos().m_123343_(), b.pos().m_123343_());
    };

    /** Surveyed layout → build-ordered placements. */
    public static List<PathBlock> emit(Layout layout, Profile profile, Terrain terrain, LongPredicate chunks) {
        // Writes are limited to the given chunks, while reads go through the Terrain.
        Out out = new Out(chunks);
        new Emitter(layout, profile, terrain, out).run();
        return out.sorted();
    }

    private static final class Emitter {

        final Layout layout;
        final PathRules rules;
        final Profile profile;
        final Terrain terrain;
        final Out out;
        /**
         * Columns claimed by plants, posts, benches and beds; anchors, ray searches, bench and bed
         * rows, and borders all skip them.
         */
        final Set<Long> occupied = new HashSet<>(); // roadside fixtures never crowd another
        /**
         * The fill block for ground under the walk and fixtures: the support slot's block, or a
         * fixed fallback.
         */
        final BlockState support;

        Emitter(Layout layout, Profile profile, Terrain terrain, Out out) {
            this.layout = layout;
            this.rules = layout.rules;
            this.profile = profile;
            this.terrain = terrain;
            this.out = out;
            this.support = orDefault(state(rules.material(rules.supportSlot)), Blocks.f_50652_);
        }

        void run() {
            for (Cell c : layout.sorted) {
                // Cells up to nb lay the walk and bands; cells beyond are blend rings, worked only
                // when blending is on.
                if (c.band <= layout.nb) cell(c); else if (rules.blend > 0) blend(c);
            }
            // Order matters for the shared occupied set and for equal-rank ties in Out. Plazas
            // overwrite walk cells, and signposts and plaza lamps claim columns before interval
            // fixtures search for anchors.
            for (Curve c : layout.curves) pillars(c);
            for (NodeInfo info : layout.nodes.values()) if (info.plaza > 0) plaza(info);
            if (rules.signposts) {
                for (NodeInfo info : layout.nodes.values()) if (info.degree >= 3 && !info.ends.isEmpty()) signpost(info);
            }
            for (Curve c : layout.curves) intervals(c);
            // Borders go last so they see the occupied cells and the banked tops.
            if (rules.flowerBorders) {
                // Only the first ring outside the bands, nb + 1, carries a border.
                for (Cell c : layout.sorted) if (c.band == layout.nb + 1) flowerBorder(c);
            }
        }

        boolean readable(int x, int z) {
            // The level must have the chunk and Out must accept it; other columns are skipped, not
            // guessed.
            return terrain.available(x, z) && out.chunks.test(ChunkPos.m_45589_(x >> 4, z >> 4));
        }

        void cell(Cell c) {
            // Handles one walk or band column: the surface block, what stands on it, then clearing
            // or the tunnel shell, then fill below.
            if (c.band > layout.nb || !readable(c.x, c.z)) return;
            LevelReader level = terrain.level();
            int hl = profile.level(c);
            int y = Math.floorDiv(hl, 2);
            // An odd hl marks a half step, with y as the block under the slab.
            boolean half = (hl & 1) != 0;
            boolean bridge = profile.bridge(c);
            boolean tunnel = profile.tunnel(c);
            boolean outermost = c.band == layout.nb;
            PathRules.Band band = c.band > 0 ? layout.bands.get(c.band - 1) : null;
            ResourceLocation mat;
            // Bridge decks use the deck material for every band. Other cells choose per column
            // between the slot and its second material.
            if (bridge) mat = orDefault(rules.material(rules.deckSlot), "oak_planks");
            else if (band == null) mat = pick(c.x, c.z, rules.walkSlot, rules.walkSlot2, rules.walkPercent);
            else mat = pick(c.x, c.z, band.slot(), band.slot2(), band.percent());
            // A tunnel's outer band with no material of its own falls back to the lining material.
            if (mat == null && tunnel && outermost) mat = rules.material(rules.liningSlot);
            boolean stair = false;
            if (mat != null) {
                BlockState full = state(mat);
                // Stairs are used only on whole-block levels with slope blocks on, and only where
                // the cell one step downhill is path at least one full block lower.
                Direction up = rules.slopeBlocks && !half ? profile.uphill(c) : null;
                if (up != null && isStair(c, hl, up)) {
                    // Materials without a stair form fall through to the full block below.
                    BlockState st = stair(mat);
                    if (st != null) {
                        out.put(new BlockPos(c.x, y, c.z),
                                st.m_61124_(StairBlock.f_56841_, up).m_61124_(StairBlock.f_56842_, Half.BOTTOM),
                                PathBlock.Kind.PLACE);
                        stair = true;
                    }
                }
                if (!stair) {
                    out.put(new BlockPos(c.x, y, c.z), full, PathBlock.Kind.PLACE);
                    if (half) {
                        // Half levels get a bottom slab on top when the material has one.
                        BlockState slab = slab(mat);
                        if (slab != null) out.put(new BlockPos(c.x, y + 1, c.z), slab, PathBlock.Kind.PLACE);
                    }
                }
            }
            // Above the deck: railings on a bridge's outer band, otherwise raised verges or plants — never both.
            int top = y + (half ? 2 : 1);
            // top starts at the first block above the surface, two above y on a half step because
            // the slab fills y + 1. Each railing or verge raises it, so the cut starts above them.
            if (bridge && outermost && rules.railingSlot != null) {
                out.put(new BlockPos(c.x, top, c.z), state(rules.material(rules.railingSlot)), PathBlock.Kind.DECO);
                top++;
            } else if (!bridge && !tunnel && band != null && band.raise() > 0 && !half && !stair
                    && (band.raiseSlot() != null ? rules.material(band.raiseSlot()) : mat) != null) {
                ResourceLocation raiseMat = band.raiseSlot() != null ? rules.material(band.raiseSlot()) : mat;
                // A one-high raise uses the slab form when one exists; otherwise, and for taller
                // raises, a single full block is placed.
                BlockState raised = band.raise() == 1 ? slab(raiseMat) : null;
                if (raised == null) raised = state(raiseMat);
                if (raised != null) {
                    out.put(new BlockPos(c.x, top, c.z), raised, PathBlock.Kind.DECO);
                    top++;
                }
            } else if (!bridge && !tunnel && band != null && band.plants() > 0
                    && Math.floorMod(hash(c.x, c.z, 7), 100) < band.plants()) {
                // About band.plants percent of columns get a plant, chosen by hash salt 7. A plant
                // slot wins; otherwise the plant suits the surface material, or the world block at
                // y when nothing was placed.
                BlockState plant = band.plantSlot() != null ? state(rules.material(band.plantSlot()))
                        : plantFor(mat != null ? state(mat) : level.m_8055_(new BlockPos(c.x, y, c.z)), c.x, c.z);
                if (plant != null) {
                    out.put(new BlockPos(c.x, top, c.z), plant, PathBlock.Kind.DECO);
                    occupied.add(c.key()); // keeps roadside fixtures off planted cells
                }
            }
            if (tunnel) {
                Corridor.TunnelPart part = Corridor.TunnelPart.INSIDE;
                Direction wall = null;
                // The outer band becomes the wall. In walks at least three wide, inner cells
                // bordering the outer band become arch cells facing it, and the rest are inside
                // cells.
                if (outermost) part = Corridor.TunnelPart.WALL;
                else if (rules.walkWidth >= 3) {
                    for (Direction d : Direction.Plane.HORIZONTAL) {
                        Cell n = layout.get(c.x + d.m_122429_(), c.z + d.m_122431_());
                        if (n != null && n.band == layout.nb) { part = Corridor.TunnelPart.ARCH; wall = d; break; }
                    }
                }
                ResourceLocation lining = orDefault(rules.material(rules.liningSlot), "stone_bricks");
                // Builds this column's tunnel shell from the lining block and its stair form, then
                // banks the ground above when the column lies near a mouth.
                Corridor.tunnel(c.x, c.z, y, top, TUNNEL_HEADROOM, part, state(lining), stair(lining), wall, out.sink());
                portal(c, y, 0);
            } else {
                // Open ground is cut from top, with clearance counted from the walk level and at
                // least one block.
                Corridor.cut(level, c.x, c.z, top, y + Math.max(rules.clearance, 1), out.sink());
            }
            // A bridge deck rides open air; everywhere else the ground below is filled.
            if (!bridge && rules.fillBelow) {
                // The fill starts under the surface block, or at y itself when no material was
                // placed, and runs fillDepth down.
                Corridor.fill(level, c.x, c.z, mat != null ? y - 1 : y, rules.fillDepth, support, out.sink());
            }
        }

        /** Banked columns: (x, z) key → banked surface top, written by portal() and blend(), read by flowerBorder(). */
        final Map<Long, Integer> blendedTop = new HashMap<>();

        void portal(Cell c, int y, int k) {
            // Works only within PORTAL_LENGTH of a mouth and on dry ground. The allowed ground top
            // rises one block per block of tunnel from the mouth, starting headroom plus two above
            // the walk. Walk 70, mouth distance 2.5 and k 0 give 70 + 3 + 2 + 2 = 77, and higher
            // ground is banked down to it.
            double m = profile.mouth(c);
            if (m >= PORTAL_LENGTH || !readable(c.x, c.z)) return; // only near the mouths
            GroundScan.Column col = GroundScan.scan(terrain.level(), c.x, c.z, y + TUNNEL_HEADROOM + 2);
            if (col.ground() == Integer.MIN_VALUE || col.wet()) return;
            int target = y + TUNNEL_HEADROOM + 2 + (int) Math.floor(m) + k;
            if (col.ground() > target) {
                Corridor.bank(terrain.level(), c.x, c.z, col.ground(), target, 64, out.sink());
                blendedTop.put(c.key(), target);
            }
        }

        /** Banks ring k outside the bands to within k blocks of the walk level; tunnel cells bank their portal instead. */
        void blend(Cell c) {
            // k counts rings past the bands; the gutter ring is 1.
            int k = c.band - layout.nb;
            if (k > rules.blend || !readable(c.x, c.z)) return;
            // Bridge columns are left unbanked.
            if (profile.bridge(c)) return;
            if (profile.tunnel(c)) { portal(c, Math.floorDiv(profile.level(c), 2), k); return; }
            int y = Math.floorDiv(profile.level(c), 2);
            GroundScan.Column col = GroundScan.scan(terrain.level(), c.x, c.z, y);
            if (col.ground() == Integer.MIN_VALUE || col.wet()) return;
            int g = col.ground();
            // Walk 64, ring 2: ground 70 banks to 66, ground 60 banks up to 62, and ground 65 is
            // left alone.
            int target = Math.max(y - k, Math.min(y + k, g)); // deeper ground rises to the slice, higher ground falls to it
            if (target == g) return;
            Corridor.bank(terrain.level(), c.x, c.z, g, target, 12, out.sink());
            blendedTop.put(c.key(), target);
        }

        boolean isStair(Cell c, int hl, Direction up) {
            // Looks one cell opposite the uphill direction. That cell must be an owned walk or
            // band cell at least two half levels, one block, lower.
            Cell below = layout.get(c.x - up.m_122429_(), c.z - up.m_122431_());
            return below != null && below.band >= 0 && below.band <= layout.nb
                    && below.curve >= 0 && profile.level(below) <= hl - 2;
        }

        void pillars(Curve c) {
            // Pillars exist only with bridges enabled, and only under the widened spans from
            // Profile.
            if (!rules.bridges) return;
            boolean[] bridge = profile.bridge[c.index];
            BlockState pillar = orDefault(state(rules.material(rules.pillarSlot)), Blocks.f_50222_);
            // The outer edge of the bands measured from the axis, half a block inside.
            double side = layout.half + layout.bandsWidth - 0.5;
            for (int i = 1; i < c.n; i++) {
                // A pillar goes where a sample crosses a multiple of pillarSpacing. With spacing
                // 8, the step from s 7.75 to 8.0 changes floor(s / 8) from 0 to 1.
                if (!bridge[i] || Math.floor(c.s[i] / rules.pillarSpacing) == Math.floor(c.s[i - 1] / rules.pillarSpacing)) continue;
                int y = profile.pathY(c.index, i);
                for (int sigma : new int[] {1, -1}) {
                    // (tz, -tx) scaled by sigma is the side normal; both signs are tried.
                    double nx = sigma * c.tz[i];
                    double nz = -sigma * c.tx[i];
                    // Probes three distances half a block apart moving inward, and builds on the
                    // first one that lands on a rule band cell.
                    for (double d = side; d >= side - 1.0; d -= 0.5) {
                        int x = (int) Math.floor(c.x[i] + nx * d);
                        int z = (int) Math.floor(c.z[i] + nz * d);
                        Cell cell = layout.get(x, z);
                        if (cell == null || cell.band < 1 || cell.band > layout.nb) continue;
                        // The column starts one block below the deck.
                        pillarColumn(x, z, y - 1, pillar);
                        break;
                    }
                }
                // Wide walks also get a centre pillar.
                if (rules.walkWidth >= 7) pillarColumn((int) Math.floor(c.x[i]), (int) Math.floor(c.z[i]), y - 1, pillar);
            }
        }

        void pillarColumn(int x, int z, int top, BlockState pillar) {
            if (!readable(x, z)) return;
            Corridor.fill(terrain.level(), x, z, top, 64, pillar, out.sink());
        }

        void plaza(NodeInfo info) {
            int y = profile.nodeHeight(info.node.id());
            ResourceLocation border = rules.material(rules.plazaBorderSlot);
            int ccx = (int) Math.floor(info.cx);
            int ccz = (int) Math.floor(info.cz);
            PathRules.Interval inlay = rules.inlayInterval();
            for (Cell c : layout.sorted) {
                if (c.node != info.node.id() || c.band != 0 || !readable(c.x, c.z)) continue;
                if (profile.level(c) != 2 * y) continue;
                double d = Math.hypot(c.x + 0.5 - info.cx, c.z + 0.5 - info.cz);
                // The ring is the outermost one-block shell of the disc: radius 3 takes centres
                // more than 2 and at most 3 away.
                boolean ring = d > info.plaza - 1 && d <= info.plaza + 1e-9;
                // The mosaic marks the centre and its four diagonal neighbours, five cells in an
                // X.
                boolean mosaic = Math.abs(c.x - ccx) == Math.abs(c.z - ccz) && Math.abs(c.x - ccx) <= 1;
                // Written as PLACE after the walk cells, so the border replaces the walk block at
                // the same position.
                if (border != null && (ring || mosaic)) out.put(new BlockPos(c.x, y, c.z), state(border), PathBlock.Kind.PLACE);
            }
            if (inlay != null) {
                // The inlay interval's material (slot key light by default) marks the centre as
                // LIGHT, outranking the surface there.
                out.put(new BlockPos(ccx, y, ccz), state(rules.material(inlay.string("material", "light"))), PathBlock.Kind.LIGHT);
            }
            PathRules.Interval lamp = rules.lampInterval();
            if (lamp != null) {
                for (int k = 0; k < 4; k++) {
                    // Four lamps on the diagonals at 45, 135, 225 and 315 degrees, searched from
                    // just past the bands; each faces back toward the centre.
                    double angle = Math.PI / 4 + k * Math.PI / 2;
                    double ax = Math.cos(angle);
                    double az = Math.sin(angle);
                    int[] cell = outside(info.cx, info.cz, ax, az, info.plaza + layout.bandsWidth + 1.0);
                    if (cell == null) continue;
                    lampPost(cell[0], cell[1], y, dominant(-ax, -az), false, lamp);
                }
            }
        }

        /** First free non-path cell along the ray, within three blocks of overshoot. */
        @Nullable
        int[] outside(double ox, double oz, double dx, double dz, double from) {
            // Seven probes half a block apart; the first column that is neither path nor occupied
            // wins.
            for (double d = from; d <= from + 3; d += 0.5) {
                int x = (int) Math.floor(ox + dx * d);
                int z = (int) Math.floor(oz + dz * d);
                if (layout.isPath(x, z) || occupied.contains(key(x, z))) continue;
                return new int[] {x, z};
            }
            return null;
        }

        void signpost(NodeInfo info) {
            List<double[]> dirs = new ArrayList<>(); // {angle, ux, uz}
            for (int[] end : info.ends) {
                Curve c = layout.curves.get(end[0]);
                // The direction is taken eight samples (two blocks) into the curve from this node,
                // so a bend right at the node does not skew it.
                int i = end[1] == 1 ? Math.min(c.n - 1, 8) : Math.max(0, c.n - 9);
                double dx = c.x[i] - info.cx;
                double dz = c.z[i] - info.cz;
                double len = Math.hypot(dx, dz);
                if (len > 1e-6) dirs.add(new double[] {Math.atan2(dz, dx), dx / len, dz / len});
            }
            if (dirs.isEmpty()) return;
            dirs.sort(Comparator.comparingDouble(a -> a[0]));
            double bestGap = -1;
            double bisector = 0;
            for (int k = 0; k < dirs.size(); k++) {
                double a = dirs.get(k)[0];
                // The last gap wraps to the first angle plus 2π. Ends at 0, π/2 and π give gaps of
                // π/2, π/2 and π, so the post goes on the bisector 3π/2, in the widest opening.
                double b = k + 1 < dirs.size() ? dirs.get(k + 1)[0] : dirs.get(0)[0] + Math.PI * 2;
                // Strict improvement means that among equal gaps the first in angle order wins.
                if (b - a > bestGap + 1e-9) {
                    bestGap = b - a;
                    bisector = (a + b) / 2;
                }
            }
            // The search starts past the plaza or, without one, past the walk edge, then past the
            // bands and one block more.
            double reach = (info.plaza > 0 ? info.plaza : layout.half) + layout.bandsWidth + 1;
            int[] cell = outside(info.cx, info.cz, Math.cos(bisector), Math.sin(bisector), reach);
            if (cell == null) return;
            int y = profile.nodeHeight(info.node.id());
            occupied.add(key(cell[0], cell[1]));
            groundUnder(cell[0], cell[1], y);
            BlockState post = orDefault(state(rules.material(rules.postSlot)), Blocks.f_50132_);
            // A three-high post from y + 1; the signs hang at its top level.
            for (int k = 1; k <= 3; k++) out.put(new BlockPos(cell[0], y + k, cell[1]), post, PathBlock.Kind.DECO);
            // Sign wood follows the rule wood, else the bench stair's wood, else the fallback.
            Block sign = woodBlock("_wall_sign", Blocks.f_50158_);
            Set<Direction> done = new HashSet<>();
            for (double[] d : dirs) {
                Direction dir = dominant(d[1], d[2]);
                if (!done.add(dir)) continue; // one sign per face
                // Each sign sits in the neighbouring column toward its direction and faces that
                // way.
                out.put(new BlockPos(cell[0] + dir.m_122429_(), y + 3, cell[1] + dir.m_122431_()),
                        sign.m_49966_().m_61124_(WallSignBlock.f_58064_, dir), PathBlock.Kind.DECO);
            }
        }

        /** Roadside modules along every curve whose interval is enabled. */
        void intervals(Curve c) {
            for (PathRules.Interval iv : rules.intervals) {
                if (iv.every() <= 0) continue;
                int k = 0;
                // Positions start at offset and repeat every every blocks until half a block
                // before the end, and k numbers them for ALTERNATE. Every 10, offset 5 and length
                // 30 give s = 5, 15, 25 with k = 0, 1, 2.
                for (double s = iv.offset(); s <= c.length - 0.5; s += iv.every(), k++) {
                    int i = c.sampleAt(s);
                    // Positions within plaza or signpost range are skipped.
                    if (nearPlaza(c, i)) continue;
                    for (int sigma : sides(iv.side(), k)) {
                        switch (iv.module()) {
                            case "lampPost" -> lampAlong(c, i, sigma, iv);
                            case "inlay", "stepStone" -> inlay(c, i, sigma, iv);
                            case "bench" -> bench(c, i, sigma, iv);
                            case "flowerBed" -> flowerBed(c, i, sigma, iv);
                            case "decoration" -> decoration(c, i, sigma, iv);
                            default -> {} // unknown modules are ignored
                        }
                    }
                }
            }
        }

        boolean nearPlaza(Curve c, int i) {
            for (NodeInfo info : layout.nodes.values()) {
                // Only plazas and, with signposts on, junction nodes create a keep-out zone.
                if (info.plaza <= 0 && (info.degree < 3 || !rules.signposts)) continue;
                // The radius is the plaza radius or walk half-width, plus the bands, plus two
                // blocks.
                if (Math.hypot(c.x[i] - info.cx, c.z[i] - info.cz)
                        < Math.max(info.plaza, layout.half) + layout.bandsWidth + 2) return true;
            }
            return false;
        }

        static int[] sides(PathStyle.Sides side, int k) {
            return switch (side) {
                case LEFT -> new int[] {1};
                case RIGHT -> new int[] {-1};
                case BOTH -> new int[] {1, -1};
                // Even positions take sigma 1 and odd ones take -1.
                case ALTERNATE -> new int[] {k % 2 == 0 ? 1 : -1};
            };
        }

        /** Anchor cell across the walkfield on one side: the railing ring, or just outside the walk. */
        @Nullable
        int[] anchor(Curve c, int i, int sigma, boolean onRailing) {
            double nx = sigma * c.tz[i];
            double nz = -sigma * c.tx[i];
            // Railing anchors start half a block inside the outer band edge and step inward to
            // stay on the outermost band. Ground anchors start half a block outside and step
            // outward until they reach a non-path column. Six probes cover three blocks.
            double d = layout.half + layout.bandsWidth + (onRailing ? -0.5 : 0.5); // railing: step inward, else outward
            for (int step = 0; step < 6; step++) {
                double dd = d + step * 0.5 * (onRailing ? -1 : 1);
                int x = (int) Math.floor(c.x[i] + nx * dd);
                int z = (int) Math.floor(c.z[i] + nz * dd);
                if (occupied.contains(key(x, z))) continue;
                Cell cell = layout.get(x, z);
                // On the railing the column must be the outermost band; on the ground it must not
                // be path.
                if (onRailing ? cell == null || cell.band != layout.nb : layout.isPath(x, z)) continue;
                return new int[] {x, z};
            }
            return null;
        }

        void lampAlong(Curve c, int i, int sigma, PathRules.Interval iv) {
            int y = profile.pathY(c.index, i);
            // Tunnel samples skip anchoring: one lantern per position, the same for either sigma,
            // under the ceiling at y + TUNNEL_HEADROOM.
            if (profile.tunnel[c.index][i]) {
                // Inside tunnels a hanging lantern goes on the centreline under the ceiling.
                PathRules.LampType type = lampType(iv);
                BlockState lantern = (type == PathRules.LampType.SOUL_LANTERN ? Blocks.f_50682_ : Blocks.f_50681_)
                        .m_49966_().m_61124_(LanternBlock.f_153459_, true);
                out.put(new BlockPos((int) Math.floor(c.x[i]), y + TUNNEL_HEADROOM, (int) Math.floor(c.z[i])), lantern, PathBlock.Kind.LIGHT);
                return;
            }
            // On a bridge the lamp stands on the railing ring and gets no ground under it.
            boolean deck = profile.bridge[c.index][i];
            int[] cell = anchor(c, i, sigma, deck);
            if (cell == null) return;
            // Faces along the negated side normal, back toward the path.
            lampPost(cell[0], cell[1], y, dominant(-sigma * c.tz[i], sigma * c.tx[i]), deck, iv);
        }

        static PathRules.LampType lampType(PathRules.Interval iv) {
            try {
                // The type text is matched without regard to case; anything that is not a LampType
                // name becomes a plain lantern.
                return PathRules.LampType.valueOf(iv.string("type", "LANTERN").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return PathRules.LampType.LANTERN;
            }
        }

        void lampPost(int x, int z, int y, Direction toward, boolean onDeck, PathRules.Interval iv) {
            // Claims the column first so later fixtures avoid it.
            occupied.add(key(x, z));
            PathRules.LampType type = lampType(iv);
            // Height is clamped to 1 to 6 blocks, default 3.
            int h = Math.max(1, Math.min(6, iv.integer("height", 3)));
            BlockState post = orDefault(state(rules.material(iv.string("material", "post"))), Blocks.f_50132_);
            if (!onDeck) groundUnder(x, z, y);
            if (type == PathRules.LampType.STREET) {
                // Street lamps: a post from y + 1 to y + h + 1, an arm one block toward the path
                // at the top, and a lantern hung under the arm. With y 64 and h 3 that gives a
                // post from 65 to 68, the arm at 68 and the lantern at 67.
                int top = y + h + 1;
                for (int k = y + 1; k <= top; k++) out.put(new BlockPos(x, k, z), post, PathBlock.Kind.LIGHT);
                int ax = x + toward.m_122429_();
                int az = z + toward.m_122431_();
                out.put(new BlockPos(ax, top, az), post, PathBlock.Kind.LIGHT); // arm reaches toward the path
                out.put(new BlockPos(ax, top - 1, az), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true), PathBlock.Kind.LIGHT);
                return;
            }
            // Other types get a post up to y + h, the light at y + h + 1, and for PAGODA a cap
            // above. y 64 and h 3 give a post from 65 to 67, the light at 68 and the cap at 69.
            for (int k = y + 1; k <= y + h; k++) out.put(new BlockPos(x, k, z), post, PathBlock.Kind.LIGHT);
            BlockState light = switch (type) {
                case TORCH -> Blocks.f_50081_.m_49966_();
                case SOUL_LANTERN -> Blocks.f_50682_.m_49966_();
                case END_ROD -> Blocks.f_50489_.m_49966_();
                default -> Blocks.f_50681_.m_49966_();
            };
            out.put(new BlockPos(x, y + h + 1, z), light, PathBlock.Kind.LIGHT);
            if (type == PathRules.LampType.PAGODA) {
                ResourceLocation capId = rules.material(iv.string("cap", "cap"));
                // The cap prefers the slab form, then the plain block, then a fixed fallback.
                BlockState cap = slab(capId) != null ? slab(capId) : state(capId);
                out.put(new BlockPos(x, y + h + 2, z), cap != null ? cap : Blocks.f_50404_.m_49966_(), PathBlock.Kind.LIGHT);
            }
        }

        void groundUnder(int x, int z, int y) {
            if (!readable(x, z)) return;
            // Fills up to four blocks at and under y with the support block, so the fixture has
            // ground beneath it.
            Corridor.fill(terrain.level(), x, z, y, 4, support, out.sink());
        }

        /** Sets a block into the walk surface on the centre or side lane; skipped on half steps and stairs. */
        void inlay(Curve c, int i, int sigma, PathRules.Interval iv) {
            BlockState light = state(rules.material(iv.string("material", iv.module().equals("stepStone") ? "stone" : "light")));
            if (light == null) return;
            // Uses the centre lane on request, or when the half-width is under 1.5. Otherwise it
            // goes one block in from the walk edge on side sigma: width 5 gives half 2.5 and an
            // offset of 1.5.
            boolean centre = iv.string("lane", "sides").equals("center") || layout.half - 1.0 < 0.5;
            double d = centre ? 0.0 : (layout.half - 1.0) * sigma;
            int x = (int) Math.floor(c.x[i] + c.tz[i] * d);
            int z = (int) Math.floor(c.z[i] - c.tx[i] * d);
            Cell cell = layout.get(x, z);
            // Only band-0 cells qualify.
            if (cell == null || cell.band != 0) return;
            int hl = profile.level(cell);
            Direction up = profile.uphill(cell);
            if ((hl & 1) != 0 || up != null && isStair(cell, hl, up)) return;
            // Step stones rank as walk blocks and replace the surface because they are written
            // later; other inlays rank as LIGHT.
            out.put(new BlockPos(x, Math.floorDiv(hl, 2), z), light,
                    iv.module().equals("stepStone") ? PathBlock.Kind.PLACE : PathBlock.Kind.LIGHT);
        }

        void decoration(Curve c, int i, int sigma, PathRules.Interval iv) {
            if (profile.bridge[c.index][i] || profile.tunnel[c.index][i]) return;
            BlockState block = state(rules.material(iv.string("material", "decoration")));
            // A material that does not resolve skips the anchor search, so no column is claimed.
            int[] cell = block == null ? null : anchor(c, i, sigma, false);
            if (cell == null) return;
            int y = profile.pathY(c.index, i);
            occupied.add(key(cell[0], cell[1]));
            groundUnder(cell[0], cell[1], y);
            out.put(new BlockPos(cell[0], y + 1, cell[1]), block, PathBlock.Kind.DECO);
        }

        /** Bench of two stair seats between two open trapdoor armrests, in a row along the path. */
        void bench(Curve c, int i, int sigma, PathRules.Interval iv) {
            if (profile.bridge[c.index][i] || profile.tunnel[c.index][i]) return;
            int[] cell = anchor(c, i, sigma, false);
            if (cell == null) return;
            // The bench row runs along the block axis nearest the tangent, always toward +x or +z.
            Direction along = Math.abs(c.tx[i]) >= Math.abs(c.tz[i]) ? Direction.EAST : Direction.SOUTH;
            double nx = sigma * c.tz[i];
            double nz = -sigma * c.tx[i];
            // Seats face the side normal's sign on the cross axis, away from the path.
            Direction outward = along == Direction.EAST ? (nz >= 0 ? Direction.SOUTH : Direction.NORTH)
                    : (nx >= 0 ? Direction.EAST : Direction.WEST);
            int[][] cells = new int[4][];
            for (int k = -1; k <= 2; k++) {
                int x = cell[0] + along.m_122429_() * k;
                int z = cell[1] + along.m_122431_() * k;
                // All four columns must be free non-path cells; any clash drops the whole bench
                // before anything is written.
                if (layout.isPath(x, z) || occupied.contains(key(x, z))) return;
                cells[k + 1] = new int[] {x, z};
            }
            // The seat comes from the bench material, default oak stairs, with a fixed block when
            // no stair form exists.
            BlockState seat = stair(orDefault(rules.material(iv.string("material", "bench")), "oak_stairs"));
            if (seat == null) seat = Blocks.f_50086_.m_49966_();
            int y = profile.pathY(c.index, i);
            Block trapdoor = woodBlock("_trapdoor", Blocks.f_50216_);
            for (int k = 0; k < 4; k++) {
                int x = cells[k][0];
                int z = cells[k][1];
                occupied.add(key(x, z));
                groundUnder(x, z, y);
                BlockPos pos = new BlockPos(x, y + 1, z);
                // The middle two columns are seats; the ends, k = 0 and 3, are armrests.
                if (k == 1 || k == 2) {
                    out.put(pos, seat.m_61124_(StairBlock.f_56841_, outward).m_61124_(StairBlock.f_56842_, Half.BOTTOM), PathBlock.Kind.DECO);
                } else {
                    Direction away = k == 0 ? along.m_122424_() : along; // armrests face outward at both ends
                    out.put(pos, trapdoor.m_49966_().m_61124_(TrapDoorBlock.f_54117_, away).m_61124_(TrapDoorBlock.f_57514_, true).m_61124_(TrapDoorBlock.f_57515_, Half.BOTTOM), PathBlock.Kind.DECO);
                }
            }
        }

        /** Three-cell bed along the path, each cell topped with a plant. */
        void flowerBed(Curve c, int i, int sigma, PathRules.Interval iv) {
            if (profile.bridge[c.index][i] || profile.tunnel[c.index][i]) return;
            int[] cell = anchor(c, i, sigma, false);
            if (cell == null) return;
            Direction along = Math.abs(c.tx[i]) >= Math.abs(c.tz[i]) ? Direction.EAST : Direction.SOUTH;
            int y = profile.pathY(c.index, i);
            BlockState bed = orDefault(state(rules.material(iv.string("material", "bed"))), Blocks.f_152544_);
            // Three columns along the row; blocked ones are skipped one by one, so a bed may come
            // out shorter.
            for (int k = -1; k <= 1; k++) {
                int x = cell[0] + along.m_122429_() * k;
                int z = cell[1] + along.m_122431_() * k;
                if (layout.isPath(x, z) || occupied.contains(key(x, z))) continue;
                occupied.add(key(x, z));
                // Support starts one block under the bed, which sits at walk level.
                if (readable(x, z)) Corridor.fill(terrain.level(), x, z, y - 1, 4, support, out.sink());
                out.put(new BlockPos(x, y, z), bed, PathBlock.Kind.DECO);
                // The centre column gets a fixed plant, and the ends get a hashed flower.
                BlockState plant = k == 0 ? Blocks.f_152542_.m_49966_() : flower(x, z);
                out.put(new BlockPos(x, y + 1, z), plant, PathBlock.Kind.DECO);
            }
        }

        /** Plants on about 45% of the free border cells where the ground takes a plant. */
        void flowerBorder(Cell c) {
            // Skips 55 of every 100 columns by hash salt 3, as well as occupied and unreadable
            // ones.
            if (!readable(c.x, c.z) || occupied.contains(c.key())
                    || Math.floorMod(hash(c.x, c.z, 3), 100) >= 45) return;
            int y = Math.floorDiv(profile.level(c), 2);
            LevelReader level = terrain.level();
            Integer blended = blendedTop.get(c.key());
            if (blended != null) { // this column was banked: judge the banked surface
                BlockState plant = plantFor(level.m_8055_(new BlockPos(c.x, blended, c.z)), c.x, c.z);
                if (plant != null) out.put(new BlockPos(c.x, blended + 1, c.z), plant, PathBlock.Kind.DECO);
                return;
            }
            for (int gy = y + 2; gy >= y - 2; gy--) { // short window: this column's own ground only
                BlockState ground = level.m_8055_(new BlockPos(c.x, gy, c.z));
                // Air and vegetation are looked through; the first other block decides, and the
                // loop returns after it whether or not a plant fits.
                if (ground.m_60795_() || GroundScan.isVegetation(ground)) continue;
                BlockState above = level.m_8055_(new BlockPos(c.x, gy + 1, c.z));
                BlockState plant = plantFor(ground, c.x, c.z);
                // A plant needs a suitable ground block and room above: air, or a block passing
                // the second state test with no fluid.
                if (plant != null && (above.m_60795_() || above.m_247087_() && above.m_60819_().m_76178_())) {
                    out.put(new BlockPos(c.x, gy + 1, c.z), plant, PathBlock.Kind.DECO);
                }
                return;
            }
        }

        @Nullable
        ResourceLocation pick(int x, int z, @Nullable String slot, @Nullable String slot2, int percent) {
            // The second material wins where the blended value is under percent. Averaging a hash
            // over 2×2-block groups with a per-block hash makes patches with ragged edges; percent
            // 30 picks the second material for values 0 to 29.
            ResourceLocation second = rules.material(slot2);
            if (second != null && percent > 0) {
                int blob = (Math.floorMod(hash(x >> 1, z >> 1, 11), 100) + Math.floorMod(hash(x, z, 13), 100)) / 2;
                if (blob < percent) return second;
            }
            return rules.material(slot);
        }

        Block woodBlock(String suffix, Block fallback) {
            // An explicit wood setting wins. Otherwise a bench material of minecraft:oak_stairs
            // yields minecraft:oak, and the suffix then gives minecraft:oak_wall_sign.
            String wood = rules.wood;
            if (wood == null) {
                // Without a wood setting, derive the wood from the bench stair id.
                ResourceLocation bench = rules.material("bench");
                if (bench != null && bench.m_135815_().endsWith("_stairs")) {
                    wood = bench.m_135827_() + ":" + bench.m_135815_().substring(0, bench.m_135815_().length() - "_stairs".length());
                }
            }
            if (wood != null) {
                // Ids that do not parse or are not registered return the fallback.
                ResourceLocation id = ResourceLocation.m_135820_(wood + suffix);
                if (id != null && ForgeRegistries.BLOCKS.containsKey(id)) return ForgeRegistries.BLOCKS.getValue(id);
            }
            return fallback;
        }
    }

    /** Deterministic column hash: plant and material choices are seed-free and order independent. */
    static int hash(int x, int z, int salt) {
        // Mixes column and salt with multiplies and xor-shifts; each salt gives a separate choice
        // for the same column: 3 borders, 5 flowers, 7 band plants, 9 plant kind, 11 and 13
        // material patches.
        int h = x * 0x45d9f3b ^ z * 0x119de1f3 ^ salt * 0x27d4eb2d;
        h = (h ^ (h >>> 15)) * 0x2c1b3c6d;
        h = (h ^ (h >>> 12)) * 0x297a2d39;
        return h ^ (h >>> 15);
    }

    /**
     * Eleven flower blocks; flower() picks one per column by hash salt 5.
     */
    private static final Block[] FLOWERS = {Blocks.f_50112_, Blocks.f_50111_, Blocks.f_50121_, Blocks.f_50120_,
            Blocks.f_50115_, Blocks.f_50114_, Blocks.f_50071_, Blocks.f_50116_, Blocks.f_50118_, Blocks.f_50119_,
            Blocks.f_50117_};

    static BlockState flower(int x, int z) {
        return FLOWERS[Math.floorMod(hash(x, z, 5), FLOWERS.length)].m_49966_();
    }

    @Nullable
    static BlockState plantFor(@Nullable BlockState ground, int x, int z) {
        if (ground == null) return null;
        // Six ground blocks take a flower. Two other ground blocks each take one of two plants,
        // the first about one time in three. Anything else takes none.
        if (ground.m_60713_(Blocks.f_50440_) || ground.m_60713_(Blocks.f_50493_) || ground.m_60713_(Blocks.f_50599_)
                || ground.m_60713_(Blocks.f_152544_) || ground.m_60713_(Blocks.f_152549_) || ground.m_60713_(Blocks.f_50546_)) {
            return flower(x, z);
        }
        if (ground.m_60713_(Blocks.f_50699_)) return (Math.floorMod(hash(x, z, 9), 3) == 0 ? Blocks.f_50700_ : Blocks.f_50654_).m_49966_();
        if (ground.m_60713_(Blocks.f_50690_)) return (Math.floorMod(hash(x, z, 9), 3) == 0 ? Blocks.f_50691_ : Blocks.f_50693_).m_49966_();
        return null;
    }

    /** Default state for a registered block id; leaves come out persistent. */
    @Nullable
    static BlockState state(@Nullable ResourceLocation id) {
        // Unregistered ids and the air block both give null, which callers treat as no material.
        if (id == null || !ForgeRegistries.BLOCKS.containsKey(id)) return null;
        Block block = ForgeRegistries.BLOCKS.getValue(id);
        if (block == null || block == Blocks.f_50016_) return null; // air means "no block"
        BlockState state = block.m_49966_();
        // States that carry the leaves property get it set true.
        return state.m_61138_(LeavesBlock.f_54419_) ? state.m_61124_(LeavesBlock.f_54419_, true) : state;
    }

    static BlockState orDefault(@Nullable BlockState state, Block fallback) {
        return state != null ? state : fallback.m_49966_();
    }

    /** The id if it resolves to a block, else the vanilla fallback id. */
    static ResourceLocation orDefault(@Nullable ResourceLocation id, String fallback) {
        // Falls back when the id is null or does not resolve through state().
        return id != null && state(id) != null ? id : new ResourceLocation("minecraft", fallback);
    }

    /** Stair form of the id: the block itself if it is a stair, else its derived stair variant, or null. */
    @Nullable
    static BlockState stair(@Nullable ResourceLocation id) {
        BlockState own = state(id);
        // A stair id is used as is; otherwise Materials.derive names the stair variant, which must
        // itself be a stair block.
        if (own != null && own.m_60734_() instanceof StairBlock) return own;
        BlockState derived = state(Materials.derive(id, Materials.Variant.STAIRS));
        return derived != null && derived.m_60734_() instanceof StairBlock ? derived : null;
    }

    /** Bottom slab form of the id, or null when there is none. */
    @Nullable
    static BlockState slab(@Nullable ResourceLocation id) {
        BlockState own = state(id);
        // The same for slabs, with the result forced to the bottom half.
        BlockState slab = own != null && own.m_60734_() instanceof SlabBlock ? own
                : state(Materials.derive(id, Materials.Variant.SLAB));
        return slab != null && slab.m_60734_() instanceof SlabBlock
                ? slab.m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM) : null;
    }
}
