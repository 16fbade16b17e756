package de.peldedor.blueprints.path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * A small network of nodes and cubic-bezier edges.  Each edge has two inner control points;
 * by default those are derived automatically from the neighbouring nodes.
 *
 * Nodes carry an authored handle pair (in/out, bezier control-point offsets from
 * the node) plus a {@link HandleMode}; at a junction (degree >= 3) an edge may carry
 * its own handle override at each of its ends.
 */
public final class PathNetwork {

    /** What kind of network this is. */
    public enum Kind { PATH, RIVER, CANAL, FENCE }

    /** How a node's two handles relate (Blender-style). */
    public enum HandleMode { AUTO, SMOOTH, SYMMETRIC, CORNER }

    /** Which handle of a node. */
    public enum Side { IN, OUT }

    /**
     * A node of the network.  The handles are bezier control-point offsets from the
     * node centre.  {@link HandleMode#AUTO} ignores the stored handles.
     */
    public record Node(int id, BlockPos pos, boolean yLocked, Vec3 in, Vec3 out, HandleMode mode) {
        public Node(int id, BlockPos pos, boolean yLocked) {
            this(id, pos, yLocked, Vec3.f_82478_, Vec3.f_82478_, HandleMode.AUTO);
        }
        /** Node centre in world space (centre of its block, bottom face). */
        public Vec3 centre() { return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5); }
        public Node withPos(BlockPos p, boolean locked) { return new Node(id, p.m_7949_(), locked, in, out, mode); }
        public Node withHandles(Vec3 newIn, Vec3 newOut, HandleMode newMode) { return new Node(id, pos, yLocked, newIn, newOut, newMode); }
    }

    /**
     * An edge of the network.  {@code handleA}/{@code handleB} are optional per-edge
     * handle overrides (bezier control-point offsets from the edge's {@code from}/{@code to}
     * nodes).  {@code null} = use the node's handle.
     */
    public record Edge(int from, int to, @Nullable Vec3 handleA, @Nullable Vec3 handleB) {
        public Edge(int from, int to) { this(from, to, null, null); }
        public boolean touches(int nodeId) { return from == nodeId || to == nodeId; }
        public int other(int nodeId) { return from == nodeId ? to : from; }
        public boolean joins(int a, int b) { return (from == a && to == b) || (from == b && to == a); }
        /** This edge's own handle at a node, or null to defer to the node handle. */
        @Nullable public Vec3 handleAt(int nodeId) { return from == nodeId ? handleA : handleB; }
        /** Copy with a handle override set at a node. */
        public Edge withHandleAt(int nodeId, @Nullable Vec3 handle) {
            return from == nodeId ? new Edge(from, to, handle, handleB) : new Edge(from, to, handleA, handle);
        }
    }

    /** A curve sample: position + unit horizontal tangent + arc-length {@code s} from the edge start. */
    public record Sample(double x, double y, double z, double tx, double tz, double s) {}

    /** A nearest-centreline hit: the edge, arc-length there, distance, and the exact ground point. */
    public record Hit(Edge edge, double s, double distance, double x, double z) {}

    public static final int MAX_NODES = 256;
    public static final int DEFAULT_MAX_LENGTH = 4096;
    /** Max length of a single bezier handle. */
    public static final double MAX_HANDLE = 256.0;

    private static final String TAG = "PathNetwork";
    /** Side map: Kind.name() -> network tag (latest of that kind). */
    private static final String TAG_BY_KIND = "PathNetworks";

    public final List<Node> nodes = new ArrayList<>();
    public final List<Edge> edges = new ArrayList<>();
    public Kind kind = Kind.PATH;
    public final PathStyle style = new PathStyle();
    /** Rule-set id; null if none. */
    @Nullable public String ruleSet;
    /** Style-set id; null if none. */
    @Nullable public String styleSet;
    /** Parameters: key -> Boolean | Double | String. */
    public final Map<String, Object> params = new LinkedHashMap<>();
    /** Per-slot material override: slot -> material resource id. */
    public final Map<String, ResourceLocation> materialOverrides = new LinkedHashMap<>();

    /** A gate opening: anchored to an edge by arc-length {@code s} from the edge's
     *  {@code from} node.  {@code type} is an optional type id. */
    public record Gate(int from, int to, double s, int width, @Nullable String type) {
        public boolean on(Edge e) { return e.from() == from && e.to() == to; }
    }
    public final List<Gate> gates = new ArrayList<>();
    public static final int MAX_GATES = 64;

    // ── quick access / topology ─────────────────────────────────────────────────

    public @Nullable Node node(int id) {
        for (Node n : nodes) if (n.id() == id) return n;
        return null;
    }

    public @Nullable Edge edge(int a, int b) {
        for (Edge e : edges) if (e.joins(a, b)) return e;
        return null;
    }

    /** Ids of the nodes adjacent to {@code id}. */
    public List<Integer> neighbours(int id) {
        List<Integer> r = new ArrayList<>();
        for (Edge e : edges) if (e.touches(id)) r.add(e.other(id));
        return r;
    }

    /** Edges meeting at {@code id}. */
    public List<Edge> edgesAt(int id) {
        List<Edge> r = new ArrayList<>();
        for (Edge e : edges) if (e.touches(id)) r.add(e);
        return r;
    }

    /** Degree of a node (0 = isolated, 2 = in-line, >2 = junction). */
    public int degree(int id) { return edgesAt(id).size(); }

    public boolean connected(int a, int b) { return edge(a, b) != null; }

    public boolean isEmpty() { return edges.isEmpty(); }

    /** Next free node id (one above the highest in use). */
    private int nextId() {
        int max = -1;
        for (Node n : nodes) max = Math.max(max, n.id());
        return max + 1;
    }

    // ── graph operations ────────────────────────────────────────────────────────

    /** Add a standalone node; returns it, or null if the cap is reached. */
    public @Nullable Node addNode(BlockPos pos, boolean yLocked) {
        if (nodes.size() >= MAX_NODES) return null;
        Node n = new Node(nextId(), pos.m_7949_(), yLocked);
        nodes.add(n);
        return n;
    }

    /** Add a node and connect it to {@code from} in one step. */
    public @Nullable Node addNodeConnected(int from, BlockPos pos, boolean yLocked) {
        Node n = addNode(pos, yLocked);
        if (n != null && node(from) != null) connect(from, n.id());
        return n;
    }

    public boolean moveNode(int id, BlockPos pos, boolean yLocked) {
        int i = indexOf(id);
        if (i < 0) return false;
        nodes.set(i, nodes.get(i).withPos(pos, yLocked));
        return true;
    }

    /** Move a node, keeping its existing Y mode. */
    public boolean moveNode(int id, BlockPos pos) {
        Node n = node(id);
        return n != null && moveNode(id, pos, n.yLocked());
    }

    /** Remove a node and every edge and gate touching it. */
    public boolean removeNode(int id) {
        boolean removed = nodes.removeIf(n -> n.id() == id);
        edges.removeIf(e -> e.touches(id));
        gates.removeIf(g -> g.from() == id || g.to() == id);
        return removed;
    }

    /** Connect two nodes if valid (not same, both exist, not already connected). */
    public boolean connect(int a, int b) {
        if (a == b || node(a) == null || node(b) == null || connected(a, b)) return false;
        edges.add(new Edge(a, b));
        return true;
    }

    public boolean disconnect(int a, int b) {
        gates.removeIf(g -> (g.from() == a && g.to() == b) || (g.from() == b && g.to() == a));
        return edges.removeIf(e -> e.joins(a, b));
    }

    // ── edge splitting ──────────────────────────────────────────────────────────

    /**
     * Split edge (a,b) once with a new node at {@code at}.  Edge (a,b) is replaced by
     * a→new and new→b; the first half keeps the old from-side handle override, the
     * second half the to-side one.  A gate on the old edge follows its arc-length onto
     * the half where it sits.
     *
     * @return the new node, or null for an invalid edge / node-cap reached
     */
    public @Nullable Node splitEdge(int a, int b, BlockPos at, boolean yLocked) {
        for (int i = 0; i < edges.size(); i++) {
            Edge e = edges.get(i);
            if (!e.joins(a, b)) continue;
            Node mid = addNode(at, yLocked);
            if (mid == null) return null;
            // Only measure the old edge when a gate sits on it, since length() resamples the whole
            // bezier; len stays 0 otherwise and the gate pass is skipped.
            double len = gates.stream().anyMatch(g -> g.on(e)) ? length(e) : 0.0;
            // The replacement goes in at the same index and its second half right after it, so
            // edge order, which sideOf and autoHandle read through edgesAt, stays stable around
            // the split.
            edges.set(i, new Edge(e.from(), mid.id(), e.handleA(), null));
            edges.add(i + 1, new Edge(mid.id(), e.to(), null, e.handleB()));
            if (len > 0) {
                // Measured after the split, because the new node changes the control points of
                // both halves. A gate at s = 10 on a 25-long edge split where the first half is 12
                // long stays on the first half at 10; one at s = 15 moves to the second half at 3.
                double l1 = length(edges.get(i));
                for (int k = 0; k < gates.size(); k++) {
                    Gate g = gates.get(k);
                    if (!g.on(e)) continue;
                    // Ties at exactly l1 stay on the first half. The remapped gate no longer
                    // matches e, so it is never moved twice.
                    gates.set(k, g.s() <= l1
                            ? new Gate(e.from(), mid.id(), g.s(), g.width(), g.type())
                            : new Gate(mid.id(), e.to(), g.s() - l1, g.width(), g.type()));
                }
            }
            return mid;
        }
        return null;
    }

    /** Split the edge nearest (x,z) once at the hit point; null beyond {@code maxDist}. */
    public @Nullable Node splitNearest(double x, double z, double maxDist) {
        Hit h = nearest(x, z);
        if (h == null || h.distance() > maxDist) return null;
        Sample p = pointAt(h.edge(), h.s());
        return splitEdge(h.edge().from(), h.edge().to(),
                BlockPos.m_274561_(p.x(), p.y(), p.z()), false);
    }

    // ── Blender-style bezier handles ────────────────────────────────────────────
    // At a junction (degree >= 3) each edge has its own free handle; a plain
    // node carries two (in/out) with a mode.

    /**
     * Set a handle.  With {@code edgeOther} the handle belongs to the edge towards that
     * node: stored on the edge at a junction, otherwise mapped to the node side of that
     * edge.  An AUTO node is first turned into SYMMETRIC; the opposite handle follows
     * the node mode.
     */
    public boolean setHandle(int nodeId, @Nullable Integer edgeOther, Side side, Vec3 offset) {
        int i = indexOf(nodeId);
        if (i < 0) return false;
        Vec3 value = clampHandle(offset);
        if (edgeOther != null) {
            Edge e = edge(nodeId, edgeOther);
            if (e == null) return false;
            // At a junction the node's single in/out pair cannot serve three or more edges, so the
            // handle is stored on the edge itself and the node mode is not applied.
            if (degree(nodeId) >= 3) {
                edges.set(edges.indexOf(e), e.withHandleAt(nodeId, value));
                return true;
            }
            // Below degree 3 a per-edge handle is redirected to whichever node side that edge
            // attaches to, so the caller's side argument is replaced.
            side = sideOf(e, nodeId);
        }
        Node n = nodes.get(i);
        // AUTO handles are never stored, so they are first frozen into real values; otherwise the
        // untouched side would read back as zero.
        if (n.mode() == HandleMode.AUTO) n = materialize(n, HandleMode.SYMMETRIC);
        Vec3 in = n.in();
        Vec3 out = n.out();
        Vec3 other = side == Side.IN ? out : in;
        switch (n.mode()) {
            case SYMMETRIC -> other = negate(value);
            case SMOOTH -> {
                // keep the opposite handle's length, align it opposite to the new one
                double len = other.m_82553_() > 1.0e-6 ? other.m_82553_() : value.m_82553_();
                // A zero-length new handle cannot give a direction, so the opposite handle is left
                // unchanged.
                other = value.m_82553_() > 1.0e-6 ? negate(value.m_82541_().m_82490_(len)) : other;
            }
            default -> { }
        }
        if (side == Side.IN) {
            in = value;
            out = other;
        } else {
            out = value;
            in = other;
        }
        nodes.set(i, n.withHandles(in, out, n.mode()));
        return true;
    }

    /** Change a node's handle mode; leaving AUTO freezes the automatic handles,
     *  switching to AUTO clears the edge overrides at the node. */
    public boolean setMode(int nodeId, HandleMode mode) {
        int i = indexOf(nodeId);
        if (i < 0) return false;
        Node n = nodes.get(i);
        // Leaving AUTO only freezes the current automatic handles under the new mode; the stored
        // in/out are ignored, so no symmetric or smooth fix-up is applied on this path.
        if (n.mode() == HandleMode.AUTO && mode != HandleMode.AUTO) {
            nodes.set(i, materialize(n, mode));
            return true;
        }
        Vec3 in = n.in();
        Vec3 out = n.out();
        // SYMMETRIC and SMOOTH both keep the out handle and rebuild in from it. SMOOTH keeps in's
        // length but points it opposite to out; with a zero out, in is left as it was.
        if (mode == HandleMode.SYMMETRIC) {
            in = negate(out);
        } else if (mode == HandleMode.SMOOTH && out.m_82553_() > 1.0e-6) {
            in = negate(out.m_82541_().m_82490_(in.m_82553_()));
        }
        nodes.set(i, n.withHandles(in, out, mode));
        // Overrides at this node are dropped so AUTO really means automatic; at a junction
        // handle() would otherwise still return them.
        if (mode == HandleMode.AUTO) {
            for (int k = 0; k < edges.size(); k++) {
                if (edges.get(k).touches(nodeId)) edges.set(k, edges.get(k).withHandleAt(nodeId, null));
            }
        }
        return true;
    }

    /** Copy of the node with its current automatic handles stored explicitly. */
    private Node materialize(Node node, HandleMode mode) {
        Vec3 in = Vec3.f_82478_;
        Vec3 out = Vec3.f_82478_;
        for (Edge e : edgesAt(node.id())) {
            if (sideOf(e, node.id()) == Side.IN) in = autoHandle(e, node.id());
            else out = autoHandle(e, node.id());
        }
        // an end node has only one real handle: mirror it for the missing side
        if (degree(node.id()) == 1) {
            if (in.equals(Vec3.f_82478_)) in = negate(out);
            else out = negate(in);
        }
        return node.withHandles(in, out, mode);
    }

    private int indexOf(int id) {
        for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).id() == id) return i;
        return -1;
    }

    private static Vec3 negate(Vec3 v) {
        return new Vec3(0.0 - v.f_82479_, 0.0 - v.f_82480_, 0.0 - v.f_82481_);
    }

    /** Scale a handle down to at most {@link #MAX_HANDLE} long. */
    private static Vec3 clampHandle(Vec3 v) {
        double len = v.m_82553_();
        return len > MAX_HANDLE ? v.m_82490_(MAX_HANDLE / len) : v;
    }

    /**
     * Which side of the node {@code edge} attaches to.  At a node with two edges the
     * arriving edge (the one ending at the node, the first one if both or neither do)
     * is IN, the other OUT.  Otherwise an edge starting at the node is OUT.
     */
    public Side sideOf(Edge edge, int nodeId) {
        List<Edge> at = edgesAt(nodeId);
        // With exactly two edges, IN and OUT must be split between them even when both start or
        // both end here, so the choice follows edge order: prefer the edge ending here, otherwise
        // the first edge.
        if (at.size() == 2) {
            Edge e0 = at.get(0);
            Edge e1 = at.get(1);
            boolean onTo0 = e0.to() == nodeId;
            boolean onTo1 = e1.to() == nodeId;
            // Picks e1 only when it alone ends here; in every other case, including both or
            // neither, e0 is the incoming edge.
            Edge incoming = (!onTo0 && onTo1) ? e1 : e0;
            return edge.joins(incoming.from(), incoming.to()) ? Side.IN : Side.OUT;
        }
        return edge.from() == nodeId ? Side.OUT : Side.IN;
    }

    /** The resolved handle of {@code edge} at {@code nodeId}: the edge's own override if
     *  set; otherwise the node's per-side handle below degree 3 unless the node is AUTO;
     *  otherwise the automatic handle. */
    public Vec3 handle(Edge edge, int nodeId) {
        Node n = node(nodeId);
        if (n == null) return Vec3.f_82478_;
        Vec3 own = edge.handleAt(nodeId);
        if (own != null) return own; // per-edge authored override
        // A node's own in/out are used only below degree 3, since a junction has no single in/out
        // pair, and only when the node is not AUTO, since AUTO ignores its stored handles.
        if (degree(nodeId) < 3 && n.mode() != HandleMode.AUTO) {
            return sideOf(edge, nodeId) == Side.IN ? n.in() : n.out();
        }
        return autoHandle(edge, nodeId);
    }

    /** Automatic handle: at an in-line node it follows the direction between the two
     *  neighbours, scaled by the curve smoothing; elsewhere a third of the chord. */
    private Vec3 autoHandle(Edge edge, int nodeId) {
        Node n = node(nodeId);
        Node other = node(edge.other(nodeId));
        if (n == null || other == null) return Vec3.f_82478_;
        if (kind == Kind.CANAL) return Vec3.f_82478_; // canals keep corners sharp
        // With curveSmoothing 50 this gives 1/3, matching the chord third used elsewhere. With 100
        // it gives 2/3 and longer, rounder handles.
        double f = (style.curveSmoothing / 50.0) / 3.0;
        Vec3 chord = other.centre().m_82546_(n.centre());
        List<Edge> here = edgesAt(nodeId);
        if (here.size() != 2) return chord.m_82490_(1.0 / 3.0);
        // The other edge at an in-line node, whose far end sets the tangent direction: through
        // runs from that neighbour to this edge's neighbour, as in a Catmull-Rom curve.
        Edge e0 = here.get(0).joins(edge.from(), edge.to()) ? here.get(1) : here.get(0);
        Node far = node(e0.other(nodeId));
        if (far == null) return chord.m_82490_(1.0 / 3.0);
        Vec3 through = other.centre().m_82546_(far.centre());
        // Both neighbours sit at the same point, for example on a two-node loop, so there is no
        // direction and the plain chord third is used.
        if (through.m_82553_() < 1.0e-6) return chord.m_82490_(1.0 / 3.0);
        return through.m_82541_().m_82490_(chord.m_82553_() * f);
    }

    /** The four bezier control points (world) of an edge: the endpoints plus the
     *  two handles resolved at their nodes. */
    public Vec3[] controlPoints(Edge edge) {
        Node a = node(edge.from());
        Node b = node(edge.to());
        if (a == null || b == null) return new Vec3[0];
        return new Vec3[] {
                a.centre(),
                a.centre().m_82549_(handle(edge, a.id())),
                b.centre().m_82549_(handle(edge, b.id())),
                b.centre(),
        };
    }

    // Cubic bezier evaluation (P0-P3).
    private static Vec3 bezier(Vec3[] p, double t) {
        double u = 1.0 - t;
        return p[0].m_82490_(u * u * u).m_82549_(p[1].m_82490_(3.0 * u * u * t))
                .m_82549_(p[2].m_82490_(3.0 * u * t * t)).m_82549_(p[3].m_82490_(t * t * t));
    }

    private static Vec3 derivative(Vec3[] p, double t) {
        double u = 1.0 - t;
        return p[1].m_82546_(p[0]).m_82490_(3.0 * u * u)
                .m_82549_(p[2].m_82546_(p[1]).m_82490_(6.0 * u * t))
                .m_82549_(p[3].m_82546_(p[2]).m_82490_(3.0 * t * t));
    }

    /**
     * Resample an edge's bezier at even horizontal arc-length steps of about {@code step}
     * (at least 0.01), including both endpoints, with the unit horizontal tangent at
     * each sample.  Empty if an endpoint node is missing.
     */
    public List<Sample> sample(Edge edge, double step) {
        Vec3[] p = controlPoints(edge);
        List<Sample> out = new ArrayList<>();
        if (p.length == 0) return out;
        // Fine uniform-t flattening (~8 steps per block of control polygon), then
        // resample at even arc length.
        double chordLen = p[0].m_82554_(p[1]) + p[1].m_82554_(p[2]) + p[2].m_82554_(p[3]);
        int fine = Mth.m_14045_((int) Math.ceil(chordLen * 8.0), 16, 65536);
        double[] cum = new double[fine + 1];
        Vec3 prev = p[0];
        for (int i = 1; i <= fine; i++) {
            Vec3 pt = bezier(p, (double) i / fine);
            // Only horizontal distance is summed, so every arc length s here and in gates, hits
            // and length() ignores height changes.
            cum[i] = cum[i - 1] + Math.hypot(pt.f_82479_ - prev.f_82479_, pt.f_82481_ - prev.f_82481_);
            prev = pt;
        }
        double total = cum[fine];
        // With a total length of 10 and a step of 0.5, n = 20, giving 21 samples spaced 0.5 apart.
        // The step is floored at 0.01 so a zero or negative step cannot blow up n.
        int n = Math.max(1, (int) Math.ceil(total / Math.max(0.01, step)));
        double cx = p[3].f_82479_ - p[0].f_82479_;
        double cz = p[3].f_82481_ - p[0].f_82481_; // chord fallback for a degenerate tangent
        int seg = 0;
        for (int i = 0; i <= n; i++) {
            // The fine segment whose cumulative range holds s is found by a forward walk. This
            // relies on s rising with i and cum never decreasing, so seg never moves back.
            double s = total * i / n;
            while (seg < fine - 1 && cum[seg + 1] < s) seg++;
            double span = cum[seg + 1] - cum[seg];
            // Interpolate inside the flatten interval instead of snapping to a fine sample.
            double frac = span > 1.0e-12 ? (s - cum[seg]) / span : 0.0;
            double u = (seg + frac) / fine;
            Vec3 pos = bezier(p, u);
            Vec3 d = derivative(p, u);
            double dl = Math.hypot(d.f_82479_, d.f_82481_);
            double tx;
            double tz;
            if (dl > 1.0e-9) {
                tx = d.f_82479_ / dl;
                tz = d.f_82481_ / dl; // geometric cubic tangent
            } else {
                double cl = Math.hypot(cx, cz);
                // If both the derivative and the chord are degenerate, such as coincident
                // endpoints, +X is used so the tangent is always a unit vector.
                tx = cl > 1.0e-9 ? cx / cl : 1.0;
                tz = cl > 1.0e-9 ? cz / cl : 0.0;
            }
            out.add(new Sample(pos.f_82479_, pos.f_82480_, pos.f_82481_, tx, tz, s));
        }
        return out;
    }

    /**
     * Sample of the edge nearest arc-length {@code s}.
     */
    public Sample pointAt(Edge edge, double s) {
        List<Sample> samples = sample(edge, 0.125);
        // Never empty for an edge between existing nodes, since sample() always returns at least
        // two points; for an edge to a missing node this get throws.
        Sample best = samples.get(0);
        for (Sample p : samples) if (Math.abs(p.s() - s) < Math.abs(best.s() - s)) best = p;
        return best;
    }

    /** Arc length of a single edge. */
    public double length(Edge edge) {
        List<Sample> pts = sample(edge, 0.5);
        return pts.isEmpty() ? 0.0 : pts.get(pts.size() - 1).s();
    }

    public double length() {
        double sum = 0.0;
        for (Edge e : edges) sum += length(e);
        return sum;
    }

    /** Nearest centreline hit, or null if there are no edges. */
    public @Nullable Hit nearest(double x, double z) {
        Hit best = null;
        for (Edge e : edges) {
            List<Sample> samples = sample(e, 0.25);
            for (int i = 0; i + 1 < samples.size(); i++) {
                Sample a = samples.get(i);
                Sample b = samples.get(i + 1);
                double dx = b.x() - a.x();
                double dz = b.z() - a.z();
                double len2 = dx * dx + dz * dz;
                // Projects the point onto the chord between consecutive samples and clamps it to
                // that segment. The hit's s is interpolated the same way, so it lies between the
                // two samples' arc lengths.
                double t = len2 < 1.0e-12 ? 0 : Mth.m_14008_(((x - a.x()) * dx + (z - a.z()) * dz) / len2, 0, 1);
                double px = a.x() + t * dx;
                double pz = a.z() + t * dz;
                double d = Math.hypot(x - px, z - pz);
                if (best == null || d < best.distance()) {
                    best = new Hit(e, a.s() + t * (b.s() - a.s()), d, px, pz);
                }
            }
        }
        return best;
    }

    // ── sanitising ──────────────────────────────────────────────────────────────

    /** Clamp / repair invariants (call after every edit). */
    public void clamp() {
        while (nodes.size() > MAX_NODES) nodes.remove(nodes.size() - 1);
        // Bound authored handle lengths.
        for (int i = 0; i < nodes.size(); i++) {
            Node n = nodes.get(i);
            nodes.set(i, n.withHandles(clampHandle(n.in()), clampHandle(n.out()), n.mode()));
        }
        // Reject edges to missing nodes, self-loops and parallel duplicates.
        List<Edge> valid = new ArrayList<>();
        for (Edge e : edges) {
            // Duplicates are tested in either direction, so (a,b) and (b,a) count as one edge; the
            // first one in list order wins.
            boolean dup = valid.stream().anyMatch(v -> v.joins(e.from(), e.to()));
            if (e.from() != e.to() && node(e.from()) != null && node(e.to()) != null && !dup) {
                valid.add(new Edge(e.from(), e.to(),
                        e.handleA() == null ? null : clampHandle(e.handleA()),
                        e.handleB() == null ? null : clampHandle(e.handleB())));
            }
        }
        edges.clear();
        edges.addAll(valid);
        // Drop gates that no longer fit: dead or reversed edge, past the cap, non-finite
        // arc-length; negative arc-lengths become 0.
        List<Gate> vg = new ArrayList<>();
        for (Gate g : gates) {
            Edge e = edge(g.from(), g.to());
            // Gates are keyed by the edge's ordered from/to, and arc length is measured from
            // e.from(). A gate whose order no longer matches the stored edge cannot be placed and
            // is dropped rather than flipped.
            if (e == null || e.from() != g.from() || vg.size() >= MAX_GATES || !Double.isFinite(g.s())) continue;
            String type = g.type() != null && g.type().length() <= 32 ? g.type() : null;
            // Width is bounded to 1..5 here as in addGate. A type longer than 32 characters is
            // cleared rather than truncated.
            vg.add(new Gate(g.from(), g.to(), Math.max(0.0, g.s()), Math.max(1, Math.min(5, g.width())), type));
        }
        gates.clear();
        gates.addAll(vg);
        style.clamp();
    }

    /** True if the total arc length exceeds {@code maxLength}. */
    public boolean exceedsLength(int maxLength) { return length() > maxLength; }

    // ── gates (openings, anchored to an edge by arc-length) ─────────────────────

    /**
     * Add a gate on edge (from,to) at arc-length {@code s} measured from {@code from}.
     * Returns null if there is no such edge or the gate cap is reached.
     */
    public @Nullable Gate addGate(int from, int to, double s, int width, @Nullable String type) {
        Edge e = edge(from, to);
        if (e == null || gates.size() >= MAX_GATES) return null;
        // Callers may give either endpoint first. Measured from to, the arc is turned around
        // against the current edge length, so a value past the end gives a negative arc that
        // becomes 0.
        double arc = e.from() == from ? s : length(e) - s; // gates store arc-length from e.from()
        Gate g = new Gate(e.from(), e.to(), Math.max(0.0, arc), Math.max(1, Math.min(5, width)), type);
        gates.add(g);
        return g;
    }

    /** Add a gate on the edge nearest (x,z); null when beyond {@code maxDist} of any edge. */
    public @Nullable Gate addGateNearest(double x, double z, double maxDist, int width, @Nullable String type) {
        Hit h = nearest(x, z);
        if (h == null || h.distance() > maxDist) return null;
        return addGate(h.edge().from(), h.edge().to(), h.s(), width, type);
    }

    /** Gates on one edge (identity on the ordered endpoint pair). */
    public List<Gate> gatesOn(Edge e) {
        return gates.stream().filter(g -> g.on(e)).toList();
    }

    /** True if there are edges and every node has either no edges or exactly two. */
    public boolean isClosed() {
        if (edges.isEmpty()) return false;
        for (Node n : nodes) {
            int d = degree(n.id());
            if (d != 0 && d != 2) return false;
        }
        return true;
    }

    public void clear() {
        gates.clear();
        nodes.clear();
        edges.clear();
    }

    // ── editing convenience ─────────────────────────────────────────────────────

    public PathNetwork copy() {
        // Deep copy by a save/load round trip, so the copy also passes through load's bounds and
        // clamp(): it is the sanitised form, not a field-for-field clone.
        return load(save());
    }

    /**
     * Returns a copy with the given curve smoothing, or this if unchanged.
     */
    public PathNetwork withSmoothing(int curveSmoothing) {
        // Returns the same instance when nothing changes, so callers must not assume they get a
        // fresh copy to mutate.
        if (style.curveSmoothing == curveSmoothing) return this;
        PathNetwork n = copy();
        n.style.curveSmoothing = curveSmoothing;
        n.style.clamp();
        return n;
    }

    // ── serialisation ───────────────────────────────────────────────────────────

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", kind.name());
        ListTag nodeList = new ListTag();
        for (Node n : nodes) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Id", n.id());
            t.m_128356_("Pos", n.pos().m_121878_());
            t.m_128379_("Locked", n.yLocked());
            t.m_128359_("Mode", n.mode().name());
            putVec(t, "In", n.in());
            putVec(t, "Out", n.out());
            nodeList.add(t);
        }
        tag.m_128365_("Nodes", nodeList);
        ListTag edgeList = new ListTag();
        for (Edge e : edges) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("From", e.from());
            t.m_128405_("To", e.to());
            // Per-edge overrides are optional tags (absent = null).
            if (e.handleA() != null) putVec(t, "HandleA", e.handleA());
            if (e.handleB() != null) putVec(t, "HandleB", e.handleB());
            edgeList.add(t);
        }
        tag.m_128365_("EdgeList", edgeList);
        tag.m_128365_("Style", style.save());
        if (ruleSet != null) tag.m_128359_("RuleSet", ruleSet);
        if (styleSet != null) tag.m_128359_("StyleSet", styleSet);
        CompoundTag paramTag = new CompoundTag();
        params.forEach((key, v) -> {
            if (v instanceof Boolean b) paramTag.m_128379_(key, b);
            else if (v instanceof Number x) paramTag.m_128347_(key, x.doubleValue());
            else if (v != null) paramTag.m_128359_(key, String.valueOf(v));
        });
        tag.m_128365_("Params", paramTag);
        CompoundTag materialTag = new CompoundTag();
        materialOverrides.forEach((slot, id) -> materialTag.m_128359_(slot, id.toString()));
        tag.m_128365_("Materials", materialTag);
        if (!gates.isEmpty()) {
            ListTag gateList = new ListTag();
            for (Gate g : gates) {
                CompoundTag t = new CompoundTag();
                t.m_128405_("From", g.from());
                t.m_128405_("To", g.to());
                t.m_128347_("S", g.s());
                t.m_128405_("Width", g.width());
                if (g.type() != null) t.m_128359_("Type", g.type());
                gateList.add(t);
            }
            tag.m_128365_("Gates", gateList);
        }
        return tag;
    }

    public static PathNetwork load(@Nullable CompoundTag tag) {
        PathNetwork p = new PathNetwork();
        if (tag == null) return p;
        try {
            // An unknown or missing kind keeps the default PATH instead of failing the load.
            p.kind = Kind.valueOf(tag.m_128461_("Kind"));
        } catch (IllegalArgumentException ignored) {
        }
        for (Tag raw : tag.m_128437_("Nodes", 10)) {
            CompoundTag t = (CompoundTag) raw;
            int id = t.m_128451_("Id");
            // Reject duplicate ids and bound the count.
            if (p.node(id) != null || p.nodes.size() >= MAX_NODES) continue;
            HandleMode mode = HandleMode.AUTO;
            try {
                mode = HandleMode.valueOf(t.m_128461_("Mode"));
            } catch (IllegalArgumentException ignored) {
            }
            p.nodes.add(new Node(id, BlockPos.m_122022_(t.m_128454_("Pos")), t.m_128471_("Locked"),
                    getVec(t, "In"), getVec(t, "Out"), mode));
        }
        if (tag.m_128441_("EdgeList")) {
            for (Tag raw : tag.m_128437_("EdgeList", 10)) {
                CompoundTag t = (CompoundTag) raw;
                p.edges.add(new Edge(t.m_128451_("From"), t.m_128451_("To"),
                        t.m_128441_("HandleA") ? getVec(t, "HandleA") : null,
                        t.m_128441_("HandleB") ? getVec(t, "HandleB") : null));
            }
        } else { // legacy: Edges int array (flat pairs)
            int[] ids = tag.m_128465_("Edges");
            for (int i = 0; i + 1 < ids.length; i += 2) p.edges.add(new Edge(ids[i], ids[i + 1]));
        }
        p.style.load(tag.m_128469_("Style"));
        p.ruleSet = tag.m_128441_("RuleSet") ? tag.m_128461_("RuleSet") : null;
        p.styleSet = tag.m_128441_("StyleSet") ? tag.m_128461_("StyleSet") : null;
        CompoundTag paramTag = tag.m_128469_("Params");
        for (String key : paramTag.m_128431_()) {
            if (p.params.size() >= 64) break; // bound the parameter map
            Tag v = paramTag.m_128423_(key);
            if (v instanceof ByteTag b) {
                // ByteTag is tested before NumericTag because it is also numeric. Saved booleans
                // come back as Boolean, while every other number comes back as a Double.
                p.params.put(key, b.m_7063_() != 0); // NBT booleans are bytes
            } else if (v instanceof NumericTag x) {
                p.params.put(key, x.m_7061_());
            } else if (v != null) {
                String s = v.m_7916_();
                p.params.put(key, s.length() > 256 ? s.substring(0, 256) : s);
            }
        }
        CompoundTag materialTag = tag.m_128469_("Materials");
        for (String slot : materialTag.m_128431_()) {
            ResourceLocation id = ResourceLocation.m_135820_(materialTag.m_128461_(slot));
            // The slot is skipped when the id parses to null. Once 64 entries are stored, every
            // later slot is skipped.
            if (id == null || p.materialOverrides.size() >= 64) continue; // bound the override map, reject malformed ids
            p.materialOverrides.put(slot, id);
        }
        for (Tag raw : tag.m_128437_("Gates", 10)) {
            if (p.gates.size() >= MAX_GATES) break; // bound gate count
            CompoundTag t = (CompoundTag) raw;
            p.gates.add(new Gate(t.m_128451_("From"), t.m_128451_("To"), t.m_128459_("S"), t.m_128451_("Width"),
                    t.m_128441_("Type") ? t.m_128461_("Type") : null));
        }
        // Loaded edges and gates are taken raw; this call applies every invariant, including the
        // edge and gate checks against the nodes just read.
        p.clamp();
        return p;
    }

    private static void putVec(CompoundTag t, String key, Vec3 v) {
        ListTag list = new ListTag();
        list.add(DoubleTag.m_128500_(v.f_82479_));
        list.add(DoubleTag.m_128500_(v.f_82480_));
        list.add(DoubleTag.m_128500_(v.f_82481_));
        t.m_128365_(key, list);
    }

    private static Vec3 getVec(CompoundTag t, String key) {
        ListTag list = t.m_128437_(key, 6);
        // Anything other than exactly three doubles, or any non-finite component, falls back to a
        // zero handle instead of failing the load.
        if (list.size() != 3) return Vec3.f_82478_;
        double x = list.m_128772_(0);
        double y = list.m_128772_(1);
        double z = list.m_128772_(2); // all three required and finite
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) ? new Vec3(x, y, z) : Vec3.f_82478_;
    }

    // ── item persistence ────────────────────────────────────────────────────────

    /** The item's network (current tag or a fresh default). */
    public static PathNetwork of(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return load(tag != null && tag.m_128441_(TAG) ? tag.m_128469_(TAG) : null);
    }

    /** Write as current network and store a copy into the side map by kind.
     *  Clamps before persisting. */
    public void writeTo(ItemStack stack) {
        // Clamping happens before saving so the stored tag always holds a sanitised network.
        clamp();
        CompoundTag saved = save();
        CompoundTag tag = stack.m_41784_();
        tag.m_128365_(TAG, saved);
        CompoundTag byKind = tag.m_128469_(TAG_BY_KIND);
        // A copy goes into the side map so the current tag and the by-kind entry are not the same
        // tag object.
        byKind.m_128365_(kind.name(), saved.m_6426_());
        tag.m_128365_(TAG_BY_KIND, byKind);
    }

    /** The stored network of a kind, or null. */
    public static @Nullable PathNetwork ofKind(ItemStack stack, Kind kind) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128469_(TAG_BY_KIND).m_128441_(kind.name())) return null;
        return load(tag.m_128469_(TAG_BY_KIND).m_128469_(kind.name()));
    }

    /**
     * Drop kinds from the side map.  If the current network's kind is removed, the current
     * PathNetwork tag is removed too.
     */
    public static void remove(ItemStack stack, Collection<Kind> kinds) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || kinds.isEmpty()) return;
        CompoundTag byKind = tag.m_128469_(TAG_BY_KIND);
        for (Kind kind : kinds) byKind.m_128473_(kind.name());
        if (byKind.m_128456_()) tag.m_128473_(TAG_BY_KIND);
        else tag.m_128365_(TAG_BY_KIND, byKind);
        // Must run after the side map is updated. of(stack) loads the current network only to read
        // its kind.
        if (tag.m_128441_(TAG) && kinds.contains(of(stack).kind)) tag.m_128473_(TAG);
    }
}
