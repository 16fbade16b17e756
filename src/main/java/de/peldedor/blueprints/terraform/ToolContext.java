package de.peldedor.blueprints.terraform;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.lock.LockSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Per-run execution context for a tool: the parameters, the gathered input
 * (points/shape/network), the sampler, the deterministic seed, the palette,
 * the result lists, and helpers for line sampling, bounds and seeded noise.
 */
public final class ToolContext {

    /** Results a tool fills in during a run. */
    public static final class Results {
        public final List<TerraformResult.FlowSample> flow = new ArrayList<>();
        public final List<BlockPos> waterfalls = new ArrayList<>();
        public final List<BlockPos> elevators = new ArrayList<>();
        public final List<BlockPos> obstructions = new ArrayList<>();
        public final List<LockSpec> lockSpecs = new ArrayList<>();
        public final List<TerraformResult.Lock> locks = new ArrayList<>();
        public final List<TerraformResult.Section> sections = new ArrayList<>();
        public final List<TerraformResult.Crossing> crossings = new ArrayList<>();
        /** Warning translation keys (table.architectblueprints.terraform.warn.*). */
        public final List<String> warnings = new ArrayList<>();

        /** Adds a warning key once. */
        public void warn(String key) {
            String full = "table.architectblueprints.terraform.warn." + key;
            // The list check keeps each warning once while keeping the order in which warnings
            // were first raised.
            if (!warnings.contains(full)) warnings.add(full);
        }
    }

    public final TerrainRuleSet.ToolParams p;
    /** The whole gathered input — points + shape for area tools, network for rivers. */
    public final TerraformInput in;
    public final TerrainSampler sampler;
    public final long seed;
    public final Palette palette;
    public final Results results;

    /** Height field a tool works on. */
    public Heightfield hf;
    /** The run's output; tools write through {@link ChangeSet#put}. */
    public ChangeSet out;
    /**
     * Tool-private slot: set by a tool in one phase and read back in a later one.
     */
    public Object state;

    ToolContext(TerrainRuleSet.ToolParams p, TerraformInput in, TerrainSampler sampler,
                long seed, Palette palette, Results results) {
        this.p = p;
        this.in = in;
        this.sampler = sampler;
        this.seed = seed;
        this.palette = palette;
        this.results = results;
    }

    /** The drawn area. */
    public Area area(Area.Shape fallback) {
        return Area.of(in.points(), in.shape(), fallback, p.i("radius", 8));
    }

    /**
     * Sampled polylines of the input. A network yields one polyline per edge;
     * a point list is chained into a single polyline through all its points,
     * smoothed by the {@code curve} parameter. Polylines with fewer than two
     * samples are dropped.
     */
    public List<List<PathNetwork.Sample>> lines(double step) {
        List<List<PathNetwork.Sample>> lines = new ArrayList<>();
        PathNetwork net = in.network();
        if (net != null) {
            for (PathNetwork.Edge e : net.edges) {
                List<PathNetwork.Sample> s = net.sample(e, step);
                if (s.size() >= 2) lines.add(s);
            }
            return lines;
        }
        List<BlockPos> pts = in.points();
        if (pts.size() < 2) return lines;
        PathNetwork chain = new PathNetwork();
        // The curve percentage is clamped to 0..100 before it is used as the chain's smoothing.
        chain.style.curveSmoothing = Math.max(0, Math.min(100, p.i("curve", 0)));
        int prev = -1;
        for (BlockPos pos : pts) {
            PathNetwork.Node n = prev < 0 ? chain.addNode(pos, true)
                    : chain.addNodeConnected(prev, pos, true);
            // If a node cannot be added, the chain ends at the last node that was added, and the
            // points after it are ignored.
            if (n == null) break;
            prev = n.id();
        }
        // glue the chain's edges into ONE polyline, re-basing s and skipping
        // the first sample of each following edge (shared with the previous one)
        List<PathNetwork.Sample> all = new ArrayList<>();
        double offset = 0;
        for (PathNetwork.Edge e : chain.edges) {
            List<PathNetwork.Sample> s = chain.sample(e, step);
            // Every edge after the first skips its sample 0, because that sample repeats the
            // previous edge's last point.
            for (int i = all.isEmpty() ? 0 : 1; i < s.size(); i++) {
                PathNetwork.Sample a = s.get(i);
                all.add(new PathNetwork.Sample(a.x(), a.y(), a.z(), a.tx(), a.tz(), a.s() + offset));
            }
            // The offset grows by each edge's final s value, so s keeps increasing along the glued
            // polyline; for example, edges of length 10 and 6 end at s = 16.
            if (!s.isEmpty()) offset += s.get(s.size() - 1).s();
        }
        if (all.size() >= 2) lines.add(all);
        return lines;
    }

    /** Bounding box of sampled lines (null when empty). */
    public static int[] bounds(List<List<PathNetwork.Sample>> lines, int margin) {
        double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (List<PathNetwork.Sample> line : lines) {
            for (PathNetwork.Sample s : line) {
                x0 = Math.min(x0, s.x()); z0 = Math.min(z0, s.z());
                x1 = Math.max(x1, s.x()); z1 = Math.max(z1, s.z());
            }
        }
        // No samples leave x0 above x1, so an empty input returns null instead of an inverted box.
        if (x0 > x1) return null;
        return new int[] { (int) Math.floor(x0) - margin, (int) Math.floor(z0) - margin,
                (int) Math.floor(x1) + margin, (int) Math.floor(z1) + margin };
    }

    /** Bounding box of an area. */
    public static int[] bounds(Area a, int margin) {
        return new int[] { a.minX - margin, a.minZ - margin, a.maxX + margin, a.maxZ + margin };
    }

    /** Deterministic random value per cell, salted by {@code salt}. */
    public double rand(int x, int z, int salt) {
        // Salts are multiplied by 7919 so that different salts give well-separated seeds for the
        // same cell.
        return Noise.rand(seed + salt * 7919L, x, z);
    }

    /** Same for 3D cells. */
    public double rand(int x, int y, int z, int salt) {
        return Noise.rand(seed + salt * 7919L, x, y, z);
    }

    /**
     * The {@code vegetation} parameter (percent, default 0) as a fraction.
     */
    public double vegetation() { return p.i("vegetation", 0) / 100.0; }
}
