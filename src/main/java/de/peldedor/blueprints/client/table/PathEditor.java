package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.vertex.PoseStack;

import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.grammar.path.FenceRuleSets;
import de.peldedor.blueprints.grammar.path.PathRuleSets;
import de.peldedor.blueprints.path.PathBlock;
import de.peldedor.blueprints.path.PathGenerator;
import de.peldedor.blueprints.path.PathNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/**
 * Path editing on the blueprint table map: the live {@link PathNetwork}, the mouse and key
 * gestures that edit it, cached smoothed sample polylines for drawing and hit-testing, and a
 * debounced block preview kept in a {@link LiveMesh}.
 *
 * <p>This class never knows about tabs or the editor shell. It talks up only through
 * {@link #onChange} after an edit and the kind-switch hooks installed with
 * {@link #kindSwitching}.
 *
 * <p>Coordinates: everything in {@link PathNetwork} is world blocks; the map only sees
 * screen pixels through {@link MapView}, and terrain heights come from {@link TerrainMap}.
 */
final class PathEditor implements AutoCloseable {

    private static final int NODE_R = 4;
    private static final int HANDLE_R = 3;
    private static final long DOUBLE_CLICK_MS = 350L;

    private final MapView view;
    private final TerrainMap terrain;

    private PathNetwork network;
    private int revision;
    private boolean dirty;

    // --- gesture state ---

    private enum Drag { NONE, NODE, HEIGHT, HANDLE, PRESS_EMPTY, PAN }

    record HandleRef(int node, PathNetwork.Edge edge, Vec3 offset) {}

    private int selected = -1;
    private Drag drag = Drag.NONE;
    private int dragNode = -1;
    @Nullable private HandleRef dragHandle;
    private double pressX, pressY;
    private double heightAccumulator;
    private long lastClickTime;
    private int lastClickNode = -1;

    // --- cache keyed on the network revision: per-edge polylines + lengths ---

    private int cacheRevision = -1;
    /**
     * The smoothed network the cached samples were taken from. Gate positions and
     * handle offsets are resolved on it, since it is the shape the generator follows.
     */
    private PathNetwork smoothed;
    private final List<List<PathNetwork.Sample>> samples = new ArrayList<>();

    /**
     * Loads the network for a kind when the kind is switched. Installed by the shell
     * via {@link #kindSwitching}; the default starts an empty network of that kind.
     */
    private Function<PathNetwork.Kind, PathNetwork> kindLoader = k -> {
        PathNetwork n = new PathNetwork();
        n.kind = k;
        return n;
    };

    /**
     * Fired with the outgoing network just before a kind switch replaces it. Installed
     * by the shell; the default does nothing.
     */
    private Consumer<PathNetwork> beforeKindSwitch = n -> {};

    /** Width given to newly placed gates. */
    static int gateWidth = 2;

    /** Total sampled length of all edges, recomputed with the samples. */
    private double length;

    private final LiveMesh mesh = new LiveMesh();
    /** The blocks the last preview build produced; empty until a preview lands. */
    private List<PathBlock> lastBlocks = List.of();

    /** The last preview's blocks. */
    List<PathBlock> lastBlocks() { return lastBlocks; }

    /**
     * Per-column override map built from {@link #lastBlocks}, rebuilt only when
     * {@link #lastBlocksRevision} moves on rather than every frame.
     */
    private int overrideRevision = -1;
    private Map<Long, BlockState> overrideMap = Map.of();

    /** The revision and rule identities the current preview was built for - the rebuild trigger. */
    @Nullable private String previewKey;

    private Runnable onChange = () -> {};

    PathEditor(MapView view, TerrainMap terrain, PathNetwork network) {
        this.view = view;
        this.terrain = terrain;
        this.network = network;
        smoothed = network;
    }

    /** Install the shell's load-or-create and before-switch hooks for kind switching. */
    void kindSwitching(Function<PathNetwork.Kind, PathNetwork> loader, Consumer<PathNetwork> before) {
        kindLoader = loader;
        beforeKindSwitch = before;
    }

    /** Swap in another network, dropping selection, any drag in progress and the preview. */
    void replaceNetwork(PathNetwork next) {
        network = next;
        selected = -1;
        drag = Drag.NONE;
        dragNode = -1;
        dragHandle = null;
        dropPreview();
        changed();
    }

    /** Whether this network's kind is built into blocks (and so gets a preview). */
    static boolean generated(PathNetwork n) {
        return n.kind == PathNetwork.Kind.PATH || n.kind == PathNetwork.Kind.FENCE;
    }

    /** The kind's curve smoothing iterations; falls back to the network style if the rules fail. */
    private int curveSmoothing() {
        // Rule lookups that throw fall back to the style's value, so a broken rule set still
        // draws.
        try { return switch (network.kind) {
            case PATH -> PathRuleSets.rulesFor(network).curveSmoothing;
            case FENCE -> FenceRuleSets.rulesFor(network).curveSmoothing;
            default -> network.style.curveSmoothing;
        }; } catch (RuntimeException e) { return network.style.curveSmoothing; }
    }

    PathNetwork network() { return network; }

    void onChange(Runnable onChange) { this.onChange = onChange; }

    int revision() { return revision; }

    // ----- dirtiness -----

    boolean dirty() { return dirty; }
    void markSaved() { this.dirty = false; }

    /** Bump the revision and mark dirty WITHOUT firing {@link #onChange}. */
    void edited() { revision++; dirty = true; network.clamp(); }

    /** Structural mutation from a tool gesture: bump the revision and notify the listener. */
    private void changed() { edited(); onChange.run(); }

    // ----- read access for the shell (status line, selection UI) -----

    @Nullable PathNetwork.Node selectedNode() { return selected < 0 ? null : network.node(selected); }

    void select(int id) { selected = id; }

    boolean busy() { return mesh.busy(); }

    /** Last preview build error, if any. */
    @Nullable String previewError() { return mesh.error(); }

    // ----- cache -----

    private void refresh() {
        // Samples, the smoothed network and the total length are recomputed only when the revision
        // moves. A direct network change that skips edited() leaves them stale.
        if (cacheRevision == revision) return;
        cacheRevision = revision;
        // Smoothing iterations come from the kind's rule set, falling back to the style. The same
        // smoothed shape drives drawing, hit-testing, handles and gates.
        smoothed = network.withSmoothing(curveSmoothing());
        samples.clear();
        length = 0.0;
        for (PathNetwork.Edge e : smoothed.edges) {
            // Samples every half block along the edge; the last sample's s is the arc length of
            // that edge.
            List<PathNetwork.Sample> s = smoothed.sample(e, 0.5);
            samples.add(s);
            if (!s.isEmpty()) length += s.get(s.size() - 1).s();
        }
    }

    /** Total sampled length of the network. */
    double length() { refresh(); return length; }

    /** One edge's sampled length, or 0 if it has no samples. */
    double length(PathNetwork.Edge edge) {
        refresh();
        // The index into samples is the edge's position in the raw network's list, so this assumes
        // the smoothed network keeps the same edge order. An edge that is not found gives 0.
        int i = network.edges.indexOf(edge);
        if (i < 0 || i >= samples.size() || samples.get(i).isEmpty()) return 0.0;
        List<PathNetwork.Sample> s = samples.get(i);
        return s.get(s.size() - 1).s();
    }

    /** The selected node's handles, one per edge at that node. */
    List<HandleRef> handles() {
        List<HandleRef> result = new ArrayList<>();
        PathNetwork.Node node = selectedNode();
        if (node == null) return result;
        refresh();
        // Offsets come from the SMOOTHED network - it is the shape the blocks follow.
        for (PathNetwork.Edge e : smoothed.edgesAt(node.id()))
            result.add(new HandleRef(node.id(), e, smoothed.handle(e, node.id())));
        return result;
    }

    // ----- hit-testing in screen space -----

    private Vec2 nodeScreen(PathNetwork.Node n) {
        Vec3 c = n.centre();
        return view.screen(c.f_82479_, c.f_82480_ + 1.0, c.f_82481_);   // +1: draw on top of the block
    }

    private Vec2 handleScreen(HandleRef h) {
        PathNetwork.Node n = network.node(h.node());
        Vec3 c = n.centre().m_82549_(h.offset());
        return view.screen(c.f_82479_, c.f_82480_ + 1.0, c.f_82481_);
    }

    @Nullable private PathNetwork.Node nodeAt(double mx, double my) {
        PathNetwork.Node best = null;
        // Nodes within 7 px are hits, and the nearest one wins; equal distances go to the later
        // node in the list.
        double bestD = 7;
        for (PathNetwork.Node n : network.nodes) {
            Vec2 s = nodeScreen(n);
            double d = Math.hypot(mx - s.f_82470_, my - s.f_82471_);
            if (d <= bestD) { bestD = d; best = n; }
        }
        return best;
    }

    @Nullable private HandleRef handleAt(double mx, double my) {
        for (HandleRef h : handles()) {
            Vec2 s = handleScreen(h);
            if (Math.abs(mx - s.f_82470_) <= 5 && Math.abs(my - s.f_82471_) <= 5) return h;
        }
        return null;
    }

    /** Nearest point on any edge's sample polyline: {@code {edgeIndex, x, y, z}} or null. */
    @Nullable private double[] edgeAt(double mx, double my) {
        refresh();
        double[] best = null;
        // Only edges within 5 px of the cursor count. The result's index is the sample list index,
        // and x, y, z are interpolated along the nearest segment.
        double bestD = 5;
        for (int i = 0; i < samples.size(); i++) {
            List<PathNetwork.Sample> s = samples.get(i);
            for (int k = 0; k + 1 < s.size(); k++) {
                Vec2 a = sampleScreen(s.get(k));
                Vec2 b = sampleScreen(s.get(k + 1));
                double dx = b.f_82470_ - a.f_82470_, dy = b.f_82471_ - a.f_82471_;
                double len2 = dx * dx + dy * dy;
                // A zero-length segment would divide by zero, so t stays 0 and the distance is
                // measured to its start point.
                double t = len2 < 1e-9 ? 0
                    : Mth.m_14008_(((mx - a.f_82470_) * dx + (my - a.f_82471_) * dy) / len2, 0, 1);
                double d = Math.hypot(mx - (a.f_82470_ + t * dx), my - (a.f_82471_ + t * dy));
                if (d < bestD) {
                    bestD = d;
                    PathNetwork.Sample sa = s.get(k), sb = s.get(k + 1);
                    best = new double[] {
                        i, Mth.m_14139_(t, sa.x(), sb.x()),
                        Mth.m_14139_(t, sa.y(), sb.y()),
                        Mth.m_14139_(t, sa.z(), sb.z()) };
                }
            }
        }
        return best;
    }

    private Vec2 sampleScreen(PathNetwork.Sample s) {
        return view.screen(s.x(), s.y() + 1.0, s.z());
    }

    /** The terrain block under a screen point, or null where the terrain has no height. */
    @Nullable private BlockPos groundAt(double mx, double my) {
        Vec2 w = view.toWorld(mx, my, terrain);
        int x = Mth.m_14143_(w.f_82470_);
        int z = Mth.m_14143_(w.f_82471_);
        short h = terrain.height(x, z);
        return h == TerrainMap.UNKNOWN ? null : new BlockPos(x, h, z);
    }

    // ----- mouse -----

    boolean mouseClicked(double mx, double my, int button) {
        // A right click removes the top-most gate under the cursor first, and only otherwise a
        // node; if nothing is hit the click is not consumed.
        if (button == 1) {
            int gate = gateAt(mx, my);
            if (gate >= 0) {
                network.gates.remove(gate);
                BlueprintWidgets.click(0.6f);
                changed();
                return true;
            }
            PathNetwork.Node hit = nodeAt(mx, my);
            if (hit != null) {
                network.removeNode(hit.id());
                if (selected == hit.id()) selected = -1;
                BlueprintWidgets.click(0.6f);
                changed();
                return true;
            }
            return false;
        }
        if (button != 0) return false;

        HandleRef handle = handleAt(mx, my);
        if (handle != null) {
            // With this modifier held, the node goes to CORNER mode before the drag. The ref is
            // rebuilt because setMode can change the edge object and the handle offset.
            if (Screen.m_96639_()) {
                network.setMode(handle.node(), PathNetwork.HandleMode.CORNER);
                handle = new HandleRef(handle.node(), network.edge(handle.edge().from(), handle.edge().to()),
                    network.handle(handle.edge(), handle.node()));
                changed();
            }
            drag = Drag.HANDLE;
            dragHandle = handle;
            return true;
        }

        PathNetwork.Node hit = nodeAt(mx, my);
        if (hit != null) {
            long now = System.currentTimeMillis();
            // With this modifier and an existing, different selection, the two nodes get
            // connected; the selection moves to the clicked node even when connect refuses.
            if (Screen.m_96637_() && selected >= 0 && selected != hit.id()) {
                if (network.connect(selected, hit.id())) { BlueprintWidgets.click(1.4f); changed(); }
                selected = hit.id();
                onChange.run();
                return true;
            }
            // A second click on the same node within 350 ms toggles between AUTO and CORNER.
            // lastClickNode is reset so a third click does not toggle again.
            if (hit.id() == lastClickNode && now - lastClickTime < DOUBLE_CLICK_MS) {
                network.setMode(hit.id(),
                    hit.mode() == PathNetwork.HandleMode.AUTO
                        ? PathNetwork.HandleMode.CORNER : PathNetwork.HandleMode.AUTO);
                BlueprintWidgets.click(1.6f);
                lastClickNode = -1;
                changed();
                return true;
            }
            lastClickNode = hit.id();
            lastClickTime = now;
            boolean reselect = selected != hit.id();
            selected = hit.id();
            dragNode = hit.id();
            // With this modifier held, the drag changes height instead of ground position.
            drag = Screen.m_96638_() ? Drag.HEIGHT : Drag.NODE;
            heightAccumulator = 0;
            if (reselect) { BlueprintWidgets.click(1.1f); onChange.run(); }
            return true;
        }

        double[] edge = edgeAt(mx, my);
        // Fences only: a modified click on an edge adds a gate rather than splitting the edge. The
        // click is consumed even when no gate is added.
        if (edge != null && network.kind == PathNetwork.Kind.FENCE && Screen.m_96638_()) {
            // a gate sits at an arc position on the smoothed curve - snap the click onto it
            PathNetwork.Hit at = smoothed.nearest(edge[1], edge[3]);
            if (at != null && network.addGate(at.edge().from(), at.edge().to(), at.s(), gateWidth, null) != null) {
                BlueprintWidgets.click(1.4f);
                changed();
            }
            return true;
        }
        if (edge != null) {
            PathNetwork.Edge e = network.edges.get((int) edge[0]);
            BlockPos ground = groundAt(mx, my);
            // The split node lands on the terrain under the click, falling back to the sample height.
            int y = ground != null ? ground.m_123342_() : (int) Math.round(edge[2]);
            // The split node's x and z are floored from the hit point, and its height is not
            // locked. The new node starts a NODE drag at once, so a press-and-drag splits and
            // moves in one gesture.
            PathNetwork.Node inserted = network.splitEdge(e.from(), e.to(),
                new BlockPos(Mth.m_14107_(edge[1]), y, Mth.m_14107_(edge[3])), false);
            if (inserted != null) {
                selected = inserted.id();
                dragNode = inserted.id();
                drag = Drag.NODE;
                BlueprintWidgets.click(1.3f);
                changed();
            }
            return true;
        }

        // An empty press is decided on release: under 3 px of movement it places a node, and more
        // than that turns it into a pan.
        drag = Drag.PRESS_EMPTY;
        pressX = mx;
        pressY = my;
        return true;
    }

    boolean mouseDragged(double mx, double my, double dx, double dy) {
        switch (drag) {
            case NODE -> {
                PathNetwork.Node n = network.node(dragNode);
                BlockPos ground = groundAt(mx, my);
                if (n != null && ground != null) {
                    BlockPos to = n.yLocked()
                        ? new BlockPos(ground.m_123341_(), n.pos().m_123342_(), ground.m_123343_())
                        : ground;
                    if (!to.equals(n.pos())) {
                        // Drags use edited() rather than changed(), so listeners hear only once,
                        // on release. The move is skipped when the target block is unchanged, so
                        // the revision does not churn.
                        network.moveNode(n.id(), to, n.yLocked());
                        edited();
                    }
                }
                return true;
            }
            case HEIGHT -> {
                // Screen y grows downward, so dragging up adds height. Every 3 px of accumulated
                // drag moves one block; for example, 7 px up gives +2 with 1 px carried over.
                heightAccumulator -= dy;
                PathNetwork.Node n = network.node(dragNode);
                while (n != null && Math.abs(heightAccumulator) >= 3) {
                    int step = heightAccumulator > 0 ? 1 : -1;
                    heightAccumulator -= step * 3;
                    network.moveNode(n.id(), n.pos().m_6630_(step), true);   // a dragged height is pinned
                    // The node is fetched again after each move, since moveNode may replace the
                    // node record.
                    n = network.node(dragNode);
                    edited();
                }
                return true;
            }
            case HANDLE -> {
                HandleRef h = dragHandle;
                PathNetwork.Node n = h == null ? null : network.node(h.node());
                if (n != null) {
                    Vec3 c = n.centre();
                    // The ref is a snapshot from press time, so place the grip relative to the CURRENT handle.
                    Vec3 current = network.handle(currentEdge(h), h.node());
                    Vec2 w = view.toWorldAt(mx, my, c.f_82480_ + 1.0 + current.f_82480_);
                    Vec3 offset = new Vec3(w.f_82470_ - c.f_82479_, current.f_82480_, w.f_82471_ - c.f_82481_);
                    PathNetwork.Edge e = currentEdge(h);
                    // Uses the live edge, because the edge in the ref can be out of date after
                    // earlier edits.
                    network.setHandle(h.node(), e.other(h.node()), network.sideOf(e, h.node()), offset);
                    edited();
                }
                return true;
            }
            case PRESS_EMPTY -> {
                // Below 3 px the press still counts as a click; the first pan step covers the
                // whole distance from the press point.
                if (Math.hypot(mx - pressX, my - pressY) > 3) {
                    drag = Drag.PAN;
                    view.pan(mx - pressX, my - pressY);
                }
                return true;
            }
            case PAN -> {
                view.pan(dx, dy);
                return true;
            }
            default -> { return false; }
        }
    }

    /** The live edge the handle drag belongs to (the ref is a snapshot). */
    private PathNetwork.Edge currentEdge(HandleRef h) {
        PathNetwork.Edge e = network.edge(h.edge().from(), h.edge().to());
        return e != null ? e : h.edge();
    }

    boolean mouseReleased(double mx, double my) {
        Drag was = drag;
        drag = Drag.NONE;
        dragHandle = null;
        switch (was) {
            case NODE, HEIGHT, HANDLE -> {
                BlueprintWidgets.click(1.1f);
                onChange.run();
                return true;
            }
            case PRESS_EMPTY -> {
                // Drop a new node on the terrain under the release point, connected to the selection if any.
                BlockPos ground = groundAt(mx, my);
                if (ground == null) return true;
                // Placement stops at 256 nodes; the release is still consumed.
                if (network.nodes.size() >= 256) return true;
                PathNetwork.Node added = selected >= 0 && network.node(selected) != null
                    ? network.addNodeConnected(selected, ground, false)
                    : network.addNode(ground, false);
                if (added != null) {
                    selected = added.id();
                    // The click's pitch rises with the node count and is capped after 8 nodes: 1.0
                    // plus 0.08 per node, up to 1.64.
                    BlueprintWidgets.click(1.0f + Math.min(8, network.nodes.size()) * 0.08f);
                    changed();
                }
                return true;
            }
            case PAN -> { return true; }
            default -> { return false; }
        }
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        PathNetwork.Node hit = nodeAt(mx, my);
        if (hit == null) return false;
        // Each scroll notch moves the node one block by its sign and pins its height; the delta's
        // size does not matter.
        network.moveNode(hit.id(), hit.pos().m_6630_(delta > 0 ? 1 : -1), true);
        selected = hit.id();
        BlueprintWidgets.click(delta > 0 ? 1.5f : 1.2f);
        changed();
        return true;
    }

    /** A gate's screen point, resolved on the smoothed network; null if its edge is gone. */
    @Nullable private Vec2 gateScreen(PathNetwork.Gate g) {
        // Gates are stored by endpoints and arc position and resolved on the smoothed network. A
        // gate whose edge is gone is drawn nowhere and cannot be hit.
        PathNetwork.Edge e = smoothed.edge(g.from(), g.to());
        if (e == null) return null;
        PathNetwork.Sample p = smoothed.pointAt(e, g.s());
        return view.screen(p.x(), p.y() + 1.0, p.z());
    }

    private int gateAt(double mx, double my) {
        refresh();
        // Searched from the end so the last-drawn gate, the one on top, wins a hit.
        for (int i = network.gates.size() - 1; i >= 0; i--) {
            Vec2 s = gateScreen(network.gates.get(i));
            if (s != null && Math.abs(mx - s.f_82470_) <= 5 && Math.abs(my - s.f_82471_) <= 5) return i;
        }
        return -1;
    }

    // ----- keyboard -----

    boolean keyPressed(int keyCode) {
        // Delete or Backspace removes the selected node.
        if ((keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE) && selectedNode() != null) {
            network.removeNode(selected);
            selected = -1;
            changed();
            return true;
        }
        return false;
    }

    /* ===== commands ===== */

    /** Switch the curve kind, handing the outgoing network to the before-switch hook first. */
    void setKind(PathNetwork.Kind kind) {
        if (network.kind == kind) return;
        // The hook gets the outgoing network before the replacement, so it can store it.
        beforeKindSwitch.accept(network);
        // The loader may return a network of another kind, so the kind is set afterwards to be
        // sure.
        network = kindLoader.apply(kind);
        network.kind = kind;
        selected = -1;
        dropPreview();
        changed();
    }

    /** Set the handle mode of the selected node. */
    void setMode(PathNetwork.HandleMode mode) {
        if (selected >= 0) { network.setMode(selected, mode); changed(); }
    }

    /** Pin or unpin the selected node's height. */
    void setLocked(boolean locked) {
        PathNetwork.Node n = selectedNode();
        if (n != null) {
            BlockPos pos = n.pos();
            if (!locked) {
                // Dropping the pin snaps the node back onto the terrain.
                short h = terrain.height(pos.m_123341_(), pos.m_123343_());
                // Where the terrain has no height the node keeps its current y.
                if (h != TerrainMap.UNKNOWN) pos = new BlockPos(pos.m_123341_(), h, pos.m_123343_());
            }
            network.moveNode(n.id(), pos, locked);
            changed();
        }
    }

    void deleteSelected() {
        if (selected >= 0) {
            network.removeNode(selected);
            selected = -1;
            changed();
        }
    }

    void clear() {
        network.clear();
        selected = -1;
        dropPreview();
        changed();
    }

    /** Add a node on the block below the player, connected to the selection if any. */
    void addAtPlayer() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The block under the player's feet.
        BlockPos pos = player.m_20183_().m_7495_();
        PathNetwork.Node added = selected >= 0 && network.node(selected) != null
            ? network.addNodeConnected(selected, pos, false)
            : network.addNode(pos, false);
        if (added != null) {
            selected = added.id();
            changed();
        }
    }


    /* ===== the block preview, built behind a LiveMesh =====
       Rebuilt (debounced) when the revision or a rule identity changes, from the
       current client level. */

    /** Drop the preview and the blocks it produced. */
    private void dropPreview() {
        mesh.clear();
        previewKey = null;
        if (!lastBlocks.isEmpty()) {
            lastBlocks = List.of();
            // The bump happens only when blocks were present, so readers keyed on
            // lastBlocksRevision see a change just when the list really changes.
            lastBlocksRevision++;
        }
        overrideMap = Map.of();
        overrideRevision = -1;
    }

    /** Bumped whenever {@link #lastBlocks} changes. */
    private int lastBlocksRevision;
    int lastBlocksRevision() { return lastBlocksRevision; }

    /**
     * The preview's override map {packed block position -> placed block state}, or empty
     * when the network is not generated or has no edges. Rebuilt once per preview.
     */
    Map<Long, BlockState> resultOverrides() {
        if (!generated(network) || network.edges.isEmpty()) return Map.of();
        // Rebuilt only after lastBlocks changed, not every frame; dropPreview resets
        // overrideRevision to -1 so the next call rebuilds.
        if (overrideRevision != lastBlocksRevision) {
            overrideRevision = lastBlocksRevision;
            Map<Long, BlockState> out = new HashMap<>();
            for (PathBlock b : lastBlocks)
                out.put(b.pos().m_121878_(), b.state());
            overrideMap = out;
        }
        return overrideMap;
    }

    /** Keep the preview in step with the network. Cheap when nothing changed. */
    void updatePreview() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (generated(network) && !network.edges.isEmpty() && level != null) {
            // Rule identity (not just revision): swapping a rule set must redraw the preview.
            Object ruleSet = network.ruleSet == null ? null : RuleSetLibrary.get(network.ruleSet);
            Object style = network.styleSet == null ? null : RuleSetLibrary.get(network.styleSet);
            // Revision plus the identity hashes of both looked-up rule objects. A null rule or
            // style gives the identity hash of null, so clearing a rule set also changes the key.
            String key = revision + "|" + System.identityHashCode(ruleSet) + "|" + System.identityHashCode(style);
            if (!key.equals(previewKey)) {
                previewKey = key;
                // The build runs off the edit path, so it works on a copy; edits made while it
                // runs cannot reach the network it is reading.
                PathNetwork snapshot = network.copy();
                // A one-slot array, because the lambda must read the generation that request
                // returns, and a local captured by a lambda has to be effectively final.
                int[] generation = { 0 };
                // Build the key before requesting, so a second call with the same revision and
                // rule sets sends nothing; the mesh runs the job after a 350 ms debounce.
                generation[0] = mesh.request(key, false, 350L, () -> {
                    List<PathBlock> generated = PathGenerator.generate(snapshot, level);
                    // Older builds can finish after newer ones, so a stale result still returns
                    // its mesh blocks but never overwrites lastBlocks or bumps lastBlocksRevision.
                    if (mesh.current(generation[0])) {
                        // only the latest build updates the blocks
                        lastBlocks = generated;
                        lastBlocksRevision++;
                    }
                    return PreviewBlocks.path(generated);
                });
            }
            mesh.tick();
            return;
        }
        // Runs when the network is not generated, has no edges or there is no client level.
        // Dropping happens only if something is left, so lastBlocksRevision is not bumped each
        // frame while idle.
        if (previewKey != null || !lastBlocks.isEmpty() || mesh.mesh() != null || mesh.busy()) dropPreview();
        mesh.tick();
    }

    /** Draw the preview mesh, lifted slightly above the terrain. */
    void drawMesh(PoseStack pose) {
        BlockMesh m = mesh.mesh();
        if (m != null) {
            pose.m_85836_();
            // Lifted 0.03 so the preview does not z-fight with the terrain surface.
            pose.m_85837_(0, 0.03, 0);
            m.draw(pose);
            pose.m_85849_();
        }
    }

    int previewBlocks() { return mesh.count(); }

    // ----- overlay drawing -----

    void drawOverlay(GuiGraphics g, Font font, int mouseX, int mouseY) {
        refresh();
        // Curve colour per kind.
        int curveColor = switch (network.kind) {
            case FENCE -> 0xFFE8C07A;
            case RIVER -> 0xFF7FC4FF;
            case CANAL -> 0xFF5FE0D8;
            default -> BlueprintStyle.INK;
        };

        // The edge under the cursor, for the insert marker; not while dragging or over a node.
        double[] hover = drag == Drag.NONE && view.contains(mouseX, mouseY) && nodeAt(mouseX, mouseY) == null
            ? edgeAt(mouseX, mouseY) : null;
        // Guarded by both sizes, in case samples are out of step with the edge list.
        for (int idx = 0; idx < samples.size() && idx < network.edges.size(); idx++) {
            PathNetwork.Edge e = network.edges.get(idx);
            List<PathNetwork.Sample> s = samples.get(idx);
            boolean hot = e.touches(selected) || (hover != null && (int) hover[0] == idx);
            int color = hot ? BlueprintStyle.ACCENT : curveColor;
            Vec2 prev = null;
            for (PathNetwork.Sample p : s) {
                Vec2 sp = sampleScreen(p);
                if (prev != null) {
                    // dark under-stroke so the colour line reads against the map
                    BlueprintStyle.line(g, (int) prev.f_82470_, (int) prev.f_82471_, (int) sp.f_82470_, (int) sp.f_82471_, 2, 0xA00C2B52);
                    BlueprintStyle.line(g, (int) prev.f_82470_, (int) prev.f_82471_, (int) sp.f_82470_, (int) sp.f_82471_, 1, color);
                }
                prev = sp;
            }

            // Direction arrow at the middle sample.
            if (s.size() >= 3) {
                PathNetwork.Sample mid = s.get(s.size() / 2);
                drawArrow(g, mid, color);
            }
        }

        // Gate glyphs: a framed box with two posts.
        for (PathNetwork.Gate gate : network.gates) {
            Vec2 gs = gateScreen(gate);
            if (gs == null) continue;
            int gx = (int) gs.f_82470_, gy = (int) gs.f_82471_;
            g.m_280509_(gx - 4, gy - 4, gx + 5, gy + 5, 0xE00C2B52);
            g.m_280637_(gx - 4, gy - 4, 9, 9, BlueprintStyle.GOOD);
            g.m_280509_(gx - 2, gy - 2, gx - 1, gy + 3, BlueprintStyle.GOOD);
            g.m_280509_(gx + 2, gy - 2, gx + 3, gy + 3, BlueprintStyle.GOOD);
        }

        // Insert marker: the spot a click splits the edge at, drawn before the nodes so they overdraw it.
        if (hover != null) {
            Vec2 hp = view.screen(hover[1], hover[2] + 1.0, hover[3]);
            g.m_280509_((int) hp.f_82470_ - 3, (int) hp.f_82471_, (int) hp.f_82470_ + 4, (int) hp.f_82471_ + 1, BlueprintStyle.GOOD);
            g.m_280509_((int) hp.f_82470_, (int) hp.f_82471_ - 3, (int) hp.f_82470_ + 1, (int) hp.f_82471_ + 4, BlueprintStyle.GOOD);
        }

        // Nodes: square wells with a ring, hot under the cursor.
        for (PathNetwork.Node n : network.nodes) {
            Vec2 s = nodeScreen(n);
            int px = (int) s.f_82470_, py = (int) s.f_82471_;
            boolean isSel = n.id() == selected;
            boolean hot = Math.hypot(mouseX - s.f_82470_, mouseY - s.f_82471_) <= 7;
            g.m_280509_(px - NODE_R + 1, py - NODE_R + 1, px + NODE_R, py + NODE_R, isSel ? BlueprintStyle.ACCENT : 0xE00C2B52);
            BlueprintStyle.ring(g, px, py, NODE_R, isSel || hot ? BlueprintStyle.ACCENT : BlueprintStyle.INK);
            if (n.mode() == PathNetwork.HandleMode.CORNER) {
                g.m_280509_(px - 1, py - 1, px + 2, py + 2, isSel ? BlueprintStyle.PAPER_DARK : BlueprintStyle.INK);
            }
            if (n.yLocked()) {
                // A red tab marks a node whose height is pinned.
                g.m_280509_(px + NODE_R, py - NODE_R - 2, px + NODE_R + 3, py - NODE_R + 1, BlueprintStyle.ALERT);   // pinned
            }
            if (!isSel && !hot) continue;

            // Label with the node id and height.
            String label = "#" + n.id() + " y" + n.pos().m_123342_();
            int lw = font.m_92895_(label) + 3;
            // For the selected node, keep the label away from its handle grips.
            int[] at = labelSpot(px, py, lw, isSel ? handleScreens() : List.of());
            g.m_280509_(at[0], at[1], at[0] + lw, at[1] + 10, 0xC00C2B52);
            g.m_280056_(font, label, at[0] + 2, at[1] + 1, isSel ? BlueprintStyle.ACCENT : BlueprintStyle.INK, false);
        }

        // Selected node: arm + diamond grip per handle, hot while dragged or under the cursor.
        PathNetwork.Node sel = selectedNode();
        if (sel != null) {
            Vec2 ns = nodeScreen(sel);
            for (HandleRef h : handles()) {
                Vec2 hs = handleScreen(h);
                boolean hot = (dragHandle != null && dragHandle.edge().joins(h.edge().from(), h.edge().to()))
                    || (Math.abs(mouseX - hs.f_82470_) <= 5 && Math.abs(mouseY - hs.f_82471_) <= 5);
                BlueprintStyle.line(g, (int) ns.f_82470_, (int) ns.f_82471_, (int) hs.f_82470_, (int) hs.f_82471_, 1, 0xC0FFD34D);
                diamond(g, (int) hs.f_82470_, (int) hs.f_82471_, HANDLE_R, hot ? BlueprintStyle.GOOD : BlueprintStyle.ACCENT);
            }
        }
    }

    /** The selected node's handle screen positions. */
    private List<Vec2> handleScreens() {
        List<Vec2> out = new ArrayList<>();
        for (HandleRef h : handles()) out.add(handleScreen(h));
        return out;
    }

    /**
     * Pick the label cell farthest from every handle grip and the midpoint of its arm,
     * out of four spots around the node.
     */
    private static int[] labelSpot(int px, int py, int w, List<Vec2> avoid) {
        int[][] spots = {
            {px + 7, py + 3},           // right (first wins ties)
            {px + 7, py - 13},          // top-right
            {px - 7 - w, py + 3},       // left
            {px - 7 - w, py - 13},      // top-left
        };
        int[] best = spots[0];
        // With no grips to avoid every score is MAX_VALUE, so the first spot, right, wins; the
        // strict > keeps the earlier spot on ties.
        double bestScore = -1;
        for (int[] s : spots) {
            double cx = s[0] + w / 2.0, cy = s[1] + 5;  // cell centre
            double score = Double.MAX_VALUE;
            for (Vec2 h : avoid) {
                score = Math.min(score, Math.hypot(cx - h.f_82470_, cy - h.f_82471_));          // label <-> grip
                score = Math.min(score, Math.hypot(cx - (h.f_82470_ + px) / 2.0, cy - (h.f_82471_ + py) / 2.0)); // label <-> arm midpoint
            }
            if (score > bestScore) { bestScore = score; best = s; }
        }
        return best;
    }

    /** A small arrowhead along a sample's heading. */
    private void drawArrow(GuiGraphics g, PathNetwork.Sample mid, int color) {
        Vec2 c = view.screen(mid.x(), mid.y() + 1.0, mid.z());
        // horizontal heading only
        Vec2 ahead = view.screen(mid.x() + mid.tx(), mid.y() + 1.0, mid.z() + mid.tz());
        double dx = ahead.f_82470_ - c.f_82470_, dy = ahead.f_82471_ - c.f_82471_;
        double len = Math.hypot(dx, dy);
        // When the heading projects to almost nothing on screen, no arrow is drawn, which avoids
        // dividing by zero.
        if (len < 1e-3) return;
        dx /= len; dy /= len;
        int tipX = (int) (c.f_82470_ + dx * 4), tipY = (int) (c.f_82471_ + dy * 4);
        int lx = (int) (c.f_82470_ - dx * 2 - dy * 3), ly = (int) (c.f_82471_ - dy * 2 + dx * 3);
        int rx = (int) (c.f_82470_ - dx * 2 + dy * 3), ry = (int) (c.f_82471_ - dy * 2 - dx * 3);
        BlueprintStyle.line(g, lx, ly, tipX, tipY, 1, color);
        BlueprintStyle.line(g, rx, ry, tipX, tipY, 1, color);
    }

    private static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int w = r - Math.abs(dy);
            g.m_280509_(cx - w, cy + dy, cx + w + 1, cy + dy + 1, color);
        }
        g.m_280509_(cx, cy, cx + 1, cy + 1, BlueprintStyle.PAPER_DARK);
    }

    /** Stop the preview mesh. */
    @Override
    public void close() {
        mesh.close();
    }
}
