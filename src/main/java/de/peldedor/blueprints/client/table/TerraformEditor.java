/*
 * Holds the terrain-tool and world-generation choices for the table screen and turns them into
 * preview meshes, overlays and server requests. Session choices (selected tool or world-gen entry,
 * placed points, parameters, seed, plan id) live in static fields, so they outlast any one editor
 * instance. Each instance keeps only preview bookkeeping: a revision counter, the last preview
 * key, the last result and its change list. Edits bump the revision, and each updatePreview call
 * builds a key from it. When the key is new, the call runs a local terraform preview as a mesh
 * job, or sends a world-gen or biome preview request and later matches the reply by request id;
 * with no valid selection it drops all preview state. Mouse handlers add, drag, lift and remove
 * points or pan the view, and the draw methods paint points, outlines, height differences and
 * biome cells over the map.
 */
package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.network.BiomeChangeMessage;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.TerraformActionMessage;
import de.peldedor.blueprints.network.TerraformStatusMessage;
import de.peldedor.blueprints.network.WorldGenActionMessage;
import de.peldedor.blueprints.network.WorldGenPreviewMessage;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.Heightfield;
import de.peldedor.blueprints.terraform.TerraformClientState;
import de.peldedor.blueprints.terraform.TerraformInput;
import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.TerraformResult;
import de.peldedor.blueprints.terraform.TerraformTools;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainRuleSet;
import de.peldedor.blueprints.terraform.TerrainRuleSets;
import de.peldedor.blueprints.terraform.TerrainTool;
import de.peldedor.blueprints.terraform.biome.BiomeChanger;
import de.peldedor.blueprints.terraform.worldgen.WorldGenClientState;
import de.peldedor.blueprints.terraform.worldgen.WorldGenEntry;
import de.peldedor.blueprints.terraform.worldgen.WorldGenRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;

/**
 * Owns a LiveMesh that close releases; the view, terrain map and path editor come from the caller
 * and are used in place.
 */
final class TerraformEditor implements AutoCloseable {
    /**
     * Marker half-size in screen pixels; hit tests accept a distance of POINT_R + 2, so 6 pixels
     * from a point's center.
     */
    private static final int POINT_R = 4;
    /**
     * Cleared whenever a world-gen entry is picked, and tool() also reports null while worldGen is
     * set, so at most one of the two selections is in effect.
     */
    @Nullable private static String toolId;
    @Nullable private static WorldGenEntry worldGen;
    /**
     * Static, so placed points survive reopening the editor; clicks stop adding points once 256
     * are placed.
     */
    private static final List<BlockPos> POINTS = new ArrayList<>();
    /**
     * Insertion-ordered; numeric values are rounded to integers only when copied by opParams, so
     * the stored values keep their fractions.
     */
    static final Map<String, Object> PARAMS = new LinkedHashMap<>();
    static long seed = 1L;
    static int count = 8;
    static Rotation rotation = Rotation.NONE;
    static Mirror mirror = Mirror.NONE;
    static boolean placementRules = true;
    static boolean snap = true;
    static boolean showHeightDiff = false;
    /**
     * Compared with lastStartedPlanId in replacing(); pickTool, pickWorldGen, devSet and
     * resetSession issue a fresh one.
     */
    static String planId = UUID.randomUUID().toString();
    @Nullable static String lastStartedPlanId;
    @Nullable static String biomeId;
    /**
     * Once set, requestWorldGenList sends no further LIST request; resetSession does not clear it.
     */
    private static boolean listRequested;
    /**
     * One counter serves world-gen starts and all preview requests, so every request gets its own
     * id and a reply can be matched against pendingRequest.
     */
    private static int nextRequestId = 1;
    private final MapView view;
    private final TerrainMap terrain;
    private final PathEditor paths;
    private final LiveMesh mesh = new LiveMesh();
    /**
     * Bumped on every edit; it is the first part of the preview key, so any bump forces a new
     * preview.
     */
    private int revision;
    @Nullable private String previewKey;
    @Nullable private TerraformResult result;
    /**
     * Id of the preview request still awaiting a reply, or -1 when none is outstanding.
     */
    private int pendingRequest = -1;
    /**
     * Volatile because the job lambda handed to mesh.request writes these as well as this class's
     * own methods.
     */
    private volatile List<TerrainChange> lastChanges = List.of();
    private volatile int lastChangesRevision;
    /**
     * Bumped whenever result or biomePlan is replaced or cleared, so callers can detect a new
     * result by comparing numbers.
     */
    private int resultVersion;
    @Nullable private BiomeChanger.Plan biomePlan;
    /**
     * Time in milliseconds at which a pending biome plan may first be computed.
     */
    private long biomeDue;
    /**
     * Key of the last biome plan; null means the current key still has to be planned.
     */
    @Nullable private String biomeKey;
    /**
     * Returns an empty list while the selection is not ready, so changes from an earlier valid
     * selection are not shown before updatePreview drops them.
     */
    List<TerrainChange> lastChanges() { return ready() ? lastChanges : List.of(); }
    int lastChangesRevision() { return lastChangesRevision; }
    /**
     * Default cell color, also returned by biomeColor when no biome color can be read.
     */
    private int biomeCellsColor = 0x7CC85A;
    /**
     * Index of the point being dragged, or -1.
     */
    private int dragging = -1;
    /**
     * Set when a left press misses every point; on release without panning it places a new point
     * there.
     */
    private boolean pressedEmpty;
    private double pressX, pressY;
    private boolean panningDrag;
    /**
     * No-op until onChange is called; edited and reset invoke it.
     */
    private Runnable onChange = () -> {};
    TerraformEditor(MapView view, TerrainMap terrain, PathEditor paths) {
        this.view = view;
        this.terrain = terrain;
        this.paths = paths;
    }
    void onChange(Runnable onChange) {
        this.onChange = onChange;
    }
    /**
     * Null when a world-gen entry is selected or no tool id is set.
     */
    @Nullable TerrainRuleSet tool() {
        return toolId == null || worldGen != null ? null : TerrainRuleSets.get(toolId);
    }
    @Nullable RuleSet toolRules() {
        return toolId == null || worldGen != null ? null : RuleSetLibrary.get(toolId);
    }
    @Nullable WorldGenEntry worldGen() { return worldGen; }
    @Nullable String toolId() { return worldGen == null ? toolId : null; }
    boolean hasSelection() { return tool() != null || worldGen != null; }

    /**
     * True for tools whose input comes from the path editor's network rather than from placed
     * points.
     */
    boolean usesNetwork() {
        var t = tool();
        return t != null && t.tool.input == TerrainTool.Input.NETWORK;
    }

    boolean isBiome() {
        var t = tool();
        return t != null && t.tool == TerrainTool.BIOME;
    }
    int resultVersion() {
        return resultVersion;
    }

    @Nullable BiomeChanger.Plan biomePlan() { return biomePlan; }

    /**
     * Goes through edited, so the biome preview is re-planned after its debounce.
     */
    void setBiome(String id) {
        biomeId = id;
        edited();
    }

    boolean usesLine() {
        var t = tool();
        return t != null && t.tool.input == TerrainTool.Input.LINE;
    }
    /**
     * Clears PARAMS so no parameter of the previous tool reaches the new one; for network tools it
     * also switches the path editor's kind, with every network tool other than CANAL editing a
     * river.
     */
    void pickTool(TerrainRuleSet set) {
        // a different tool starts a new plan
        if ( ! set.id.equals(toolId)) planId = UUID.randomUUID().toString();
        toolId = set.id;
        worldGen = null;
        PARAMS.clear();
        if (set.tool.input == TerrainTool.Input.NETWORK) {
            var kind = set.tool == TerrainTool.CANAL ? PathNetwork.Kind.CANAL : PathNetwork.Kind.RIVER;
            paths.setKind(kind);
        }
        edited();
    }
    /**
     * Always starts a new plan id, even when the same entry is picked again.
     */
    void pickWorldGen(WorldGenEntry entry) {
        planId = UUID.randomUUID().toString();
        worldGen = entry;
        toolId = null;
        edited();
    }
    List<BlockPos> points() { return POINTS; }
    void clearPoints() {
        POINTS.clear();
        edited();
    }
    /**
     * Derives the next seed from the current one, so the sequence repeats from a given start; seed
     * 1 seeds Random with 38. The mask keeps the low 32 bits, so the seed stays non-negative and
     * below 2^32.
     */
    void reroll() {
        seed = new Random(seed * 31 + 7).nextLong() & 0xFFFFFFFFL;
        edited();
    }
    /**
     * Clears mesh, keys, pending request and results. The version counters are bumped only when
     * there was something to clear, so observers are not signalled for nothing; resultRevision -1
     * forces resultOverrides to rebuild its map.
     */
    private void dropPreview() {
        mesh.clear();
        previewKey = null;
        biomeKey = null;
        pendingRequest = -1;
        if (result != null || biomePlan != null) { result = null; biomePlan = null; resultVersion++; }
        if ( ! lastChanges.isEmpty()) { lastChanges = List.of(); lastChangesRevision++; }
        resultMap = Map.of();
        resultRevision = -1;
    }

    /**
     * Resets only the static session choices; per-instance preview state, showHeightDiff,
     * listRequested and the request id counter keep their values.
     */
    static void resetSession() {
        toolId = null;
        worldGen = null;
        POINTS.clear();
        PARAMS.clear();
        seed = 1L;
        count = 8;
        rotation = Rotation.NONE;
        mirror = Mirror.NONE;
        placementRules = true;
        snap = true;
        biomeId = null;
        planId = UUID.randomUUID().toString();
        lastStartedPlanId = null;
    }
    /**
     * Unlike edited, this also ends any drag or pending press and drops the preview immediately.
     */
    void reset() {
        dragging = -1;
        pressedEmpty = false;
        panningDrag = false;
        revision++;
        dropPreview();
        onChange.run();
    }
    /**
     * Forces a new preview on the next updatePreview without calling the change listener.
     */
    void invalidatePreview() {
        revision++;
        previewKey = null;
    }
    void edited() {
        revision++;
        onChange.run();
    }
    /**
     * Sends at most one LIST request, and none when entries are already known.
     */
    static void requestWorldGenList() {
        if (listRequested || !WorldGenClientState.entries.isEmpty()) return;
        listRequested = true;
        BlueprintsNetwork.CHANNEL.sendToServer(new WorldGenActionMessage(WorldGenActionMessage.Action.LIST, 0, new CompoundTag()));
    }

    /**
     * Uses the session tool and the path editor's current network.
     */
    private TerraformInput input() {
        return input(sessionTool(), paths.network());
    }

    @Nullable
    private static TerrainRuleSet sessionTool() {
        return toolId == null || worldGen != null ? null : TerrainRuleSets.get(toolId);
    }

    /**
     * Network input gets a copy of the network and line or area input a copy of the points, so
     * later edits do not alter an operation that was already built. A missing network becomes an
     * empty one.
     */
    private static TerraformInput input(@Nullable TerrainRuleSet t, @Nullable PathNetwork network) {
        if (t != null && t.tool.input == TerrainTool.Input.NETWORK) {
            return TerraformInput.network(network == null ? new PathNetwork() : network.copy(), List.of());
        }
        if (t != null && t.tool.input == TerrainTool.Input.LINE) {
            return TerraformInput.line(List.copyOf(POINTS));
        }
        Area.Shape shape = Area.Shape.AUTO;
        Object s = PARAMS.get("shape");
        // A non-string or unknown shape value leaves AUTO; names are matched to Area.Shape
        // constants after upper-casing.
        if (s instanceof String text) {
            try {
                shape = Area.Shape.valueOf(text.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                // unknown shape names keep AUTO
            }
        }
        return TerraformInput.area(List.copyOf(POINTS), shape);
    }
    /**
     * Static, so it can build an operation from session state alone, with the caller supplying the
     * network for a kind. Returns null for the biome tool, for a network tool whose network is
     * missing or has no edges, for a line tool with fewer than two points, and for an area tool
     * with none.
     */
    @Nullable static TerraformOp sessionOp(Function<PathNetwork.Kind, PathNetwork> networks) {
        var t = sessionTool();
        if (t == null || t.tool == TerrainTool.BIOME) return null;
        PathNetwork net = null;
        if (t.tool.input == TerrainTool.Input.NETWORK) {
            var kind = t.tool == TerrainTool.CANAL ? PathNetwork.Kind.CANAL : PathNetwork.Kind.RIVER;
            net = networks.apply(kind);
            if (net == null || net.edges.isEmpty()) return null;
        }
        else if ((t.tool.input == TerrainTool.Input.LINE ? POINTS.size() < 2 : POINTS.isEmpty())) return null;
        return new TerraformOp(t.id, opParams(), Map.of(), input(t, net));
    }
    /**
     * The tint mode follows the current showHeightDiff setting.
     */
    static List<BlockMesh.Entry> ghostOf(List<TerrainChange> changes) {
        return ghost(changes, ! showHeightDiff);
    }
    /**
     * Rebuilds the map only when lastChangesRevision has moved since the last build. Each change
     * is keyed by a long taken from its position; removals map to one fixed state, and a later
     * change at the same position overwrites an earlier one.
     */
    Map<Long, BlockState> resultOverrides() {
        if (resultRevision != lastChangesRevision) {
            resultRevision = lastChangesRevision;
            var out = new HashMap<Long, BlockState>();
            for (TerrainChange c : lastChanges) {
                out.put(c.pos().m_121878_(), c.isRemoval() ? Blocks.f_50016_.m_49966_() : c.state());
            }
            resultMap = out;
        }
        return ready() ? resultMap : Map.of();
    }
    private int resultRevision = -1;
    private Map<Long, BlockState> resultMap = Map.of();
    /**
     * Expects result to be non-null; drawOverlay checks this before calling. Cells are stored row
     * by row, so with sx 10 the cell at ix 3, iz 2 is index 23.
     */
    private void drawBlendHint(GuiGraphics g) {
        TerraformResult.HeightDiff d = result.heightDiff();
        if (d == null || d.sx() <= 0) return;
        for (int iz = 0; iz < d.sz(); iz++) for (int ix = 0; ix < d.sx(); ix++) {
            int i = iz * d.sx() + ix;
            // Heightfield.BLEND marks blend cells; -32768 means no height data
            if (d.roles()[i] != Heightfield.BLEND || d.before()[i] == -32768) continue;
            int x = d.minX() + ix, z = d.minZ() + iz;
            // Drawn a little above the new surface so the hint lies on top of the terrain.
            double y = d.after()[i] + 1.02;
            Vec2 a = view.screen(x, y, z);
            Vec2 b = view.screen(x + 1, y, z + 1);
            int x0 = (int) Math.floor(Math.min(a.f_82470_, b.f_82470_)), y0 = (int) Math.floor(Math.min(a.f_82471_, b.f_82471_));
            // Width and height are at least one pixel, so cells that project very small still
            // show.
            g.m_280509_(x0, y0, Math.max(x0 + 1, (int) Math.ceil(Math.max(a.f_82470_, b.f_82470_))), Math.max(y0 + 1, (int) Math.ceil(Math.max(a.f_82471_, b.f_82471_))), 0x1EFFF2C0);
        }
    }
    /**
     * Math.round returns a long that is narrowed to int, so 12.6 is sent as 13 and -2.5 as -2;
     * non-numeric values pass through unchanged.
     */
    private static Map<String, Object> opParams() {
        // numeric parameters are sent rounded to integers
        Map<String, Object> out = new LinkedHashMap<>();
        PARAMS.forEach((k, v) -> out.put(k, v instanceof Number n ? (int) Math.round(n.doubleValue()) : v));
        return out;
    }
    /**
     * Unlike sessionOp, this does not check points or network edges; callers rely on ready() for
     * that.
     */
    @Nullable TerraformOp op() {
        var t = tool();
        return t == null ? null : new TerraformOp(t.id, opParams(), Map.of(), input());
    }
    /**
     * World-gen areas always use the AUTO shape, whatever PARAMS holds.
     */
    @Nullable WorldGenRequest worldGenRequest() {
        if (worldGen == null || POINTS.isEmpty()) return null;
        return new WorldGenRequest(worldGen.id(), worldGen.kind(), TerraformInput.area(List.copyOf(POINTS), Area.Shape.AUTO), seed, count, rotation, mirror, placementRules, snap);
    }
    /**
     * Checks in order: a world-gen entry needs one point, a network tool needs network edges, the
     * biome tool needs a chosen biome, a line tool needs two points and any other tool one point.
     */
    boolean ready() {
        if (worldGen != null) return !POINTS.isEmpty();
        if (usesNetwork()) return !paths.network().edges.isEmpty();
        if (isBiome() && biomeId == null) return false;
        return tool() != null && (usesLine() ? POINTS.size() >= 2 : !POINTS.isEmpty());
    }
    /**
     * Only the terraform branch records lastStartedPlanId, so replacing() can never report a biome
     * change or world-gen start as replaceable. The click sound plays after the request is sent.
     */
    void start() {
        if ( ! ready()) return;
        if (isBiome()) {
            BlueprintsNetwork.CHANNEL.sendToServer(new BiomeChangeMessage(op().save(), biomeId));
        }
        else if (worldGen != null) {
            WorldGenRequest request = worldGenRequest();
            BlueprintsNetwork.CHANNEL.sendToServer(new WorldGenActionMessage(WorldGenActionMessage.Action.START, nextRequestId++, request.save()));
        }
        else {
            BlueprintsNetwork.CHANNEL.sendToServer(TerraformActionMessage.start(List.of(op()), planId, replacing()));
            lastStartedPlanId = planId;
        }
        BlueprintWidgets.click(1.5F);
    }
    /**
     * Whether starting now replaces the plan last started from this session,
     * i.e. that plan is still running or can still be undone.
     */
    boolean replacing() {
        // A terraform start replaces the earlier one only while the plan id is unchanged and the
        // server side still reports undo available or a run in progress.
        return worldGen == null
            && ! isBiome()
            && planId.equals(lastStartedPlanId)
            && (TerraformClientState.undoAvailable() || TerraformClientState.running());
    }
    /**
     * Cancel and undo carry an empty tag, so they name no plan.
     */
    static void cancel() {
        BlueprintsNetwork.CHANNEL.sendToServer(new TerraformActionMessage(TerraformActionMessage.Action.CANCEL, new CompoundTag()));
    }
    static void undo() {
        BlueprintsNetwork.CHANNEL.sendToServer(new TerraformActionMessage(TerraformActionMessage.Action.UNDO, new CompoundTag()));
    }
    static boolean running() { return TerraformClientState.running(); }
    /**
     * Reports 0 until a status message has arrived.
     */
    static int percent() {
        TerraformStatusMessage status = TerraformClientState.status;
        return status == null ? 0 : status.percent();
    }
    @Nullable TerraformResult result() { return result; }
    /**
     * True while the mesh is building or a server preview reply is outstanding.
     */
    boolean busy() { return mesh.busy() || pendingRequest >= 0; }
    @Nullable String error() { return mesh.error(); }
    /**
     * Inputs are updated first, so the mesh tick sees any request queued on this call.
     */
    void updatePreview() {
        updateInputs();
        mesh.tick();
    }
    /**
     * Runs on each updatePreview. With no level or no valid selection it drops the preview, but
     * only if some preview state exists, so repeated idle calls do not keep bumping versions.
     */
    private void updateInputs() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !ready()) {
            if (previewKey != null || result != null || biomePlan != null || pendingRequest >= 0 || !lastChanges.isEmpty()
                || mesh.mesh() != null || mesh.busy()) dropPreview();
            return;
        }
        // The key joins the edit revision, the path editor's revision and the selected id, e.g.
        // "7|3|canal"; a change in any part starts a new preview.
        String key = revision + "|" + paths.revision() + "|" + (worldGen != null ? worldGen.id() : toolId);
        if (isBiome()) { updateBiomePreview(key, level); return; }
        // Leaving the biome tool discards its plan.
        biomePlan = null;
        if (worldGen != null) {
            // A world-gen preview is requested once per key; the old result is cleared while the
            // reply is awaited.
            if (!key.equals(previewKey)) {
                previewKey = key;
                result = null;
                pendingRequest = nextRequestId++;
                BlueprintsNetwork.CHANNEL.sendToServer(new WorldGenActionMessage(WorldGenActionMessage.Action.PREVIEW, pendingRequest, worldGenRequest().save()));
            }
            WorldGenPreviewMessage.Preview preview = WorldGenClientState.lastPreview;
            // Only the reply to the latest request is taken, so replies to older keys are ignored.
            if (pendingRequest >= 0 && preview != null && preview.requestId() == pendingRequest) {
                pendingRequest = -1;
                var changes = preview.changes();
                lastChanges = changes;
                lastChangesRevision++;
                // Server changes are shown in natural tints, without the height-diff coloring.
                mesh.request("wg|" + key, false, 0L, () -> ghost(changes, true));
            }
            return;
        }
        if (!key.equals(previewKey)) {
            previewKey = key;
            TerraformOp op = op();
            // only the request that is still current may publish its result
            int[] generation = new int[1];
            generation[0] = mesh.request(key, false, 400L, () -> {
                TerraformResult r = TerraformTools.preview(op, level);
                // A job whose generation is no longer current still returns a mesh but does not
                // overwrite result or lastChanges.
                if (mesh.current(generation[0])) {
                    result = r;
                    resultVersion++;
                    lastChanges = r.changes();
                    lastChangesRevision++;
                }
                return ghost(r.changes(), ! showHeightDiff);
            });
        }
    }
    /**
     * Debounced by 300 ms after the last key change, then planned once per key, at most 65536
     * cells.
     */
    private void updateBiomePreview(String key, Level level) {
        // The biome tool produces no TerraformResult.
        result = null;
        long now = System.currentTimeMillis();
        // A new key restarts the debounce; a key seen at 1000 ms becomes due at 1300 ms, and each
        // further change pushes that back.
        if (!key.equals(previewKey)) { previewKey = key; biomeDue = now + 300; biomeKey = null; }
        if (biomeKey == null && now >= biomeDue) {
            biomeKey = key;
            biomePlan = BiomeChanger.plan(op(), biomeId, level, 65536);
            biomeCellsColor = biomeColor(biomeId);
            resultVersion++;
            Object adapt = PARAMS.get("adapt");
            // Adaptation is on when the parameter is absent or TRUE.
            boolean adaptOn = adapt == null || Boolean.TRUE.equals(adapt);
            if (adaptOn && !POINTS.isEmpty()) {
                Object veg = PARAMS.get("vegetation");
                // Vegetation defaults to 40 and is sent as the placement count, raised to at least
                // 1.
                int vegetation = veg instanceof Number n ? (int) Math.round(n.doubleValue()) : 40;
                WorldGenRequest request = new WorldGenRequest(biomeId, WorldGenEntry.Kind.BIOME, input(), seed, Math.max(1, vegetation), Rotation.NONE, Mirror.NONE, true, true);
                pendingRequest = nextRequestId++;
                BlueprintsNetwork.CHANNEL.sendToServer(new WorldGenActionMessage(WorldGenActionMessage.Action.PREVIEW, pendingRequest, request.save()));
            } else {
                // Without adaptation any earlier vegetation ghost and pending reply are discarded.
                mesh.clear();
                pendingRequest = -1;
                if ( ! lastChanges.isEmpty()) { lastChanges = List.of(); lastChangesRevision++; }
            }
        }
        // Checked on every call, so a reply arriving after planning is picked up on a later call.
        WorldGenPreviewMessage.Preview preview = WorldGenClientState.lastPreview;
        if (pendingRequest >= 0 && preview != null && preview.requestId() == pendingRequest) {
            pendingRequest = -1;
            var changes = preview.changes();
            lastChanges = changes;
            lastChangesRevision++;
            mesh.request("biome|" + key, false, 0L, () -> ghost(changes, true));
        }
    }
    /**
     * Falls back to the default cell color when there is no level, the id yields no location, or
     * the registry has no such biome.
     */
    static int biomeColor(@Nullable String id) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        ResourceLocation rl = id == null ? null : ResourceLocation.m_135820_(id);
        if (level == null || rl == null) return 0x7CC85A;
        Biome biome = level.m_9598_().m_175515_(Registries.f_256952_).m_7745_(rl);
        if (biome == null) return 0x7CC85A;
        // oceans and rivers use their water color, other biomes their foliage color
        if (rl.m_135815_().contains("ocean") || rl.m_135815_().contains("river")) return biome.m_47560_() & 0xFFFFFF;
        return biome.m_47464_(0, 0) & 0xFFFFFF;
    }

    /**
     * In natural mode removals are skipped and placements keep their own colors; otherwise
     * removals, water and other placements each get their own tint, with a separate tint for
     * blend-zone changes.
     */
    private static List<BlockMesh.Entry> ghost(List<TerrainChange> changes, boolean natural) {
        List<BlockMesh.Entry> out = new ArrayList<>(changes.size());
        for (TerrainChange c : changes) {
            boolean blend = c.zone() == TerrainChange.Zone.BLEND;
            if (c.kind() == TerrainChange.Kind.REMOVE) {
                // A removal is shown as the state it replaces, only outside natural mode and only
                // when m_60795_ is false for that state.
                if ( ! c.previous().m_60795_() && ! natural) out.add(new BlockMesh.Entry(c.pos(), c.previous(), blend ? 0xFFB0A8 : 0xFF5A50));
                continue;
            }
            // Placements whose state passes m_60795_ add no entry.
            if (c.state().m_60795_()) continue;
            int tint = natural ? 0xFFFFFF : c.kind() == TerrainChange.Kind.WATER ? (blend ? 0xA8C4FF : 0x6A96FF) : (blend ? 0xD4FFC8 : 0x8CFF7A);
            out.add(new BlockMesh.Entry(c.pos(), c.state(), tint));
        }
        return out;
    }
    /**
     * Polygon offset draws the ghost mesh slightly in front of existing terrain so coplanar faces
     * do not flicker; resetting it afterwards keeps later draws unaffected.
     */
    void drawMesh(PoseStack p) {
        BlockMesh m = mesh.mesh();
        if (m == null) return;
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1, -10);
        m.draw(p);
        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
    }
    int previewBlocks() { return mesh.count(); }
    /**
     * The height-diff view replaces the blend hint when enabled; both only apply to terraform
     * results, never to world-gen.
     */
    void drawOverlay(GuiGraphics g, Font font, int mouseX, int mouseY) {
        if (showHeightDiff && result != null && worldGen == null) {
            drawHeightDiff(g);
        }
        else if (result != null && worldGen == null) {
            drawBlendHint(g);
        }
        if (biomePlan != null && isBiome()) drawBiomeCells(g);
        // network tools are edited through the path editor, not through points
        if (usesNetwork()) return;
        int n = POINTS.size();
        // area shapes close the polygon
        boolean area = worldGen != null || ! usesLine();
        if (n >= 2) {
            if (area && n == 2) {
                // two points span a rectangle at the lower point's height
                BlockPos a = POINTS.get(0), b = POINTS.get(1);
                // Adding 1 to the maxima covers the far blocks fully; points at x 2, z 5 and x 4,
                // z 1 give the rectangle x 2 to 5, z 1 to 6.
                int x0 = Math.min(a.m_123341_(), b.m_123341_()), x1 = Math.max(a.m_123341_(), b.m_123341_()) + 1;
                int z0 = Math.min(a.m_123343_(), b.m_123343_()), z1 = Math.max(a.m_123343_(), b.m_123343_()) + 1;
                double y = Math.min(a.m_123342_(), b.m_123342_()) + 1.0;
                int[][] c = {{x0,z0},{x1,z0},{x1,z1},{x0,z1}};
                for (int i = 0; i < 4; i++) {
                    Vec2 s0 = view.screen(c[i][0], y, c[i][1]), s1 = view.screen(c[(i+1)%4][0], y, c[(i+1)%4][1]);
                    BlueprintStyle.dashed(g, (int)s0.f_82470_, (int)s0.f_82471_, (int)s1.f_82470_, (int)s1.f_82471_, BlueprintStyle.ACCENT);
                }
            }
            else {
                // Area outlines draw n segments, the last wrapping to point 0 via the modulo;
                // lines draw n - 1.
                for (int i = 0; i < n - (area ? 0 : 1); i++) {
                    Vec2 s0 = pointScreen(POINTS.get(i)), s1 = pointScreen(POINTS.get((i + 1) % n));
                    BlueprintStyle.line(g, (int)s0.f_82470_, (int)s0.f_82471_, (int)s1.f_82470_, (int)s1.f_82471_, 1, BlueprintStyle.ACCENT);
                }
            }
        }
        else if (n == 1 && area) {
            // a single center point previews the radius as a dashed circle
            Object r = PARAMS.containsKey("radius") ? PARAMS.get("radius") : defaultRadius();
            // A non-numeric radius falls back to 10.
            double radius = r instanceof Number num ? num.doubleValue() : 10;
            BlockPos p = POINTS.get(0);
            Vec2 prev = null;
            // 49 samples around the circle; segments end only on even samples, so every other span
            // is skipped and 24 dashes remain.
            for (int i = 0; i <= 48; i++) {
                double a = i / 48.0 * Math.PI * 2;
                Vec2 s = view.screen(p.m_123341_() + 0.5 + Math.cos(a) * radius, p.m_123342_() + 1, p.m_123343_() + 0.5 + Math.sin(a) * radius);
                if (prev != null && (i & 1) == 0) BlueprintStyle.line(g, (int)prev.f_82470_, (int)prev.f_82471_, (int)s.f_82470_, (int)s.f_82471_, 1, BlueprintStyle.ACCENT);
                prev = s;
            }
        }
        for (int i = 0; i < n; i++) {
            Vec2 s = pointScreen(POINTS.get(i));
            int px = (int)s.f_82470_, py = (int)s.f_82471_;
            // A point is highlighted while dragged or when the cursor is within hit distance.
            boolean hot = i == dragging || Math.hypot(mouseX - s.f_82470_, mouseY - s.f_82471_) <= POINT_R + 2;
            g.m_280509_(px - POINT_R + 1, py - POINT_R + 1, px + POINT_R, py + POINT_R, hot ? BlueprintStyle.ACCENT : 0xE00C2B52);
            BlueprintStyle.ring(g, px, py, POINT_R, hot ? BlueprintStyle.ACCENT : BlueprintStyle.INK);
            // Labels are 1-based, matching the order points were placed.
            String label = Integer.toString(i + 1);
            g.m_280056_(font, label, px + POINT_R + 2, py - 9, BlueprintStyle.INK, false);
        }
        if (result != null) {
            // Waterfall markers come from terraform results only.
            for (BlockPos w : result.waterfalls()) {
                Vec2 s = view.screen(w.m_123341_() + 0.5, w.m_123342_() + 1, w.m_123343_() + 0.5);
                g.m_280056_(font, "≋", (int)s.f_82470_ - 3, (int)s.f_82471_ - 4, 0xFF7FC4FF, false);
            }
        }
    }
    /**
     * Plan cells are in units of 4 blocks; the merge keeps the highest cell for each x/z column.
     */
    private void drawBiomeCells(GuiGraphics g) {
        // only the topmost cell per column is drawn, as a tinted square
        Map<Long, Integer> top = new HashMap<>();
        for (long packed : biomePlan.cells()) {
            int qx = BlockPos.m_121983_(packed), qy = BlockPos.m_122008_(packed), qz = BlockPos.m_122015_(packed);
            top.merge(BlockPos.m_121882_(qx, 0, qz), qy, Math::max);
        }
        int fill = 0x78000000 | biomeCellsColor, edge = 0xC0000000 | biomeCellsColor;
        // cells are 4 blocks wide; the square sits at the cell top or just above the terrain, whichever is lower
        for (var e : top.entrySet()) {
            int x = BlockPos.m_121983_(e.getKey()) << 2, z = BlockPos.m_122015_(e.getKey()) << 2;
            // With a cell top at 16 the square would sit at 68, but over terrain at 62 it drops to
            // 63.05, so it stays visible near the ground.
            double y = Math.min((e.getValue() << 2) + 4, terrainTop(x + 2, z + 2) + 1.05);
            Vec2 a = view.screen(x, y, z), b = view.screen(x + 4, y, z), c = view.screen(x + 4, y, z + 4), d = view.screen(x, y, z + 4);
            int x0 = (int) Math.floor(Math.min(Math.min(a.f_82470_, b.f_82470_), Math.min(c.f_82470_, d.f_82470_)));
            int x1 = (int) Math.ceil(Math.max(Math.max(a.f_82470_, b.f_82470_), Math.max(c.f_82470_, d.f_82470_)));
            int y0 = (int) Math.floor(Math.min(Math.min(a.f_82471_, b.f_82471_), Math.min(c.f_82471_, d.f_82471_)));
            int y1 = (int) Math.ceil(Math.max(Math.max(a.f_82471_, b.f_82471_), Math.max(c.f_82471_, d.f_82471_)));
            g.m_280509_(x0, y0, x1, y1, fill);
            g.m_280637_(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0), edge);
        }
    }
    /**
     * Height of the column, or the view's reference height when the terrain map has none.
     */
    private double terrainTop(int x, int z) {
        short h = terrain.height(x, z);
        // TerrainMap.UNKNOWN marks a column with no height data, and falls back to the view's
        // reference height.
        return h == TerrainMap.UNKNOWN ? view.referenceY : h;
    }
    /**
     * Uses the tool's declared radius default, or 10.0 when the tool has no rules or no radius
     * parameter.
     */
    private Object defaultRadius() {
        var rules = toolRules();
        var p = rules == null ? null : rules.parameter("radius");
        return p == null ? 10.0 : p.defaultValue();
    }
    /**
     * Expects result to be non-null. Tint strength grows with the size of the height change: a
     * change of 3 gives 0.5 × 0.75 = 0.375, alpha 75, while 12 is clamped to 1 × 0.75, alpha 150;
     * blend cells use 0.45 instead of 0.75, and the sign picks the color.
     */
    private void drawHeightDiff(GuiGraphics g) {
        TerraformResult.HeightDiff d = result.heightDiff();
        if (d == null || d.sx() <= 0) return;
        for (int iz = 0; iz < d.sz(); iz++) {
            for (int ix = 0; ix < d.sx(); ix++) {
                int i = iz * d.sx() + ix;
                if (d.before()[i] == -32768) continue;
                int delta = d.after()[i] - d.before()[i];
                if (delta == 0) continue;
                boolean blend = d.roles()[i] == Heightfield.BLEND;
                float strength = Mth.m_14036_(Math.abs(delta) / 6f, 0.25f, 1f) * (blend ? 0.45f : 0.75f);
                int alpha = (int)(strength * 200), rgb = delta > 0 ? 0x4CE060 : 0xF04848;
                int x = d.minX() + ix, z = d.minZ() + iz;
                double y = d.after()[i] + 1.02;
                Vec2 a = view.screen(x, y, z), b = view.screen(x + 1, y, z + 1);
                Vec2 c = view.screen(x + 1, y, z), e = view.screen(x, y, z + 1);
                int x0 = (int)Math.floor(Math.min(Math.min(a.f_82470_, b.f_82470_), Math.min(c.f_82470_, e.f_82470_)));
                int x1 = (int)Math.ceil(Math.max(Math.max(a.f_82470_, b.f_82470_), Math.max(c.f_82470_, e.f_82470_)));
                int y0 = (int)Math.floor(Math.min(Math.min(a.f_82471_, b.f_82471_), Math.min(c.f_82471_, e.f_82471_)));
                int y1 = (int)Math.ceil(Math.max(Math.max(a.f_82471_, b.f_82471_), Math.max(c.f_82471_, e.f_82471_)));
                g.m_280509_(x0, y0, Math.max(x0 + 1, x1), Math.max(y0 + 1, y1), (alpha << 24) | rgb);
            }
        }
    }
    /**
     * Projects the center of the block's top face.
     */
    private Vec2 pointScreen(BlockPos p) {
        return view.screen(p.m_123341_() + 0.5, p.m_123342_() + 1, p.m_123343_() + 0.5);
    }
    /**
     * Searches from the last point so the marker drawn last, which lies on top, wins when markers
     * overlap.
     */
    private int pointAt(double mx, double my) {
        for (int i = POINTS.size() - 1; i >= 0; i--) {
            Vec2 s = pointScreen(POINTS.get(i));
            if (Math.hypot(mx - s.f_82470_, my - s.f_82471_) <= POINT_R + 2) return i;
        }
        return -1;
    }
    /**
     * Returns null over columns with no height data, so clicks and drags there place or move
     * nothing.
     */
    @Nullable private BlockPos groundAt(double mx, double my) {
        Vec2 w = view.toWorld(mx, my, terrain);
        int x = Mth.m_14143_(w.f_82470_), z = Mth.m_14143_(w.f_82471_);
        short h = terrain.height(x, z);
        return h == TerrainMap.UNKNOWN ? null : new BlockPos(x, h, z);
    }
    /**
     * A right click removes the point under the cursor. A left click on a point starts a drag; on
     * empty space it only records the press, and the release decides between panning and placing.
     * Any other button is not consumed.
     */
    boolean mouseClicked(double mx, double my, int button) {
        int hit = pointAt(mx, my);
        if (button == 1) {
            if (hit >= 0) {
                POINTS.remove(hit);
                BlueprintWidgets.click(0.6f);
                edited();
                return true;
            }
            return false;
        }
        if (button != 0) return false;
        if (hit >= 0) { dragging = hit; return true; }
        pressedEmpty = true;
        panningDrag = false;
        pressX = mx;
        pressY = my;
        return true;
    }
    boolean mouseDragged(double mx, double my, double dx, double dy) {
        // The bounds check guards against the point list shrinking mid-drag.
        if (dragging >= 0 && dragging < POINTS.size()) {
            BlockPos ground = groundAt(mx, my);
            if (ground != null && ! ground.equals(POINTS.get(dragging))) {
                POINTS.set(dragging, ground);
                // During a drag only the revision is bumped; the listener fires once, on release.
                revision++;
            }
            return true;
        }
        if (pressedEmpty) {
            // Panning starts past 3 pixels; the first pan moves by the whole offset from the press
            // point, and later ones by each event's delta.
            if (panningDrag || Math.hypot(mx - pressX, my - pressY) > 3) {
                view.pan(panningDrag ? dx : mx - pressX, panningDrag ? dy : my - pressY);
                panningDrag = true;
            }
            return true;
        }
        return false;
    }
    /**
     * Ending a drag always counts as an edit, even if the point did not move.
     */
    boolean mouseReleased(double mx, double my) {
        if (dragging >= 0) {
            dragging = -1;
            BlueprintWidgets.click(1.1f);
            edited();
            return true;
        }
        if (pressedEmpty) {
            pressedEmpty = false;
            if (!panningDrag) {
                BlockPos ground = groundAt(mx, my);
                if (ground != null && POINTS.size() < 256) {
                    POINTS.add(ground);
                    // Pitch rises with the point count up to 8; the third point plays at 1.24.
                    BlueprintWidgets.click(1.0f + Math.min(POINTS.size(), 8) * 0.08f);
                    edited();
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Scrolling over a point raises or lowers it by one block, depending on the sign of delta.
     */
    boolean mouseScrolled(double mx, double my, double delta) {
        int hit = pointAt(mx, my);
        if (hit < 0) return false;
        POINTS.set(hit, POINTS.get(hit).m_6630_(delta > 0 ? 1 : -1));
        edited();
        return true;
    }
    /**
     * Static, so it bumps no editor's revision and calls no listener.
     */
    static void devSet(@Nullable String tool, List<BlockPos> points, Map<String, Object> params) {
        // a different tool starts a new plan
        if ( ! Objects.equals(tool, toolId)) planId = UUID.randomUUID().toString();
        toolId = tool;
        worldGen = null;
        POINTS.clear();
        POINTS.addAll(points);
        PARAMS.clear();
        PARAMS.putAll(params);
    }
    /**
     * Throws for an index outside the point list.
     */
    void devRemovePoint(int index) {
        POINTS.remove(index);
        edited();
    }
    static void devSetBiome(String id) { biomeId = id; }
    /**
     * Returns false and leaves all state unchanged when no known entry has that id; a match
     * replaces the points and resets the seed to 42.
     */
    static boolean devSetWorldGen(String id, List<BlockPos> points, int placements) {
        for (var e : WorldGenClientState.entries) if (e.id().equals(id)) {
            worldGen = e;
            toolId = null;
            POINTS.clear();
            POINTS.addAll(points);
            count = placements;
            seed = 42;
            return true;
        }
        return false;
    }
    /**
     * Releases the mesh; the static session state is kept.
     */
    @Override public void close() { mesh.close(); }
}
