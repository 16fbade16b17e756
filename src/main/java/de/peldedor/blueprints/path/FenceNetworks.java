package de.peldedor.blueprints.path;

import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.shape.PlannedBlock;
import de.peldedor.blueprints.shape.ShapeGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Builds a closed fence {@link PathNetwork} around a footprint: a shape
 * plan, a box, a set of columns or a polygon.
 */
public final class FenceNetworks {

    private FenceNetworks() {}

    /**
     * Encloses a shape plan's footprint placed at {@code anchor}, grown by
     * {@code offset} and fenced at {@code anchor.y - 1}.
     */
    public static PathNetwork enclosePlan(Plan plan, BlockPos anchor, int offset, boolean rounded) {
        List<BlockPos> columns = new ArrayList<>();
        for (PlannedBlock b : ShapeGenerator.generate(plan)) {
            // Only the x and z columns matter here; the plan block's dy is dropped.
            columns.add(anchor.m_7918_(b.dx(), 0, b.dz()));
        }
        // The fence is placed one block below the anchor.
        return encloseColumns(columns, offset, anchor.m_123342_() - 1, rounded);
    }

    /**
     * Encloses the (x, z) rectangle spanned by two opposite corners, grown
     * by {@code offset}, fenced at the lower Y.
     */
    public static PathNetwork encloseBox(BlockPos min, BlockPos max, int offset, boolean rounded) {
        List<BlockPos> columns = new ArrayList<>();
        for (int x = Math.min(min.m_123341_(), max.m_123341_()); x <= Math.max(min.m_123341_(), max.m_123341_()); x++) {
            for (int z = Math.min(min.m_123343_(), max.m_123343_()); z <= Math.max(min.m_123343_(), max.m_123343_()); z++) {
                columns.add(new BlockPos(x, min.m_123342_(), z));
            }
        }
        return encloseColumns(columns, offset, Math.min(min.m_123342_(), max.m_123342_()), rounded);
    }

    /**
     * Encloses a set of (x, z) footprint columns: dilates the cells by
     * {@code offset} (at least 1), traces the outline and fences it at the
     * given height.
     */
    public static PathNetwork encloseColumns(Collection<BlockPos> footprint, int offset,
                                             int y, boolean rounded) {
        PathNetwork net = new PathNetwork();
        net.kind = PathNetwork.Kind.FENCE;
        if (footprint.isEmpty()) return net;

        // Growing by at least 1 keeps the outline off the footprint itself. For example, a single
        // column with offset 0 becomes a 3×3 area.
        int grow = Math.max(1, offset);
        Set<Long> area = new HashSet<>();
        for (BlockPos p : footprint) {
            for (int dx = -grow; dx <= grow; dx++) {
                for (int dz = -grow; dz <= grow; dz++) {
                    area.add(key(p.m_123341_() + dx, p.m_123343_() + dz));
                }
            }
        }

        // Each corner of the outline lies on a cell boundary. The half-block shift below moves it
        // onto a cell centre inside the area.
        List<int[]> loop = outline(area);
        List<Vec3> points = new ArrayList<>();
        int n = loop.size();
        for (int i = 0; i < n; i++) {
            int[] prev = loop.get((i - 1 + n) % n);
            int[] cur = loop.get(i);
            int[] next = loop.get((i + 1) % n);
            int d1x = Integer.signum(cur[0] - prev[0]);
            int d1z = Integer.signum(cur[1] - prev[1]);
            int d2x = Integer.signum(next[0] - cur[0]);
            int d2z = Integer.signum(next[1] - cur[1]);
            // average the left normals of both edges (the area side), moving
            // each corner half a block onto the boundary cells
            double sx = 0.5 * (left(d1x, d1z)[0] + left(d2x, d2z)[0]);
            double sz = 0.5 * (left(d1x, d1z)[1] + left(d2x, d2z)[1]);
            points.add(new Vec3(cur[0] + sx, y, cur[1] + sz));
        }
        build(net, points, rounded);
        return net;
    }

    /**
     * Fences a polygon: every corner offset outward by {@code offset}
     * (winding is detected by the shoelace sign). Corners are miter-limited
     * so sharp angles don't spike out.
     */
    public static PathNetwork enclosePolygon(List<Vec3> polygon, double offset, boolean rounded) {
        PathNetwork net = new PathNetwork();
        net.kind = PathNetwork.Kind.FENCE;
        int n = polygon.size();
        if (n < 3) return net;

        double area = 0;
        for (int i = 0; i < n; i++) {
            Vec3 a = polygon.get(i), b = polygon.get((i + 1) % n);
            area += a.f_82479_ * b.f_82481_ - b.f_82479_ * a.f_82481_;
        }
        // The sign of the shoelace sum gives the winding, so the normals point outward whichever
        // way the polygon is ordered.
        double side = area > 0 ? 1 : -1;

        List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            Vec3 prev = polygon.get((i - 1 + n) % n);
            Vec3 cur = polygon.get(i);
            Vec3 next = polygon.get((i + 1) % n);
            Vec3 n1 = outward(prev, cur, side);
            Vec3 n2 = outward(cur, next, side);
            Vec3 m = n1.m_82549_(n2);
            // When the two normals cancel out, as at a 180° turn, the first edge's normal is used
            // to avoid normalising a zero vector.
            if (m.m_82553_() < 1e-6) m = n1;
            m = m.m_82541_();
            // Flooring cos at 0.33 limits a corner's push to about three times the offset.
            double cos = Math.max(0.33, m.m_82526_(n1)); // miter limit: no spikes
            points.add(cur.m_82549_(m.m_82490_(offset / cos)));
        }
        build(net, points, rounded);
        return net;
    }

    private static Vec3 outward(Vec3 a, Vec3 b, double side) {
        double dx = b.f_82479_ - a.f_82479_;
        double dz = b.f_82481_ - a.f_82481_;
        double len = Math.hypot(dx, dz);
        // An edge of zero length contributes a zero normal.
        if (len < 1e-9) return Vec3.f_82478_;
        return new Vec3(dz / len * side, 0, -dx / len * side);
    }

    /** Fence nodes at the points, adjacent points connected, closing ring. */
    private static void build(PathNetwork net, List<Vec3> points, boolean rounded) {
        PathNetwork.Node first = null;
        PathNetwork.Node prev = null;
        BlockPos last = null;
        for (Vec3 p : points) {
            BlockPos pos = new BlockPos((int) Math.floor(p.f_82479_), (int) Math.floor(p.f_82480_),
                    (int) Math.floor(p.f_82481_));
            // Consecutive points that floor to the same block produce only one node.
            if (pos.equals(last)) continue;
            PathNetwork.Node node = prev == null
                    ? net.addNode(pos, false)
                    : net.addNodeConnected(prev.id(), pos, false);
            // The ring is closed over whatever nodes were added before a failure.
            if (node == null) break; // node could not be added
            if (first == null) first = node;
            prev = node;
            last = pos;
        }
        // The ring is closed only when there are at least two distinct nodes.
        if (first != null && prev != null && first.id() != prev.id()) {
            // close the ring: drop a coincident last node
            if (first.pos().equals(prev.pos())) net.removeNode(prev.id());
            // The last node is looked up again because the node removed just before may have been
            // prev.
            PathNetwork.Node end = net.nodes.get(net.nodes.size() - 1);
            net.connect(end.id(), first.id());
        }
        if (!rounded) {
            // The node list is copied because setMode and setHandle are called on the same network
            // while it is being looped over.
            for (PathNetwork.Node node : List.copyOf(net.nodes)) {
                net.setMode(node.id(), PathNetwork.HandleMode.CORNER);
                net.setHandle(node.id(), null, PathNetwork.Side.IN, Vec3.f_82478_);
                net.setHandle(node.id(), null, PathNetwork.Side.OUT, Vec3.f_82478_);
            }
        }
    }

    private static long key(int x, int z) {
        // z is masked so that a negative z does not sign-extend into the x half of the key.
        return ((long) x << 32) | (z & 0xffffffffL);
    }

    private static int[] left(int dx, int dz) {
        return new int[]{dz, -dx};
    }

    /**
     * Outline of a cell set: directed boundary edges walked into a loop,
     * reduced to the corner points where the direction turns.
     */
    private static List<int[]> outline(Set<Long> area) {
        // directed edges [fromX, fromZ, toX, toZ], area on the left (see left())
        Map<Long, List<int[]>> edges = new HashMap<>();
        for (long k : area) {
            // This unpacks the key: the upper 32 bits hold x and the lower 32 bits hold z.
            int x = (int) (k >> 32);
            int z = (int) k;
            // Each edge is directed with the area on its left, so that following the edges walks
            // the boundary in a consistent direction.
            if (!area.contains(key(x, z - 1))) addEdge(edges, x + 1, z, x, z); // north
            if (!area.contains(key(x, z + 1))) addEdge(edges, x, z + 1, x + 1, z + 1); // south
            if (!area.contains(key(x - 1, z))) addEdge(edges, x, z, x, z + 1); // west
            if (!area.contains(key(x + 1, z))) addEdge(edges, x + 1, z + 1, x + 1, z); // east
        }
        // start at the edge start point with the smallest x, then z
        long startKey = 0;
        int[] start = null;
        for (Map.Entry<Long, List<int[]>> e : edges.entrySet()) {
            int[] s = e.getValue().get(0);
            if (start == null || s[0] < start[0] || (s[0] == start[0] && s[1] < start[1])) {
                start = s;
                startKey = e.getKey();
            }
        }
        List<int[]> points = new ArrayList<>();
        int[] edge = edges.get(startKey).get(0);
        Set<int[]> used = new HashSet<>();
        // The used set compares arrays by identity, which works because each edge array is unique.
        // The one-million cap bounds the walk.
        while (edge != null && used.add(edge) && points.size() < 1_000_000) {
            points.add(new int[]{edge[0], edge[1]});
            List<int[]> nexts = edges.get(key(edge[2], edge[3]));
            int[] chosen = null;
            if (nexts != null) {
                for (int[] cand : nexts) {
                    if (!used.contains(cand)) { chosen = cand; break; }
                }
            }
            edge = chosen;
        }
        // turn vertices only
        List<int[]> corners = new ArrayList<>();
        int n = points.size();
        for (int i = 0; i < n; i++) {
            int[] a = points.get((i - 1 + n) % n);
            int[] b = points.get(i);
            int[] c = points.get((i + 1) % n);
            // A cross product of zero marks a collinear point, and that point is dropped.
            long cross = (long) (b[0] - a[0]) * (c[1] - b[1]) - (long) (b[1] - a[1]) * (c[0] - b[0]);
            if (cross != 0) corners.add(b);
        }
        return corners;
    }

    private static void addEdge(Map<Long, List<int[]>> edges, int x0, int z0, int x1, int z1) {
        edges.computeIfAbsent(key(x0, z0), k -> new ArrayList<>())
                .add(new int[]{x0, z0, x1, z1});
    }
}
