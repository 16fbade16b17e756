/*
 * Builds a fence or wall along a path network in two stages and returns the result as sorted block
 * placements. The generate overloads fill in an empty crossing list or the network's own rule set.
 * They then build a Plan, which touches no world data and fixes the ribbon layout, gate spans,
 * post anchors, lamp posts and tower cells. A Survey of ground heights runs over that layout, and
 * all three go to emit. The Emitter walks line cells, then foot cells, then posts, then towers,
 * and reads the plan's gates and tower cells throughout, so the plan must be complete before
 * emitting. Tower cells stop line, foot and post output wherever a tower stands.
 */
package de.peldedor.blueprints.path;

import de.peldedor.blueprints.grammar.path.FenceRuleSets;
import de.peldedor.blueprints.grammar.path.PathRuleSets;
import de.peldedor.blueprints.terraform.corridor.Corridor;
import de.peldedor.blueprints.terraform.corridor.GroundScan;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Generates fences and walls along the lines of a {@link PathNetwork} from a
 * {@link FenceRules}, as {@link PathBlock} placements: body, caps,
 * crenellations, wall walks, gates, posts, lights and node towers.
 */
public final class FenceGenerator {

    /**
     * Everything is static, so no instance is ever made.
     */
    private FenceGenerator() {
    }

    public static List<PathBlock> generate(PathNetwork network, LevelReader level) {
        // With no crossing paths, no auto-gates are cut.
        return generate(network, List.of(), level);
    }

    public static List<PathBlock> generate(PathNetwork network, Collection<PathNetwork> crossing,
                                           LevelReader level) {
        // The rule set is the one FenceRuleSets picks for this network.
        return generate(network, FenceRuleSets.rulesFor(network), crossing, level);
    }

    public static List<PathBlock> generate(PathNetwork network, FenceRules rules,
                                           Collection<PathNetwork> crossing, LevelReader level) {
        // The plan reads only the network and rules; terrain is first read by the survey and the
        // emitter.
        Plan plan = new Plan(network, rules, crossing);
        PathGenerator.Terrain terrain = PathGenerator.Terrain.of(level);
        PathGenerator.Survey survey = new PathGenerator.Survey(plan.layout);
        // Survey ground heights feed hints, segment tops, posts and towers in the emitter, so the
        // survey runs here before emit, with the largest int as its second argument.
        survey.run(terrain, Integer.MAX_VALUE);
        // The terrain's chunk-availability predicate becomes the one the emitter's readable check
        // tests.
        return emit(plan, survey, terrain, terrain.chunkAvailable());
    }

    /** A gated opening over {@code [s0, s1)} of the curve arc. */
    record Span(int curve, double s0, double s1, FenceRules.GateType type) {
        boolean contains(int c, double s) {
            // The span is half-open, so neighbouring spans never both claim a sample: [3, 5) holds
            // s = 3 and 4.9 but not 5.
            return c == curve && s >= s0 && s < s1;
        }
    }

    /**
     * Stage one, pure: the ribbon layout of the line, the gate openings, the
     * post positions and the cells covered by node towers.
     */
    public static final class Plan {
        final FenceRules rules;
        /**
         * This is a path ribbon, where band 0 cells are the line itself and band 1 cells are the
         * foot strip beside it.
         */
        final PathGenerator.Layout layout;
        /**
         * Kept sorted by curve, then start, once gates() returns, and read by posts() and the
         * emitter through gateAt.
         */
        final List<Span> gates = new ArrayList<>();
        /** Post anchors {curve, sample}. */
        final List<int[]> posts = new ArrayList<>();
        /** Indices into {@link #posts} that double as lamp posts. */
        final Set<Integer> lightPosts = new HashSet<>();
        /**
         * Packed x/z keys from PathGenerator.key of every cell within a node tower's radius.
         */
        final Set<Long> towerCells = new HashSet<>();
        /** Per curve: +1 when the outer rim lies on the +normal side. */
        final int[] outer;

        public Plan(PathNetwork network, FenceRules rules, Collection<PathNetwork> crossing) {
            this.rules = rules;
            PathRules line = new PathRules();
            // The fence is laid out as a path whose walk width is the thickness clamped to 1..5:
            // thickness 7 gives 5 and thickness 0 gives 1. Plazas, blending and signposts are all
            // switched off.
            line.walkWidth = Math.max(1, Math.min(5, rules.thickness));
            line.plazas = false;
            line.blend = 0;
            line.signposts = false;
            line.curveSmoothing = rules.curveSmoothing;
            // Copies the fence's materials so PathGenerator can resolve the same slots.
            line.materials.putAll(rules.materials);
            this.layout = new PathGenerator.Layout(network, line);

            // The outer rim: probe 1.5 blocks off each curve's midpoint.
            this.outer = new int[layout.curves.size()];
            // The probe sits on the +normal side (tz, -tx): a tangent (1, 0) puts it 1.5 blocks
            // toward -z. If that point lies inside the outline, the outer rim is the other side
            // and the sign is -1.
            for (PathGenerator.Curve c : layout.curves) {
                int mid = c.n / 2;
                double px = c.x[mid] + c.tz[mid] * 1.5;
                double pz = c.z[mid] - c.tx[mid] * 1.5;
                outer[c.index] = inside(px, pz) ? -1 : 1;
            }

            // Gates must exist before posts, because posts() adds jambs at gate ends and drops any
            // spot inside a gate.
            gates(network, crossing);
            posts();

            // Node towers: collect the cells within the tower radius.
            if (rules.towers) {
                // Nodes with no attached curve ends get no tower. The scan box reaches r + 1
                // around the centre, and a cell is kept when its centre lies within r + 0.5: with
                // r = 2 and the centre at (0.5, 0.5), cell (2, 0) is 2.0 away and kept, while cell
                // (2, 2) is about 2.83 away and left out.
                for (PathGenerator.NodeInfo info : layout.nodes.values()) {
                    if (info.ends.isEmpty()) {
                        continue;
                    }
                    int r = rules.towerRadius;
                    for (int x = (int) Math.floor(info.cx - r - 1); x <= info.cx + r + 1; x++) {
                        for (int z = (int) Math.floor(info.cz - r - 1); z <= info.cz + r + 1; z++) {
                            if (Math.hypot(x + 0.5 - info.cx, z + 0.5 - info.cz) <= r + 0.5) {
                                towerCells.add(PathGenerator.key(x, z));
                            }
                        }
                    }
                }
            }
        }

        public PathGenerator.Layout layout() {
            return layout;
        }

        /**
         * Even-odd ray cast toward +x over every segment of every curve, treating all curves as
         * one outline. A segment with az == bz fails the first test, so the division is never
         * reached for horizontal segments.
         */
        boolean inside(double x, double z) {
            boolean in = false;
            for (PathGenerator.Curve c : layout.curves) {
                for (int i = 0; i + 1 < c.n; i++) {
                    double ax = c.x[i];
                    double az = c.z[i];
                    double bx = c.x[i + 1];
                    double bz = c.z[i + 1];
                    if ((az > z) != (bz > z) && x < ax + (z - az) * (bx - ax) / (bz - az)) {
                        in = !in;
                    }
                }
            }
            return in;
        }

        private void gates(PathNetwork network, Collection<PathNetwork> crossing) {
            // Gates placed on the line itself.
            for (PathNetwork.Gate g : network.gates) {
                // The span only goes on curves built from the edge the gate sits on, so a gate can
                // yield one span per such curve.
                for (PathGenerator.Curve c : layout.curves) {
                    if (!g.on(c.edge)) {
                        continue;
                    }
                    FenceRules.GateType type = rules.gateType;
                    if (g.type() != null) {
                        try {
                            // Locale.ROOT keeps the upper-casing independent of the default
                            // locale, so names like "arch" match the enum constants.
                            type = FenceRules.GateType.valueOf(g.type().toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ignored) {
                            // Unknown type names stay on the line's default.
                        }
                    }
                    // DOUBLE gates are at least two wide. The span is centred on the gate's arc
                    // position: s = 10 with width 3 gives [8.5, 11.5).
                    int width = type == FenceRules.GateType.DOUBLE ? Math.max(2, g.width()) : g.width();
                    gates.add(new Span(c.index, g.s() - width / 2.0, g.s() + width / 2.0, type));
                }
            }
            // Auto-gates: an opening wherever a crossing path meets the line.
            if (rules.autoGates) {
                // Only networks of kind PATH cut openings; other kinds are skipped.
                for (PathNetwork path : crossing) {
                    if (path.kind != PathNetwork.Kind.PATH) {
                        continue;
                    }
                    // The opening width is the crossing path's walk width, never below 1.
                    int width = Math.max(1, PathRuleSets.rulesFor(path).walkWidth);
                    for (PathNetwork.Edge e : path.edges) {
                        // Each crossing edge becomes a polyline, and every polyline segment is
                        // tested against every curve segment, so the cost grows with both sample
                        // counts.
                        List<PathNetwork.Sample> ps = path.sample(e, 0.5);
                        for (PathGenerator.Curve c : layout.curves) {
                            for (int i = 0; i + 1 < c.n; i++) {
                                for (int j = 0; j + 1 < ps.size(); j++) {
                                    double t = intersect(c.x[i], c.z[i], c.x[i + 1], c.z[i + 1],
                                            ps.get(j), ps.get(j + 1));
                                    if (t < 0) {
                                        continue;
                                    }
                                    // The segment parameter becomes arc length by linear
                                    // interpolation: s[i] = 4, s[i+1] = 5 and t = 0.25 give s =
                                    // 4.25.
                                    double s = c.s[i] + t * (c.s[i + 1] - c.s[i]);
                                    // A crossing at or next to an existing gate needs no second opening.
                                    boolean known = gates.stream().anyMatch(g ->
                                            g.curve() == c.index && s >= g.s0() - 1 && s <= g.s1() + 1);
                                    if (known) {
                                        continue;
                                    }
                                    // Paths wider than two blocks get a plain OPENING unless the
                                    // auto type is ARCH or PORTCULLIS, which stay as configured.
                                    FenceRules.GateType type = width > 2
                                            && rules.autoGateType != FenceRules.GateType.ARCH
                                            && rules.autoGateType != FenceRules.GateType.PORTCULLIS
                                            ? FenceRules.GateType.OPENING : rules.autoGateType;
                                    // An auto span adds half a block on each side: width 2 at s =
                                    // 10 gives [8.5, 11.5). The known check above also sees spans
                                    // added earlier in this loop, so a second crossing within a
                                    // block of one needs no new opening.
                                    gates.add(new Span(c.index, s - width / 2.0 - 0.5, s + width / 2.0 + 0.5, type));
                                }
                            }
                        }
                    }
                }
            }
            // gateAt returns the first matching span, so overlapping spans resolve to the one with
            // the lowest start.
            gates.sort(Comparator.comparingInt(Span::curve).thenComparingDouble(Span::s0));
        }

        /** Parameter on segment ax/az-bx/bz where it crosses p-q, else -1. */
        private static double intersect(double ax, double az, double bx, double bz,
                                        PathNetwork.Sample p, PathNetwork.Sample q) {
            // Solves a + t·r = p + u·s, where den is the 2D cross product of r and s. With a =
            // (0,0), b = (2,0), p = (1,-1) and q = (1,1), den = 4 and t = u = 0.5.
            double px = p.x();
            double pz = p.z();
            double rx = bx - ax;
            double rz = bz - az;
            double sx = q.x() - px;
            double sz = q.z() - pz;
            double den = rx * sz - rz * sx;
            // Parallel or nearly parallel segments report no crossing.
            if (Math.abs(den) < 1.0e-12) {
                return -1;
            }
            double t = ((px - ax) * sz - (pz - az) * sx) / den;
            double u = ((px - ax) * rz - (pz - az) * rx) / den;
            // Both parameters are half-open in [0, 1), so a crossing at a shared vertex is counted
            // on one side only.
            return t >= 0 && t < 1 && u >= 0 && u < 1 ? t : -1;
        }

        Span gateAt(int curve, double s) {
            // Linear scan; null means the sample is not inside any opening.
            for (Span g : gates) {
                if (g.contains(curve, s)) {
                    return g;
                }
            }
            return null;
        }

        private void posts() {
            // Shared across all curves, so curves meeting at one node yield a single post on that
            // block.
            Set<Long> seen = new HashSet<>();
            for (PathGenerator.Curve c : layout.curves) {
                List<Integer> spots = new ArrayList<>();
                if (rules.postsAtNodes) {
                    spots.add(0);
                    spots.add(c.n - 1);
                }
                if (rules.postEvery > 0) {
                    // The curve is split into round(length / postEvery) fields, at least one:
                    // length 20 with postEvery 6 gives 3 fields and posts at s ≈ 6.67 and 13.33.
                    int fields = Math.max(1, (int) Math.round(c.length / rules.postEvery));
                    for (int k = 1; k < fields; k++) {
                        spots.add(c.sampleAt(c.length * k / fields));
                    }
                }
                // Jambs always frame an opening, whatever the spacing says.
                for (Span g : gates) {
                    // Jambs sit half a block outside each span, clamped to the curve's arc range.
                    if (g.curve() == c.index) {
                        spots.add(c.sampleAt(Math.max(0, g.s0() - 0.5)));
                        spots.add(c.sampleAt(Math.min(c.length, g.s1() + 0.5)));
                    }
                }
                // Ascending sample order keeps the lamp spacing measured along the arc.
                spots.sort(Integer::compare);
                double lastLight = -1.0e9;
                for (int i : spots) {
                    // Any spot inside an opening is dropped, including a node end that falls in a
                    // gate.
                    if (gateAt(c.index, c.s[i]) != null) {
                        continue;
                    }
                    long key = PathGenerator.key((int) Math.floor(c.x[i]), (int) Math.floor(c.z[i]));
                    // A spot whose block already holds a post, from this curve or an earlier one,
                    // is skipped.
                    if (!seen.add(key)) {
                        continue;
                    }
                    posts.add(new int[]{c.index, i});
                    boolean node = i == 0 || i == c.n - 1;
                    // When lighting is on, node ends are always lit. Other posts are lit only when
                    // they lie at least lightEvery along the arc from the last lit post on this
                    // curve. Starting lastLight at -1e9 lights the first qualifying post.
                    if (rules.light != FenceRules.Light.NONE
                            && (node || c.s[i] - lastLight >= rules.lightEvery)) {
                        lightPosts.add(posts.size() - 1);
                        lastLight = c.s[i];
                    }
                }
            }
        }
    }

    /**
     * Takes a finished plan and survey; every placement goes through one Out, which is built over
     * the chunk predicate and returns the placements sorted.
     */
    public static List<PathBlock> emit(Plan plan, PathGenerator.Survey survey,
                                       PathGenerator.Terrain terrain, LongPredicate chunks) {
        PathGenerator.Out out = new PathGenerator.Out(chunks);
        new Emitter(plan, survey, terrain, out).run();
        return out.sorted();
    }

    /** Stage two: body, crown, gates, walkway, feet, posts, lights, towers. */
    private static final class Emitter {
        /**
         * Every field is fixed at construction; only segmentTops is filled in afterwards, inside
         * the constructor.
         */
        final Plan plan;
        final FenceRules rules;
        final PathGenerator.Layout layout;
        final PathGenerator.Survey survey;
        final PathGenerator.Terrain terrain;
        final PathGenerator.Out out;
        /** Per curve: absolute wall top per segment. */
        final Map<Integer, int[]> segmentTops = new HashMap<>();

        Emitter(Plan plan, PathGenerator.Survey survey, PathGenerator.Terrain terrain,
                PathGenerator.Out out) {
            this.plan = plan;
            this.rules = plan.rules;
            this.layout = plan.layout;
            this.survey = survey;
            this.terrain = terrain;
            this.out = out;
            // Segment tops exist only when segment > 1, and top() and tower() read them only in
            // that case.
            if (rules.segment > 1) {
                for (PathGenerator.Curve c : layout.curves) {
                    segmentTops.put(c.index, segmentTops(c));
                }
            }
        }

        boolean readable(int x, int z) {
            // Both tests must pass: the terrain column must be available, and the chunk predicate
            // must accept the packed key of chunk x >> 4, z >> 4.
            return terrain.available(x, z)
                    && out.chunks.test(ChunkPos.m_45589_(x >> 4, z >> 4));
        }

        /** Per-segment wall tops: segment peak + height, gaps filled from neighbours, step-limited. */
        private int[] segmentTops(PathGenerator.Curve c) {
            // There are ceil(length / segment) segments, at least one, matching the clamp in
            // segment(). Each top is the highest usable ground in its segment plus the wall
            // height, so segments with no ground start as MIN_VALUE.
            int count = Math.max(1, (int) Math.ceil(c.length / rules.segment));
            int[] tops = new int[count];
            int[] ground = survey.ground[c.index];
            for (int k = 0; k < count; k++) {
                int max = Integer.MIN_VALUE;
                for (int i = 0; i < c.n; i++) {
                    // Integer.MIN_VALUE and Survey.UNKNOWN mark samples with no usable ground, here
                    // and wherever survey.ground is read.
                    if (segment(c, i) == k && ground[i] != PathGenerator.Survey.UNKNOWN
                            && ground[i] != Integer.MIN_VALUE) {
                        max = Math.max(max, ground[i]);
                    }
                }
                tops[k] = max == Integer.MIN_VALUE ? Integer.MIN_VALUE : max + rules.height;
            }
            // Empty segments first copy the top before them, then the backward pass fills a
            // leading run from the top after it.
            for (int k = 1; k < count; k++) {
                if (tops[k] == Integer.MIN_VALUE) {
                    tops[k] = tops[k - 1];
                }
            }
            for (int k = count - 2; k >= 0; k--) {
                if (tops[k] == Integer.MIN_VALUE) {
                    tops[k] = tops[k + 1];
                }
            }
            // If no segment had usable ground, every top stays MIN_VALUE and step limiting is
            // skipped.
            if (tops[0] == Integer.MIN_VALUE) {
                return tops;
            }
            // Both passes only raise low tops, until neighbouring tops differ by at most step:
            // [70, 60, 72] with step 2 becomes [70, 68, 72] forward and [70, 70, 72] backward.
            int step = Math.max(1, rules.maxStep);
            for (int k = 1; k < count; k++) {
                tops[k] = Math.max(tops[k], tops[k - 1] - step);
            }
            for (int k = count - 2; k >= 0; k--) {
                tops[k] = Math.max(tops[k], tops[k + 1] - step);
            }
            return tops;
        }

        int segment(PathGenerator.Curve c, int sample) {
            // floor(s / segment) is clamped to the last index, so the curve's far end stays in
            // range: length 8 with segment 4 sends s = 8 to segment 1, not 2.
            return Math.min((int) Math.ceil(c.length / rules.segment) - 1,
                    (int) Math.floor(c.s[sample] / rules.segment));
        }

        @Nullable
        Integer ground(int x, int z, int hint) {
            // A column only counts as ground when its top block is natural or the column is wet;
            // otherwise null, and callers skip the cell.
            GroundScan.Column col = GroundScan.scan(terrain.level(), x, z, hint);
            if (col.ground() == Integer.MIN_VALUE) {
                return null;
            }
            BlockState top = terrain.level().m_8055_(new BlockPos(x, col.ground(), z));
            return Corridor.isNatural(top) || col.wet() ? col.ground() : null;
        }

        int hint(PathGenerator.Cell c) {
            // Falls back from the surveyed ground at the cell's sample to the height of the curve
            // edge's start node, then to 64 if that node is missing.
            int g = survey.ground[c.curve][c.sample];
            if (g != PathGenerator.Survey.UNKNOWN && g != Integer.MIN_VALUE) {
                return g;
            }
            PathGenerator.Curve curve = layout.curves.get(c.curve);
            PathNetwork.Node a = layout.network.node(curve.edge.from());
            return a == null ? 64 : a.pos().m_123342_();
        }

        int top(PathGenerator.Cell c, int g) {
            // A segmented top never sinks below one block above the local ground: segment top 70
            // over ground 72 gives 73.
            if (rules.segment > 1) {
                int[] tops = segmentTops.get(c.curve);
                int t = tops[segment(layout.curves.get(c.curve), c.sample)];
                return Math.max(t, g + 1);
            }
            return g + rules.height;
        }

        void run() {
            // Line cells come first, then foot cells, then posts and towers, so posts and tower
            // blocks are emitted after the wall body at the same positions.
            for (PathGenerator.Cell c : layout.sorted) {
                if (c.band == 0 && !plan.towerCells.contains(c.key())) {
                    line(c);
                }
            }
            for (PathGenerator.Cell c : layout.sorted) {
                if (c.band == 1 && !plan.towerCells.contains(c.key())) {
                    foot(c);
                }
            }
            for (int p = 0; p < plan.posts.size(); p++) {
                post(plan.posts.get(p), plan.lightPosts.contains(p));
            }
            if (rules.towers) {
                for (PathGenerator.NodeInfo info : layout.nodes.values()) {
                    if (!info.ends.isEmpty()) {
                        tower(info);
                    }
                }
            }
        }

        void line(PathGenerator.Cell c) {
            // A line cell is skipped when unreadable, when it has no natural or wet ground, or
            // when anything built stands from g + 1 to top + 2, the reach of a merlon with its
            // cap.
            if (!readable(c.x, c.z)) {
                return;
            }
            Integer ground = ground(c.x, c.z, hint(c));
            if (ground == null) {
                return;
            }
            int g = ground;
            PathGenerator.Curve curve = layout.curves.get(c.curve);
            double s = curve.s[c.sample];
            int top = top(c, g);
            if (blockedByBuild(c.x, c.z, g + 1, top + 2)) {
                return;
            }
            Direction along = PathGenerator.dominant(curve.tx[c.sample], curve.tz[c.sample]);

            // Inside an opening, gate() replaces the whole body for this cell.
            Span gate = plan.gateAt(c.curve, s);
            if (gate != null) {
                gate(c, g, top, gate, curve, along);
                return;
            }

            // The parity of the block-floored arc position gives the one-block rhythm of pickets
            // and crenellations.
            boolean even = Math.floorMod((int) Math.floor(s), 2) == 0;
            switch (rules.pattern) {
                case RAIL -> {
                    // A rail has one bar at g + 2 and a second at the full height only when that
                    // is 3 or more, with air left below and between.
                    BlockState rail = axis(state(rules.bodySlot), along.m_122434_());
                    put(c, g + 2, rail, PathBlock.Kind.PLACE);
                    if (rules.height >= 3) {
                        put(c, g + rules.height, rail, PathBlock.Kind.PLACE);
                    }
                    return;
                }
                case PANEL -> {
                    // Trapdoors stand open, facing across the run; everything else is plain.
                    BlockState panel = state(rules.bodySlot);
                    Direction normal = along.m_122427_();
                    if (panel != null && panel.m_60734_() instanceof TrapDoorBlock) {
                        panel = panel.m_61124_(TrapDoorBlock.f_57514_, true)
                                .m_61124_(TrapDoorBlock.f_54117_, normal);
                    }
                    // Panels fill every block from g + 1 to top.
                    for (int y = g + 1; y <= top; y++) {
                        put(c, y, panel, PathBlock.Kind.PLACE);
                    }
                    return;
                }
                default -> {
                }
            }

            // Odd pickets stand one lower but keep at least one block: g = 64 and top = 67 give
            // 66.
            int bodyTop = rules.pattern == FenceRules.Pattern.PICKET && !even
                    ? Math.max(g + 1, top - 1) : top;
            for (int y = g + 1; y <= bodyTop; y++) {
                // The base course only appears when the body is taller than baseHeight: baseHeight
                // 1 with g = 64 and bodyTop 67 puts base material at y = 65 only.
                boolean base = rules.baseSlot != null && y <= g + rules.baseHeight
                        && bodyTop - g > rules.baseHeight;
                BlockState st = base ? state(rules.baseSlot) : body(c.x, y, c.z);
                if (rules.pattern == FenceRules.Pattern.PALISADE) {
                    st = axis(st, Direction.Axis.Y);
                }
                put(c, y, st, PathBlock.Kind.PLACE);
            }

            // The outer-edge test is only made for walls two or more thick; thin walls treat every
            // cell alike.
            boolean thick = rules.thickness >= 2;
            boolean outerEdge = thick && outerEdge(c, curve);
            if (thick && rules.wallWalk) {
                // Wall walk: the outer edge gets a parapet, the other cells are cleared above.
                if (outerEdge) {
                    // The parapet sits one above the body; on even positions capOr adds a cap, or
                    // another body block when there is no cap slot.
                    put(c, bodyTop + 1, body(c.x, bodyTop + 1, c.z), PathBlock.Kind.PLACE);
                    if (rules.crenellations && even) {
                        put(c, bodyTop + 2, capOr(body(c.x, bodyTop + 2, c.z), along), PathBlock.Kind.DECO);
                    }
                } else {
                    // Inner wall-walk cells clear three blocks above the body for the walkway.
                    clearAbove(c.x, c.z, bodyTop + 1, 3);
                }
                return;
            }
            if (rules.crenellations) {
                // Merlons stand on even positions; on thick walls they stand only on the outer
                // edge.
                if (even && (!thick || outerEdge)) {
                    put(c, bodyTop + 1, body(c.x, bodyTop + 1, c.z), PathBlock.Kind.PLACE);
                    if (rules.capSlot != null) {
                        put(c, bodyTop + 2, cap(along), PathBlock.Kind.DECO);
                    }
                }
                return;
            }
            if (rules.capSlot != null) {
                put(c, bodyTop + 1, cap(along), PathBlock.Kind.DECO);
            }
        }

        /** Does this line cell face the outer rim? */
        boolean outerEdge(PathGenerator.Cell c, PathGenerator.Curve curve) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // A side counts when its neighbour is outside the layout or is not a line cell.
                PathGenerator.Cell n = layout.get(c.x + d.m_122429_(), c.z + d.m_122431_());
                if (n == null || n.band != 0) {
                    // No line cell on that side: does it point to the outer rim?
                    double nx = curve.tz[c.sample] * plan.outer[curve.index];
                    // This is the outward normal (tz, -tx) times the plan's sign. With tangent (1,
                    // 0) and sign +1 it is (0, -1), so a side stepping toward -z gives a dot of 1
                    // and qualifies. The 0.3 threshold rejects sides running roughly along the
                    // line.
                    double nz = -curve.tx[c.sample] * plan.outer[curve.index];
                    if (d.m_122429_() * nx + d.m_122431_() * nz > 0.3) {
                        return true;
                    }
                }
            }
            return false;
        }

        void gate(PathGenerator.Cell c, int g, int top, Span gate, PathGenerator.Curve curve,
                  Direction along) {
            // A body of four or more blocks counts as a wall; shorter ones are fences.
            boolean wall = top - g >= 4;
            int open = switch (gate.type()) {
                case ARCH -> 3;
                case PORTCULLIS -> 4;
                default -> wall ? 3 : top - g; // low fences open their full height
            };
            // The opening never exceeds the body height but is at least two: a fence with top - g
            // = 2 opens 2, and a portcullis in a wall with top - g = 5 opens 4.
            open = Math.min(open, Math.max(2, top - g));
            Direction normal = along.m_122427_();
            double s = curve.s[c.sample];
            // firstCell and lastCell mark samples within one block of the span's start or end.
            boolean firstCell = s < gate.s0() + 1;
            boolean lastCell = s >= gate.s1() - 1;
            for (int y = g + 1; y <= g + open; y++) {
                // Clear the opening; the bottom cell may take the gate block,
                // the top cell the portcullis bars or the arch stairs.
                BlockState st = Corridor.AIR;
                PathBlock.Kind kind = PathBlock.Kind.CLEAR;
                if (y == g + 1 && (gate.type() == FenceRules.GateType.GATE
                        || gate.type() == FenceRules.GateType.DOUBLE
                        || gate.type() == FenceRules.GateType.ARCH)) {
                    // GATE, DOUBLE and ARCH put a gate block in the bottom cell, using a default
                    // block when the slot is empty. A fence gate faces across the run, and the
                    // wall flag goes into its second property.
                    BlockState gateBlock = orDefault(state(rules.gateSlot), Blocks.f_50192_);
                    if (gateBlock.m_60734_() instanceof FenceGateBlock) {
                        gateBlock = gateBlock
                                .m_61124_(FenceGateBlock.f_54117_, normal)
                                .m_61124_(FenceGateBlock.f_53343_, wall);
                    }
                    st = gateBlock;
                    kind = PathBlock.Kind.DECO;
                } else if (y == g + open && wall && gate.type() == FenceRules.GateType.PORTCULLIS) {
                    // Walls with a PORTCULLIS get bars in the top cell of the opening.
                    st = Blocks.f_50183_.m_49966_();
                    kind = PathBlock.Kind.DECO;
                } else if (y == g + open && wall && gate.type() == FenceRules.GateType.ARCH
                        && (firstCell || lastCell) && gate.s1() - gate.s0() >= 2) {
                    // On walls, an ARCH at least two blocks long gets upside-down stairs at its
                    // two end cells, facing opposite directions along the run. Without a stair
                    // variant of the body, the cell is just cleared.
                    BlockState stair = PathGenerator.stair(rules.material(rules.bodySlot));
                    if (stair != null) {
                        Direction toward = firstCell ? along.m_122424_() : along;
                        st = stair.m_61124_(StairBlock.f_56841_, toward)
                                .m_61124_(StairBlock.f_56842_, Half.TOP);
                        kind = PathBlock.Kind.PLACE;
                    }
                }
                if (kind == PathBlock.Kind.CLEAR) {
                    // A CLEAR is only emitted where the level does not already report air.
                    if (!terrain.level().m_8055_(new BlockPos(c.x, y, c.z)).m_60795_()) {
                        put(c, y, st, kind);
                    }
                } else {
                    put(c, y, st, kind);
                }
            }
            // Wall body above the opening.
            for (int y = g + open + 1; y <= top && wall; y++) {
                // Fences get nothing above the opening; walls continue their body up to the top.
                put(c, y, body(c.x, y, c.z), PathBlock.Kind.PLACE);
            }
            // Keep the crenellation rhythm over the opening.
            if (wall && rules.crenellations && Math.floorMod((int) Math.floor(s), 2) == 0) {
                // The merlon over the opening uses the same even rule as line(), so the battlement
                // stays unbroken.
                put(c, top + 1, body(c.x, top + 1, c.z), PathBlock.Kind.PLACE);
            }
        }

        void foot(PathGenerator.Cell c) {
            // Foot cells inside an opening get no plants or vines.
            if (!readable(c.x, c.z)) {
                return;
            }
            PathGenerator.Curve curve = layout.curves.get(c.curve);
            if (plan.gateAt(c.curve, curve.s[c.sample]) != null) {
                return;
            }
            // Each cell draws from its own salted hash, so a given cell always makes the same
            // choice: vines = 30 passes for hash values 0..29 mod 100.
            boolean vines = rules.vines > 0
                    && Math.floorMod(PathGenerator.hash(c.x, c.z, 21), 100) < rules.vines;
            boolean flowers = rules.flowers > 0
                    && Math.floorMod(PathGenerator.hash(c.x, c.z, 23), 100) < rules.flowers;
            if (!vines && !flowers) {
                return;
            }
            GroundScan.Column col = GroundScan.scan(terrain.level(), c.x, c.z, hint(c));
            // Dry natural columns only; wet or groundless feet get nothing.
            if (col.ground() == Integer.MIN_VALUE || col.wet()) {
                return;
            }
            int g = col.ground();
            if (flowers) {
                // The plant is chosen from the ground block and placed only into air.
                BlockState plant = PathGenerator.plantFor(
                        terrain.level().m_8055_(new BlockPos(c.x, g, c.z)), c.x, c.z);
                if (plant != null && terrain.level().m_8055_(new BlockPos(c.x, g + 1, c.z)).m_60795_()) {
                    put(c, g + 1, plant, PathBlock.Kind.DECO);
                }
            }
            if (vines) {
                // Vines hang against the first neighbouring line cell, if the body block is sturdy.
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    // Only the first horizontal neighbour that is a line cell is tried; both
                    // returns end the search whether or not a vine was placed.
                    PathGenerator.Cell wall = layout.get(c.x + d.m_122429_(), c.z + d.m_122431_());
                    if (wall != null && wall.band == 0) {
                        BlockState body = state(rules.bodySlot);
                        if (body != null && body.m_60838_(terrain.level(), BlockPos.f_121853_)) {
                            // Length is 1 + hash mod max(1, height - 1). Vines hang down from this
                            // foot's ground plus the wall height, stay above g + 1, and only fill
                            // air.
                            int len = 1 + Math.floorMod(
                                    PathGenerator.hash(c.x, c.z, 25), Math.max(1, rules.height - 1));
                            int topY = g + rules.height;
                            for (int y = topY; y > topY - len && y > g + 1; y--) {
                                if (terrain.level().m_8055_(new BlockPos(c.x, y, c.z)).m_60795_()) {
                                    put(c, y, Blocks.f_50191_.m_49966_()
                                            .m_61124_(VineBlock.m_57883_(d), true), PathBlock.Kind.DECO);
                                }
                            }
                            return;
                        }
                        return;
                    }
                }
            }
        }

        void post(int[] spot, boolean light) {
            PathGenerator.Curve curve = layout.curves.get(spot[0]);
            int i = spot[1];
            int cx = (int) Math.floor(curve.x[i]);
            int cz = (int) Math.floor(curve.z[i]);
            // With no post block, only a light-only post goes ahead; it places no body blocks but
            // still computes maxTop, so the lamp sits where the post top would be.
            BlockState post = state(rules.postSlot);
            if (post == null && !light) {
                return;
            }
            // postSize is clamped to 1..3, so half is 0 for sizes 1 and 2 (a 1×1 post) and 1 for
            // size 3 (a 3×3 post).
            int half = (Math.max(1, Math.min(3, rules.postSize)) - 1) / 2;
            int maxTop = Integer.MIN_VALUE;
            for (int dx = -half; dx <= half; dx++) {
                for (int dz = -half; dz <= half; dz++) {
                    int x = cx + dx;
                    int z = cz + dz;
                    if (plan.towerCells.contains(PathGenerator.key(x, z))) {
                        // A single tower cell anywhere in the footprint cancels the whole post,
                        // cap and light included.
                        return; // the tower takes the post's place
                    }
                    PathGenerator.Cell cell = layout.get(x, z);
                    // Every column uses the anchor sample's surveyed ground as its scan hint, and
                    // the column is skipped when the survey has none.
                    int hintY = survey.ground[curve.index][i];
                    if (hintY == PathGenerator.Survey.UNKNOWN || hintY == Integer.MIN_VALUE
                            || !readable(x, z)) {
                        continue;
                    }
                    Integer ground = ground(x, z, hintY);
                    if (ground == null) {
                        continue;
                    }
                    // Off the line, the post takes its top from the centre cell.
                    PathGenerator.Cell ref = cell != null && cell.curve >= 0 ? cell : layout.get(cx, cz);
                    // The top follows the wall top of the line cell under the column, or of the
                    // centre cell, plus postExtra; with neither, it is ground + height.
                    int top = (ref != null && ref.curve >= 0 ? top(ref, ground) : ground + rules.height)
                            + rules.postExtra;
                    // Posts never cut through built structures.
                    if (blockedByBuild(x, z, ground + 1, top)) {
                        continue;
                    }
                    for (int y = ground + 1; y <= top && post != null; y++) {
                        out.put(new BlockPos(x, y, z), post, PathBlock.Kind.DECO);
                    }
                    maxTop = Math.max(maxTop, top);
                }
            }
            // The cap and lamp need at least one placed column and a readable centre.
            if (maxTop == Integer.MIN_VALUE || !readable(cx, cz)) {
                return;
            }
            // The cap layer spans the footprint at the highest column top + 1, and the lamp goes
            // above the cap, or directly at maxTop + 1 without one.
            int y = maxTop + 1;
            if (rules.postCapSlot != null) {
                BlockState cap = slabOr(rules.postCapSlot);
                if (cap != null) {
                    for (int dx = -half; dx <= half; dx++) {
                        for (int dz = -half; dz <= half; dz++) {
                            out.put(new BlockPos(cx + dx, y, cz + dz), cap, PathBlock.Kind.DECO);
                        }
                    }
                    y++;
                }
            }
            if (light) {
                BlockState lamp = switch (rules.light) {
                    case TORCH -> Blocks.f_50081_.m_49966_();
                    case SOUL_LANTERN -> Blocks.f_50682_.m_49966_();
                    // The default lantern has its LanternBlock property set false here; the
                    // tower's inner lantern sets it true.
                    default -> Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false);
                };
                out.put(new BlockPos(cx, y, cz), lamp, PathBlock.Kind.LIGHT);
            }
        }

        void tower(PathGenerator.NodeInfo info) {
            int r = rules.towerRadius;
            BlockState stone = orDefault(state(rules.towerSlot), Blocks.f_50222_);
            // Walkway height: highest wall top among the approaches; the lowest ground seeds the scan.
            int walk = Integer.MIN_VALUE;
            // end[1] == 1 picks sample 0, and any other value picks the last sample.
            int lowest = Integer.MAX_VALUE;
            for (int[] end : info.ends) {
                PathGenerator.Curve c = layout.curves.get(end[0]);
                int i = end[1] == 1 ? 0 : c.n - 1;
                int g = survey.ground[c.index][i];
                if (g == PathGenerator.Survey.UNKNOWN || g == Integer.MIN_VALUE) {
                    // One approach without surveyed ground abandons the whole tower.
                    return;
                }
                int t = rules.segment > 1 ? segmentTops.get(c.index)[segment(c, i)] : g + rules.height;
                walk = Math.max(walk, t);
                lowest = Math.min(lowest, g);
            }
            // Example: walk 70 with towerExtra 4 gives top 74. The doorway gap covers 71–72, and
            // the interior clears 71–73.
            int top = walk + rules.towerExtra;
            // Line cells mark where the ring needs a doorway.
            Set<Long> lineCells = new HashSet<>();
            // Every line cell is collected, not just those near this node; only the ring's cells
            // are checked against the set.
            for (PathGenerator.Cell cell : layout.sorted) {
                if (cell.band == 0) {
                    lineCells.add(cell.key());
                }
            }
            for (int x = (int) Math.floor(info.cx - r - 1); x <= info.cx + r + 1; x++) {
                for (int z = (int) Math.floor(info.cz - r - 1); z <= info.cz + r + 1; z++) {
                    double d = Math.hypot(x + 0.5 - info.cx, z + 0.5 - info.cz);
                    if (d > r + 0.5 || !readable(x, z)) {
                        continue;
                    }
                    // Each column is scanned from the lowest approach ground as its hint.
                    GroundScan.Column col = GroundScan.scan(terrain.level(), x, z, lowest);
                    if (col.ground() == Integer.MIN_VALUE
                            || blockedByBuild(x, z, col.ground() + 1, top)) {
                        continue;
                    }
                    int g = col.ground();
                    // The ring is the outer band of the disc, from r - 0.5 to r + 0.5, so about
                    // one block thick.
                    boolean ring = d > r - 0.5;
                    if (ring) {
                        // Ring wall with a two-high doorway above the walkway where the line enters.
                        boolean door = lineCells.contains(PathGenerator.key(x, z));
                        for (int y = g + 1; y <= top; y++) {
                            if (door && y > walk && y <= walk + 2) {
                                continue;
                            }
                            out.put(new BlockPos(x, y, z), stone, PathBlock.Kind.PLACE);
                        }
                        // Ring cells with an even x + z add a merlon one above the top.
                        if (Math.floorMod(x + z, 2) == 0) {
                            out.put(new BlockPos(x, top + 1, z), stone, PathBlock.Kind.PLACE);
                        }
                    } else {
                        // Interior: solid up to the walkway floor, a roof at the top, air between and above.
                        for (int y = g + 1; y < walk; y++) {
                            // The interior is solid up to and including the walkway, then roofed
                            // at top. With towerExtra 1 or less, the count passed to clearAbove is
                            // zero or negative and nothing is cleared between.
                            out.put(new BlockPos(x, y, z), stone, PathBlock.Kind.PLACE);
                        }
                        out.put(new BlockPos(x, walk, z), stone, PathBlock.Kind.PLACE);
                        out.put(new BlockPos(x, top, z), stone, PathBlock.Kind.PLACE);
                        clearAbove(x, z, walk + 1, top - walk - 1);
                        clearAbove(x, z, top + 1, 3);
                    }
                }
            }
            // Inner light under the roof.
            if (rules.light != FenceRules.Light.NONE
                    && readable((int) Math.floor(info.cx), (int) Math.floor(info.cz))) {
                // The lantern hangs one below the roof at the centre block.
                out.put(new BlockPos((int) Math.floor(info.cx), top - 1, (int) Math.floor(info.cz)),
                        Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true),
                        PathBlock.Kind.LIGHT);
            }
        }

        /** Anything built (not air, vegetation, fluid or natural terrain) in the shaft? */
        boolean blockedByBuild(int x, int z, int from, int to) {
            // The shaft runs from from to to inclusive, and from > to reports nothing blocked. One
            // built block anywhere in it makes callers skip the entire column.
            for (int y = from; y <= to; y++) {
                BlockState st = terrain.level().m_8055_(new BlockPos(x, y, z));
                if (!st.m_60795_() && !GroundScan.isVegetation(st) && st.m_60819_().m_76178_()
                        && !Corridor.isNatural(st)) {
                    return true;
                }
            }
            return false;
        }

        void clearAbove(int x, int z, int from, int count) {
            // Clears count blocks starting at from, emitting only where the level does not already
            // report air; a count of zero or less does nothing.
            for (int y = from; y < from + count; y++) {
                if (!terrain.level().m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                    out.put(new BlockPos(x, y, z), Corridor.AIR, PathBlock.Kind.CLEAR);
                }
            }
        }

        void put(PathGenerator.Cell c, int y, @Nullable BlockState state, PathBlock.Kind kind) {
            // The state may be null, as in the RAIL and PANEL branches with an empty body slot; it
            // is passed to Out unchanged.
            out.put(new BlockPos(c.x, y, c.z), state, kind);
        }

        /** Body with the optional deterministic second material mixed in. */
        BlockState body(int x, int y, int z) {
            ResourceLocation second = rules.material(rules.bodySlot2);
            // Mixing y into the hash varies the second material within a column: bodyPercent 25
            // passes for hash values 0..24 mod 100. A second slot that resolves to no state falls
            // back to the primary body, then to the default block.
            if (second != null && rules.bodyPercent > 0
                    && Math.floorMod(PathGenerator.hash(x * 31 + y, z, 17), 100) < rules.bodyPercent) {
                BlockState st = state(rules.bodySlot2);
                if (st != null) {
                    return st;
                }
            }
            return orDefault(state(rules.bodySlot), Blocks.f_50132_);
        }

        BlockState cap(Direction along) {
            // Returns null when there is no cap slot, which is why callers check capSlot first.
            return capOr(null, along);
        }

        /** Cap slot as a slab, or the fallback when there is none; axis along the run. */
        BlockState capOr(@Nullable BlockState fallback, Direction along) {
            // A cap whose state has no axis property comes back unchanged from axis().
            BlockState cap = rules.capSlot == null ? null : slabOr(rules.capSlot);
            if (cap == null) {
                return fallback;
            }
            return axis(cap, along.m_122434_());
        }

        /** Slot as slab, falling back to the whole block when there is no slab. */
        @Nullable
        BlockState slabOr(String slot) {
            ResourceLocation id = rules.material(slot);
            BlockState slab = PathGenerator.slab(id);
            // Null when the slot resolves to neither a slab nor a block.
            return slab != null ? slab : PathGenerator.state(id);
        }

        /**
         * May be null, so callers either use orDefault or check before use.
         */
        @Nullable
        BlockState state(@Nullable String slot) {
            return PathGenerator.state(rules.material(slot));
        }

        static BlockState orDefault(@Nullable BlockState state, Block fallback) {
            // Uses the fallback block's default state.
            return state != null ? state : fallback.m_49966_();
        }

        /**
         * Only states carrying the tested axis property are changed; null and other states come
         * back as they are.
         */
        @Nullable
        static BlockState axis(@Nullable BlockState state, Direction.Axis axis) {
            if (state != null && state.m_61138_(BlockStateProperties.f_61365_)) {
                return state.m_61124_(BlockStateProperties.f_61365_, axis);
            }
            return state;
        }
    }
}
