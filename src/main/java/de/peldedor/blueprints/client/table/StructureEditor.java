package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import de.peldedor.blueprints.client.ClientBlueprints;
import de.peldedor.blueprints.kit.KitAssembly;
import de.peldedor.blueprints.kit.KitClient;
import de.peldedor.blueprints.kit.KitGeometry;
import de.peldedor.blueprints.kit.KitIndex;
import de.peldedor.blueprints.kit.KitNetwork;
import de.peldedor.blueprints.kit.KitOptions;
import de.peldedor.blueprints.kit.KitTransform;
import de.peldedor.blueprints.kit.PieceRef;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec2;

import org.lwjgl.glfw.GLFW;

/**
 * The build session: one KitAssembly plus the helpers and draw routines
 * around it. The session state is static, so unsaved work survives
 * re-opening the page.
 *
 * <p>Only the grow preview is held separately: "Generate" shows a result with
 * Accept / Discard, and accepting makes that result the new base assembly.</p>
 */
final class StructureEditor implements AutoCloseable {

    // Build-session state. Static so it outlives a single editor instance.
    static @Nullable String kitId;
    static @Nullable PieceRef startRef;
    static Rotation startRotation = Rotation.NONE;
    static @Nullable KitAssembly assembly;
    static KitOptions options = KitOptions.DEFAULT;
    static int growDepth = 3;
    static long growSeed = 1L;
    static String blueprintName = "";
    private final MapView view;
    private final TerrainMap terrain;

    private Runnable onChange = () -> {};

    // Open-connector selection
    private int nodePiece = -1;
    private @Nullable String nodeConnector;
    private List<KitGeometry.Candidate> candidates = List.of();
    private int candidateIndex;
    private boolean candidateConflict;
    private int validateRequest = -1;

    // Grow preview (the ONLY held assembly: what "Generate" last produced)
    private @Nullable KitAssembly growPreview;
    private int growRequest = -1;
    private @Nullable Component lastMessage;

    // Selected stored piece on the map
    private int selectedPiece = -1;

    StructureEditor(final MapView view, final TerrainMap terrain) {
        this.view = view;
        this.terrain = terrain;
    }

    void onChange(final Runnable onChange) { this.onChange = onChange; }

    private void changed() { onChange.run(); }

    // ------------------------------------------------------------------ data

    static KitIndex index() {
        return KitClient.index();
    }

    static @Nullable KitIndex.Kit kit() {
        return kitId == null ? null : index().kit(kitId);
    }

    /** The assembly the UI edits: the grow preview while one is held, else the real body. */
    @Nullable KitAssembly assembly() { return growPreview != null ? growPreview : assembly; }

    boolean growing() { return growPreview != null; }

    @Nullable Component message() { return lastMessage; }

    int selectedPiece() { return selectedPiece; }

    void selectPiece(final int id) { selectedPiece = id; changed(); }

    @Nullable KitGeometry.Candidate candidate() {
        // floorMod keeps the stored index valid even when it is negative or larger than the
        // current list.
        return candidates.isEmpty() ? null : candidates.get(Math.floorMod(candidateIndex, candidates.size()));
    }

    List<KitGeometry.Candidate> candidates() { return candidates; }

    int candidateIndex() { return candidates.isEmpty() ? 0 : Math.floorMod(candidateIndex, candidates.size()); }

    boolean candidateConflict() { return candidateConflict; }

    @Nullable String nodeConnector() { return nodeConnector; }

    int nodePiece() { return nodePiece; }

    // --------------------------------------------------------------- naming

    static String name(final Map<String, String> names, final String fallback) {
        return KitIndex.text(names, TableNode.language(), fallback);
    }

    /**
     * Name for a picked piece. Single-variant pieces show just their name; a
     * piece with several variants gets the active variant's name appended
     * ("Lobby · All") when it differs from the piece name.
     */
    static String pieceName(final PieceRef ref) {
        final KitIndex.Piece piece = index().piece(ref);
        final KitIndex.Variant v = index().variant(ref);
        final KitIndex.Kit kit = index().kit(ref.kit());
        if (kit != null && kit.kind() == KitIndex.Kind.POOLS) {
            // Pool templates are paths ("namespace:folder/sub/..."): name them
            // from the template path instead of the piece name.
            if (v != null) return templateName(v.id());
            return piece == null ? shortId(ref.piece()) : templateName(piece.id());
        }
        String p = piece == null ? ref.piece() : name(piece.name(), shortId(piece.id()));
        if (piece != null && piece.variants().size() > 1 && v != null) {
            final String vn = name(v.name(), shortId(v.id()));
            if (!vn.equals(p)) p += " · " + vn;
        }
        return p;
    }

    static String templateName(final String id) {
        // id is the full namespaced template path. Parent segment names are
        // stripped from the front of the leaf name ("huts/huts_fish" -> "fish"),
        // while underscores inside the leaf itself are kept.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        path = path.replaceAll("[\\[\\]{}\"]", "");
        String[] segments = path.split("/");
        String last = segments[segments.length - 1];
        // Every parent segment plus "_" is stripped from the leaf in order. For example,
        // "huts/huts_fish" gives "fish".
        for (int i = 0; i < segments.length - 1; i++) {
            String prefix = segments[i] + "_";
            // The length check keeps a leaf that equals the prefix exactly from becoming empty.
            if (last.startsWith(prefix) && last.length() > prefix.length()) {
                last = last.substring(prefix.length());
            }
        }
        return TableInspector.pretty(last);
    }

    static String shortId(final String id) {
        final String s = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        return TableInspector.pretty(s.substring(s.lastIndexOf('/') + 1));
    }

    /** Capture state per kit id: null while recording, the failure message once it failed. */
    static final Map<String, Component> CAPTURES = new HashMap<>();

    // -------------------------------------------------------- structure ops

    /**
     * True while a capture of this kit was requested this session and has no
     * recorded failure, and the kit is still pending.
     */
    static boolean recording(final String id) {
        final KitIndex.Kit kit = index().kit(id);
        return kit != null && kit.pending() && CAPTURES.containsKey(id) && CAPTURES.get(id) == null;
    }

    /** The failure message of a capture which failed, null otherwise. */
    static @Nullable Component captureFailure(final String id) {
        return CAPTURES.get(id);
    }

    void requestCapture(final KitIndex.Kit kit) {
        // Ignore a second request while a capture of this kit is still recording.
        if (CAPTURES.containsKey(kit.id()) && CAPTURES.get(kit.id()) == null) return;
        CAPTURES.put(kit.id(), null);
        KitClient.requestCapture(kit.id(), r -> {
            if (!r.ok()) {
                // The reason string is read even when empty and is appended only when it is not.
                final String reason = r.data().m_128461_("Failed");
                // The detailed reason comes in "Failed"; append it to the message.
                Component msg = r.message().getString().isEmpty()
                        ? Component.m_237115_("table.architectblueprints.structures.capture_failed")
                        : r.message().m_6881_();
                if (!reason.isEmpty()) msg = msg.m_6881_().m_130946_(" – " + reason);
                CAPTURES.put(kit.id(), msg);
            }
            changed();
        });
    }

    /**
     * Index refresh hand-over: once a previously pending kit is assembled, pick
     * it - but only if no start piece is selected yet.
     */
    void indexUpdated() {
        final KitIndex.Kit kit = kit();
        // The kit is picked automatically only when no start piece is chosen, so an index refresh
        // never overrides the user's choice.
        if (kit != null && !kit.pending() && startRef == null) pickKit(kit);
    }

    void pickKit(final KitIndex.Kit kit) {
        kitId = kit.id();
        if (kit.pending()) {
            // A pending kit has no pieces yet: request the capture instead.
            startRef = null;
            requestCapture(kit);
            changed();
            return;
        }
        // Uses the piece marked as start, falls back to the first piece, and otherwise leaves
        // startRef null when the kit has no pieces.
        final KitIndex.Piece start = kit.pieces().stream()
            .filter(KitIndex.Piece::start).findFirst()
            .orElse(kit.pieces().isEmpty() ? null : kit.pieces().get(0));
        startRef = start == null ? null : new PieceRef(kit.id(), start.id(), 0);
        changed();
    }

    void pickStart(final PieceRef ref) {
        startRef = ref;
        changed();
    }

    void rotateStart() {
        startRotation = startRotation.m_55952_(Rotation.CLOCKWISE_90);
        // The start rotation always advances. A built body is re-rotated only while the root is
        // its only piece, because attached children would no longer line up.
        if (assembly != null && assembly.size() == 1) {
            // Only a lone root piece is re-rotated in place.
            final KitAssembly.Placed root = assembly.root();
            assembly.replace(root.withTransform(new KitTransform(root.transform().origin(), startRotation, root.transform().mirror())));
            resetNode();
        }
        changed();
    }

    /** Places (or moves) the pending start piece. */
    void placeStart(final BlockPos ground) {
        if (startRef == null) return;
        final KitIndex.Variant v = index().variant(startRef);
        final int sx = v == null ? 0 : v.size().m_123341_();
        final int sz = v == null ? 0 : v.size().m_123343_();
        // Center the footprint on the picked block.
        final BlockPos centre = ground.m_7494_();
        // Center under the ACTUAL rotated bounds: the box's min corner is the
        // origin and the footprint is asymmetric, so rotating about the
        // original min corner swings it out of the clicked spot.
        final KitTransform probe = new KitTransform(BlockPos.f_121853_, startRotation);
        final BoundingBox box =
                probe.box(v == null ? new Vec3i(1, 1, 1) : v.size());
        // Offsets the origin by minus half the rotated box's min+max, measured about a zero
        // origin. For example, a box spanning x from -4 to 0 shifts x by +2. Integer division
        // truncates toward zero, so odd sizes sit one block off.
        final BlockPos origin = centre.m_7918_(
                -(box.m_162395_() + box.m_162399_()) / 2, 0,
                -(box.m_162398_() + box.m_162401_()) / 2);
        // A fresh assembly per placement, so a late snap reply for an earlier
        // placement cannot move this one.
        final KitAssembly a = new KitAssembly();
        a.setOptions(options);
        a.start(startRef, new KitTransform(origin, startRotation));
        assembly = a;
        dropGrow();
        resetNode();
        BlueprintWidgets.click(1.4F);
        // Pieces with a ground mode get their start height snapped to the
        // terrain; the reply is ignored once the start was replaced or extended.
        final PieceRef ref = startRef;
        // Pieces without a ground mode keep the clicked height, and no snap request is sent.
        if (v == null || "none".equals(v.ground())) { changed(); return; }
        KitClient.snap(ref, a.root().transform(), null, r -> {
            // The snap result applies only while this exact assembly is current and still holds
            // just the root. Once a piece is attached or the start is re-placed, the height is
            // left alone.
            if (!r.ok() || !r.data().m_128441_("Y") || assembly != a || a.size() != 1) return;
            final KitAssembly.Placed root = a.root();
            final BlockPos o = root.transform().origin();
            a.replace(root.withTransform(root.transform()
                .withOrigin(new BlockPos(o.m_123341_(), r.data().m_128451_("Y"), o.m_123343_()))));
            changed();
        });
        changed();
    }

    // --------------------------------------------------------------- attach

    void selectNode(final int piece, final String connector) {
        final KitAssembly a = assembly;
        if (a == null) return;
        nodePiece = piece;
        nodeConnector = connector;
        candidates = KitGeometry.candidates(index(), a, piece, connector, false);
        candidateIndex = 0;
        validateCandidate();
        BlueprintWidgets.click(1.2F);
        changed();
    }

    void resetNode() {
        nodePiece = -1;
        nodeConnector = null;
        candidates = List.of();
        candidateConflict = false;
        validateRequest = -1;
    }

    /** A held preview no longer describes anything once the base changes. */
    private void dropGrow() {
        growPreview = null;
        growRequest = -1;
    }

    void cycleCandidate(final int direction) {
        if (candidates.isEmpty()) return;
        candidateIndex = Math.floorMod(candidateIndex + direction, candidates.size());
        validateCandidate();
        BlueprintWidgets.click(1.1F + candidateIndex % 5 * 0.08F);
        changed();
    }

    /** R: jump to the next candidate of the SAME piece, i.e. its next rotation. */
    void nextRotation() {
        final KitGeometry.Candidate c = candidate();
        // With no candidate to turn, R rotates the start piece instead.
        if (c == null) { rotateStart(); return; } // no candidate: rotates the start piece
        // Starts at 1 so the current candidate is skipped. When no other candidate shares the ref,
        // nothing changes.
        for (int i = 1; i < candidates.size(); i++) {
            final KitGeometry.Candidate next = candidates.get(Math.floorMod(candidateIndex + i, candidates.size()));
            if (next.ref().equals(c.ref())) {
                candidateIndex = Math.floorMod(candidateIndex + i, candidates.size());
                validateCandidate();
                changed();
                return;
            }
        }
    }

    private void validateCandidate() {
        final KitGeometry.Candidate c = candidate();
        candidateConflict = false;
        if (c == null || assembly == null) return;
        final int parent = nodePiece;
        validateRequest = KitClient.validate(assembly, c.ref(), c.transform(), parent, r -> {
            // Only the reply to the latest validate request may set the conflict flag. Earlier
            // candidates' replies are ignored.
            if (r.id() != validateRequest) return; // a newer candidate superseded it
            candidateConflict = r.conflicts().any();
            changed();
        });
    }

    /** Enter / the attach button / a click on the already selected node. */
    void attach() {
        final KitGeometry.Candidate c = candidate();
        if (c == null || assembly == null || nodeConnector == null) return;
        // A known conflict blocks the attach unless the options allow overlap. The flag can still
        // be false while a validate reply is pending.
        if (candidateConflict && !options.allowOverlap()) {
            lastMessage = Component.m_237115_("table.architectblueprints.structures.conflict");
            BlueprintWidgets.click(0.5F);
            changed();
            return;
        }
        final KitAssembly.Placed added = assembly.add(c.ref(), c.transform(), nodePiece, nodeConnector, c.connector());
        // The node is reset even when add returns null. In that case the selection and message
        // stay unchanged.
        resetNode();
        if (added != null) {
            selectedPiece = added.id();
            lastMessage = null;
        }
        BlueprintWidgets.click(1.5F);
        changed();
    }

    // ----------------------------------------------------------------- edit

    void remove(final int id) {
        if (assembly == null) return;
        // The root is checked first because removing it drops the whole body. An assembly left
        // empty after a child removal is also discarded.
        if (assembly.root() != null && assembly.root().id() == id) {
            // Removing the start piece drops the whole body.
            assembly = null;
        } else {
            assembly.remove(id);
            if (assembly.isEmpty()) assembly = null;
        }
        dropGrow();
        resetNode();
        selectedPiece = -1;
        changed();
    }

    void replaceVariant(final int id, final int direction) {
        if (assembly == null) return;
        final KitAssembly.Placed p = assembly.get(id);
        final KitIndex.Piece piece = p == null ? null : index().piece(p.ref());
        if (piece == null || piece.variants().size() < 2) return;
        final int v = Math.floorMod(p.ref().variant() + direction, piece.variants().size());
        // Variant indices wrap around, so stepping back from 0 on a 3-variant piece gives 2.
        assembly.replace(p.withRef(p.ref().withVariant(v), p.transform(), p.connector()));
        resetNode();
        changed();
    }

    // -------------------------------------------------------------- options

    void setOptions(final KitOptions next) {
        options = next;
        if (assembly != null) assembly.setOptions(next);
        changed();
    }

    // ----------------------------------------------------------------- grow

    void grow(final boolean reroll) {
        if (assembly == null) return;
        // Re-rolling derives the next seed from the current one, so the sequence repeats from the
        // same start. The mask keeps it within 28 bits, 0 to 268435455.
        if (reroll) growSeed = new Random(growSeed * 31L + 11L).nextLong() & 0xFFFFFFFL;
        // Grow from the selected connector, if any.
        final Integer piece = nodePiece >= 0 ? nodePiece : null;
        final String conn = nodePiece >= 0 ? nodeConnector : null;
        // Late results are dropped by request id, and also when the base
        // assembly was replaced or changed since the request was sent.
        final KitAssembly base = assembly;
        // The request id and object identity miss edits made in place to the same assembly. This
        // saved form is compared again when the reply arrives, so a base changed in the meantime
        // drops the result.
        final String baseKey = base.save().toString();
        growRequest = KitClient.grow(assembly, piece, conn, growDepth, growSeed, r -> {
            // All three checks must pass. A newer request, a replaced base, or a base edited in
            // place makes this reply stale.
            if (r.id() != growRequest || assembly != base
                    || !baseKey.equals(base.save().toString())) return;
            if (r.ok() && r.assembly() != null) {
                growPreview = r.assembly();
                lastMessage = null;
            } else {
                lastMessage = r.message();
            }
            changed();
        });
        BlueprintWidgets.click(1.3F);
    }

    /** Commits the grow preview as the new base assembly. */
    void acceptGrow() {
        if (growPreview == null) return;
        assembly = growPreview;
        // The preview came back from the grow request, so the session options are applied before
        // it becomes the base.
        assembly.setOptions(options);
        growPreview = null;
        resetNode();
        changed();
    }

    void discardGrow() {
        dropGrow();
        changed();
    }

    // --------------------------------------------------------------- server

    void build() {
        if (assembly == null) return;
        KitClient.build(assembly, this::result);
        BlueprintWidgets.click(1.5F);
    }

    void cancel() {
        KitClient.cancel(this::result);
    }

    void undo() {
        KitClient.undo(this::result);
    }

    void saveBlueprint() {
        if (assembly == null) return;
        // Name defaults to the structure's own name.
        final String name = blueprintName.isBlank()
                ? (kit() == null ? "structure" : name(kit().name(), shortId(kit().id()))) : blueprintName;
        // Let the client expect the page the save creates.
        ClientBlueprints.expectNewPage();
        KitClient.saveBlueprint(assembly, name, this::result);
    }

    /** Drops the in-memory build and its open node. */
    void clear() {
        assembly = null;
        dropGrow();
        resetNode();
        selectedPiece = -1;
        lastMessage = null;
        changed();
    }

    /** Back to a clean slate: new build, new settings, empty name. Server undo untouched. */
    void reset() {
        kitId = null;
        startRef = null;
        startRotation = Rotation.NONE;
        options = KitOptions.DEFAULT;
        growDepth = 3;
        growSeed = 1L;
        blueprintName = "";
        PIECE_CACHE.clear();
        PIECE_PENDING.clear();
        // The generation bump makes replies for requests sent before this reset ignore themselves.
        // Those requests were already marked pending and have just been cleared.
        pieceGeneration++; // in-flight results must not land in the fresh session
        // Meshes are closed before the map is cleared. Clearing alone would leave their resources
        // allocated.
        meshes.values().forEach(m -> { if (m.mesh != null) m.mesh.close(); });
        meshes.clear();
        clear();
    }

    private void result(final KitClient.Result r) {
        lastMessage = r.message().getString().isEmpty() ? null : r.message();
        changed();
    }

    // ----------------------------------------------------------- piece mesh

    private final Map<String, PieceMesh> meshes = new HashMap<>();

    private static final class PieceMesh {
        @Nullable BlockMesh mesh;
        boolean requested;
        int tint;
        long usedFrame;
    }

    private long frame;

    private static String key(final PieceRef ref, final KitTransform t, final KitOptions o) {
        return ref + "|" + t.origin().m_121878_() + "|" + t.rotation() + "|" + t.mirror() + "|" + o.seed()
                + "|" + o.processors() + "|" + o.terrain();
    }

    /**
     * Registers this frame's pieces + candidate and drops meshes nobody has
     * asked for recently.
     */
    void updatePreview() {
        frame++;
        final KitAssembly a = assembly();
        if (a != null) for (final KitAssembly.Placed p : a.pieces()) {
            // A piece counts as fresh while a grow preview is held and the base has no piece with
            // that id and ref. It gets the preview tint, which takes precedence over the selection
            // tint.
            final boolean fresh = growPreview != null
                    && (assembly == null || assembly.get(p.id()) == null || !assembly.get(p.id()).ref().equals(p.ref()));
            use(p.ref(), p.transform(), fresh ? 0xC8E8FF : p.id() == selectedPiece ? 0xFFF0B0 : 0xFFFFFF);
        }
        final KitGeometry.Candidate c = candidate();
        if (c != null) use(c.ref(), c.transform(), candidateConflict ? 0xFF6A60 : 0x9CFF8A);
        // Drop meshes not used for a few frames.
        meshes.entrySet().removeIf(e -> {
            // An entry survives while it was used within the last two frames. Evicted meshes are
            // closed here because nothing else references them.
            if (e.getValue().usedFrame < frame - 2) {
                if (e.getValue().mesh != null) e.getValue().mesh.close();
                return true;
            }
            return false;
        });
    }

    private void use(final PieceRef ref, final KitTransform t, final int tint) {
        // The tint is part of the key. The same piece in different highlight states gets its own
        // mesh, because the tint is baked in.
        final String key = key(ref, t, options) + "|" + tint;
        final PieceMesh m = meshes.computeIfAbsent(key, k -> new PieceMesh());
        m.usedFrame = frame;
        m.tint = tint;
        // Bake once the piece's blocks are loaded.
        if (!m.requested) {
            final List<BlockMesh.Entry> blocks = pieceBlocks(ref, t, options);
            if (blocks == null) return;
            // Set only once the blocks are available. Until then every frame retries through
            // pieceBlocks, which returns the cached list or null.
            m.requested = true;
            final List<BlockMesh.Entry> entries = new ArrayList<>(blocks.size());
            for (final BlockMesh.Entry b : blocks) entries.add(new BlockMesh.Entry(b.pos(), b.state(), tint));
            BlockMesh.bake(entries, mesh -> {
                // The entry may have been replaced or dropped since: never
                // attach a stale bake anywhere.
                if (meshes.get(key) == m) m.mesh = mesh; else mesh.close();
            });
        }
    }

    /**
     * Per-piece preview cache: an LRU capped at 512 entries, plus a pending
     * set so each piece is requested only once while its reply is in flight.
     */
    private static final Map<String, List<BlockMesh.Entry>> PIECE_CACHE =
            new LinkedHashMap<>(64, 0.75F, true) {
                @Override protected boolean removeEldestEntry(final Map.Entry<String, List<BlockMesh.Entry>> eldest) {
                    // Once the cache holds more than 512 entries, the least recently accessed one
                    // is evicted after each insert.
                    return size() > 512;
                }
            };
    private static final Set<String> PIECE_PENDING = new HashSet<>();
    /** Bumped by every reset, so replies for the previous session are dropped. */
    private static int pieceGeneration;

    /**
     * Visible blocks of one placed piece, or null while still loading. Cached
     * per exact transform - moving a piece re-requests it, re-rolling the seed
     * does too since the seed is part of the key.
     */
    static @Nullable List<BlockMesh.Entry> pieceBlocks(final PieceRef ref, final KitTransform t,
                                                       final KitOptions o) {
        final String key = key(ref, t, o);
        final List<BlockMesh.Entry> cached = PIECE_CACHE.get(key);
        // A cache hit also refreshes the LRU order, because the map is access-ordered.
        if (cached != null) return cached;
        // Set.add returns false when the key is already pending. Each exact piece, transform and
        // options key therefore has at most one request in flight. A key stays pending until its
        // reply arrives or reset clears it.
        if (!PIECE_PENDING.add(key)) return null; // in flight: never a second one
        final int generation = pieceGeneration;
        KitClient.requestPreview(ref, t, o, p -> {
            // Replies from before the last reset are dropped, and they also leave their pending
            // mark untouched. Reset has already cleared that mark.
            if (generation != pieceGeneration) return;
            lastPreviewInfo = p.blocks().size() + " blocks"
                    + (p.refused() ? " REFUSED" : "") + (p.overflow() ? " overflow" : "")
                    + " at " + t.origin().m_123344_();
            // A busy refusal is not cached; the key leaves pending so a later frame asks again.
            if (p.busy()) { PIECE_PENDING.remove(key); return; }
            final List<BlockMesh.Entry> entries = new ArrayList<>(p.blocks().size());
            for (final KitClient.Block b : p.blocks()) {
                // Air blocks are left out so the mesh only holds visible blocks.
                if (!b.state().m_60795_()) entries.add(new BlockMesh.Entry(b.pos(), b.state()));
            }
            // The key leaves pending and enters the cache in the same callback. Callers therefore
            // see it either in flight or cached, never missing in between.
            PIECE_PENDING.remove(key);
            PIECE_CACHE.put(key, List.copyOf(entries));
        });
        return null;
    }

    /**
     * All blocks of the current assembly merged into one list, or null while
     * any piece is still loading.
     */
    static @Nullable List<BlockMesh.Entry> assemblyBlocks() {
        final KitAssembly a = assembly;
        if (a == null || a.isEmpty()) return null;
        final List<BlockMesh.Entry> all = new ArrayList<>();
        boolean complete = true;
        for (final KitAssembly.Placed p : a.pieces()) {
            final List<BlockMesh.Entry> blocks = pieceBlocks(p.ref(), p.transform(), options);
            if (blocks == null) {
                complete = false;
                continue;
            }
            all.addAll(blocks);
        }
        return complete ? all : null;
    }

    private static String lastPreviewInfo = "-";

    /** Debug line: mesh state of the current preview. */
    String debugInfo() {
        int ready = 0;
        for (final PieceMesh m : meshes.values()) if (m.mesh != null) ready++;
        return "meshes " + ready + "/" + meshes.size()
                + ", last preview " + lastPreviewInfo
                + ", pieces " + (assembly() == null ? 0 : assembly().size());
    }

    /** True while any piece mesh still waits for its preview. */
    boolean busy() {
        for (final PieceMesh m : meshes.values()) if (m.mesh == null) return true;
        return false;
    }

    /** Draws every recently used piece mesh in one pass. */
    void drawMesh(final PoseStack pose) {
        // Pull the overlay towards the camera so it wins depth ties with the terrain.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1.0F, -10.0F);
        for (final PieceMesh m : meshes.values()) {
            // Drawing is stricter than eviction. Only meshes used this frame or the previous one
            // are drawn, so a piece dropped from the assembly disappears at once.
            if (m.mesh != null && m.usedFrame >= frame - 1) m.mesh.draw(pose);
        }
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
    }

    // --------------------------------------------------------------- overlay

    private List<KitGeometry.Open> openNodes() {
        final KitAssembly a = assembly();
        return a == null ? List.of() : KitGeometry.open(index(), a);
    }

    private Vec2 nodeScreen(final KitGeometry.Open o) {
        return view.screen(o.pos().m_123341_() + 0.5, o.pos().m_123342_() + 0.5, o.pos().m_123343_() + 0.5);
    }

    /** Map overlay: selected piece bounds, candidate bounds and open connector nodes. */
    void drawOverlay(final GuiGraphics g, final Font font, final int mouseX, final int mouseY) {
        // Selected piece bounds
        final KitAssembly a = assembly();
        if (a != null && selectedPiece >= 0) {
            final KitAssembly.Placed p = a.get(selectedPiece);
            final BoundingBox box = p == null ? null : KitGeometry.box(index(), p);
            if (box != null) outline(g, box, BlueprintStyle.ACCENT); // yellow: selected
        }
        // Ghost candidate bounds
        final KitGeometry.Candidate c = candidate();
        if (c != null) {
            final KitIndex.Variant v = index().variant(c.ref());
            if (v != null) outline(g, c.transform().box(v.size()), candidateConflict ? BlueprintStyle.ALERT : BlueprintStyle.GOOD);
        }
        // Open nodes: pulsing ring + front stub + name on hover/selection.
        final long pulse = Util.m_137550_() / 120L % 6L;
        for (final KitGeometry.Open o : openNodes()) {
            final Vec2 s = nodeScreen(o);
            final int px = (int) s.f_82470_, py = (int) s.f_82471_;
            final boolean sel = o.piece() == nodePiece && o.connector().id().equals(nodeConnector);
            final boolean hot = Math.hypot(mouseX - s.f_82470_, mouseY - s.f_82471_) <= 7;
            final int glow = sel ? BlueprintStyle.ACCENT : 0xFF5FE8FF;
            // Pulsing translucent outer ring, filled core, solid inner ring.
            BlueprintStyle.ring(g, px, py, 6 + (int) (pulse / 2), (glow & 0xffffff) | 0x60000000);
            g.m_280509_(px - 4 + 1, py - 4 + 1, px + 4, py + 4, sel ? BlueprintStyle.ACCENT : 0xE00C2B52);
            BlueprintStyle.ring(g, px, py, 4, glow);
            // Front arrow: where a piece attaches to this node
            final Vec2 ahead = view.screen(o.pos().m_123341_() + 0.5 + o.front().m_122429_() * 2,
                o.pos().m_123342_() + 0.5 + o.front().m_122430_() * 2,
                o.pos().m_123343_() + 0.5 + o.front().m_122431_() * 2);
            BlueprintStyle.line(g, px, py, (int) ahead.f_82470_, (int) ahead.f_82471_, 1, glow);
            if (sel || hot) {
                final String label = shortId(o.connector().name());
                g.m_280509_(px + 6, py + 2, px + 9 + font.m_92895_(label), py + 12, 0xC00C2B52);
                g.m_280056_(font, label, px + 8, py + 3, glow, false);
            }
        }
    }

    /** Dashed footprint of a world-space bounding box, drawn at its floor. */
    private void outline(final GuiGraphics g, final BoundingBox b, final int color) {
        final double y = b.m_162396_(); // draw at the piece's own floor
        // The BoundingBox max is inclusive, so +1 reaches the far block edge. A 1x1 box gives a
        // square one block wide.
        final int[][] c = {
            {b.m_162395_(), b.m_162398_()}, {b.m_162399_() + 1, b.m_162398_()},
            {b.m_162399_() + 1, b.m_162401_() + 1}, {b.m_162395_(), b.m_162401_() + 1}
        };
        for (int i = 0; i < 4; i++) {
            final Vec2 s0 = view.screen(c[i][0], y, c[i][1]);
            final Vec2 s1 = view.screen(c[(i + 1) % 4][0], y, c[(i + 1) % 4][1]);
            BlueprintStyle.dashed(g, (int) s0.f_82470_, (int) s0.f_82471_, (int) s1.f_82470_, (int) s1.f_82471_, color);
        }
    }

    /** Nearest node within a fixed screen-space radius of the point. */
    private @Nullable KitGeometry.Open nodeAt(final double mx, final double my) {
        KitGeometry.Open best = null;
        // Starts at 8 screen pixels as the hit radius. Because of <=, a later node at the same
        // distance wins.
        double bestD = 8;
        for (final KitGeometry.Open o : openNodes()) {
            final Vec2 s = nodeScreen(o);
            final double d = Math.hypot(mx - s.f_82470_, my - s.f_82471_);
            if (d <= bestD) { best = o; bestD = d; }
        }
        return best;
    }

    /** Returns true when the click was consumed by a structure action. */
    boolean mouseClicked(final double mx, final double my, final int button) {
        // While a grow preview is held, clicks fall through. Edits must go through Accept or
        // Discard.
        if (growPreview != null) return false; // preview locks edits
        final KitGeometry.Open hit = nodeAt(mx, my);
        // A right click only clears an open node selection. Otherwise the map keeps the click.
        if (button == 1) {
            if (nodePiece >= 0) {
                resetNode();
                changed();
                return true;
            }
            return false;
        }
        if (button != 0) return false;
        if (hit != null) {
            // Clicking the selected node again commits the candidate.
            if (hit.piece() == nodePiece && hit.connector().id().equals(nodeConnector)) {
                attach();
            } else {
                selectNode(hit.piece(), hit.connector().id());
            }
            return true;
        }
        // The start piece can be placed only while no body exists. Clicks away from nodes are not
        // consumed once one does.
        if (assembly == null && startRef != null) {
            final Vec2 w = view.toWorld(mx, my, terrain);
            final int x = Mth.m_14143_(w.f_82470_), z = Mth.m_14143_(w.f_82471_);
            final short h = terrain.height(x, z);
            if (h != TerrainMap.UNKNOWN) { // no terrain height known there otherwise
                placeStart(new BlockPos(x, h, z));
                return true;
            }
        }
        return false;
    }

    /** The wheel (without Ctrl) cycles the candidate. */
    boolean mouseScrolled(final double delta) {
        if (nodePiece >= 0 && !candidates.isEmpty() && !Screen.m_96637_()) {
            // Scrolling up steps backwards through the candidates. Ctrl held leaves the wheel to
            // the map.
            cycleCandidate(delta > 0 ? -1 : 1);
            return true;
        }
        return false;
    }

    /** Keyboard hooks on the map: R rotates, Enter attaches. */
    boolean keyPressed(final int key) {
        // While a grow preview is held, keys fall through as clicks do.
        if (growPreview != null) return false;
        if (key == GLFW.GLFW_KEY_R) {
            nextRotation();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ENTER && candidate() != null) {
            attach();
            return true;
        }
        return false;
    }

    // ------------------------------------------------------- persistent thumbs

    /**
     * Disk-backed thumbnail source for one piece: reads the cached NBT file
     * off the render thread; on a miss or an unreadable file it requests the
     * preview from the server and writes it to the cache for the next time.
     */
    static Thumbnails.Async thumbnailSource(final PieceRef ref, final String variantKey) {
        return () -> {
            final Path file = thumbnailFile(ref, variantKey);
            final CompletableFuture<List<BlockMesh.Entry>> f = new CompletableFuture<>();
            // Read off the render thread, continue on the client thread.
            CompletableFuture.supplyAsync(() -> readThumbnail(file))
                    .thenAccept(cached -> Minecraft.m_91087_().execute(() -> {
                        if (cached != null) {
                            f.complete(cached);
                            return;
                        }
                        // Miss or unreadable file: fetch without entities, loot
                        // or processors, and cache it.
                        KitClient.requestPreview(ref, KitTransform.IDENTITY,
                            KitOptions.DEFAULT.withEntities(false).withLoot(false).withProcessors(false), p -> {
                                // A refusal fails the future instead of caching an empty result,
                                // so a later request can retry.
                                if (p.refused()) {
                                    f.completeExceptionally(
                                        new IllegalStateException(p.busy() ? "server busy" : "refused"));
                                    return;
                                }
                                final List<BlockMesh.Entry> out = new ArrayList<>(p.blocks().size());
                                for (final KitClient.Block b : p.blocks()) {
                                    if (!b.state().m_60795_()) out.add(new BlockMesh.Entry(b.pos(), b.state()));
                                }
                                // Only non-empty results are cached. The write runs off this
                                // thread and its failures are swallowed.
                                if (!out.isEmpty()) CompletableFuture.runAsync(() -> writeThumbnail(file, out));
                                f.complete(out);
                            });
                    }));
            return f;
        };
    }

    /** &lt;game dir&gt;/architectblueprints/thumbcache/&lt;where&gt;/&lt;name&gt;.nbt */
    static Path thumbnailFile(final PieceRef ref, final String variantKey) {
        final Minecraft mc = Minecraft.m_91087_();
        // Cache folders are separated per world or server. Characters outside letters, digits,
        // "_", "." and "-" become "_".
        String where = mc.m_91092_() != null
                ? "sp_" + mc.m_91092_().m_129910_().m_5462_()
                : mc.m_91089_() != null ? "mp_" + mc.m_91089_().f_105363_ : "unknown";
        where = where.replaceAll("[^A-Za-z0-9_.-]", "_");
        // The key covers ref, variant key and installed mods; hash and length
        // keep the file name short, the name is capped at 100 characters.
        final String key = ref + "|" + variantKey + "|" + KitClient.modSetKey();
        // The hash and the key length both go into the name to keep collisions between keys
        // unlikely. The readable piece suffix may be cut by the 100-character cap.
        String name = Integer.toHexString(key.hashCode()) + "_" + Integer.toHexString(key.length())
                + "_" + ref.piece().replaceAll("[^a-z0-9_]", "_");
        if (name.length() > 100) name = name.substring(0, 100);
        return mc.f_91069_.toPath()
                .resolve("architectblueprints").resolve("thumbcache")
                .resolve(where).resolve(name + ".nbt");
    }

    private static @Nullable List<BlockMesh.Entry> readThumbnail(final Path file) {
        try {
            // Missing files and files over 16 MiB (16 << 20 bytes) are treated as a miss, and any
            // read error is too.
            if (!Files.isRegularFile(file) || Files.size(file) > 16L << 20) return null;
            final CompoundTag t =
                    NbtIo.m_128937_(file.toFile());
            final List<BlockMesh.Entry> out = new ArrayList<>();
            for (final KitClient.Block b : KitNetwork.readBlocks(t)) {
                out.add(new BlockMesh.Entry(b.pos(), b.state()));
            }
            // An empty cached list counts as a miss, matching the writer, which never stores empty
            // results.
            return out.isEmpty() ? null : out;
        } catch (final Exception e) {
            return null;
        }
    }

    private static void writeThumbnail(final Path file, final List<BlockMesh.Entry> blocks) {
        try {
            // Palette format: each distinct state is serialized once, block
            // data is int indices.
            final Map<BlockState, Integer> index = new HashMap<>();
            final ListTag palette = new ListTag();
            final long[] pos = new long[blocks.size()];
            final int[] states = new int[blocks.size()];
            for (int i = 0; i < blocks.size(); i++) {
                pos[i] = blocks.get(i).pos().m_121878_();
                // computeIfAbsent adds each distinct state to the palette once. Its index is the
                // palette position at insertion.
                states[i] = index.computeIfAbsent(blocks.get(i).state(), st -> {
                    palette.add(NbtUtils.m_129202_(st));
                    return palette.size() - 1;
                });
            }
            final CompoundTag t = new CompoundTag();
            t.m_128365_("Palette", palette);
            t.m_128388_("Pos", pos);
            t.m_128385_("State", states);
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file and then moving it means a reader never sees a
            // half-written cache file.
            final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            NbtIo.m_128944_(t, tmp.toFile());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (final Exception ignored) {
            // a lost cache write only costs one future re-download
        }
    }

    /** Flattened placement tree: [piece id, depth] in preorder. */
    List<int[]> tree() {
        final List<int[]> out = new ArrayList<>();
        final KitAssembly a = assembly();
        if (a == null || a.root() == null) return out;
        walk(a, a.root().id(), 0, out, new HashSet<>());
        return out;
    }

    private static void walk(final KitAssembly a, final int id, final int depth, final List<int[]> out,
                             final Set<Integer> seen) {
        // The seen set stops cycles and repeated children. The entry check lets at most 401
        // entries be added.
        if (!seen.add(id) || out.size() > 400) return;
        out.add(new int[]{id, depth});
        for (final KitAssembly.Placed c : a.children(id)) walk(a, c.id(), depth + 1, out, seen);
    }

    @Override
    public void close() {
        meshes.values().forEach(m -> { if (m.mesh != null) m.mesh.close(); });
        meshes.clear();
    }

    // ------------------------------------------------- automation/dev helpers

    /**
     * Attaches a candidate at the first open node whose connector name/id
     * contains {@code part} and has candidates, preferring the first candidate
     * whose piece contains {@code wantPiece}. Skips the conflict check.
     */
    boolean devAttach(final String part, final @Nullable String wantPiece) {
        for (final KitGeometry.Open o : openNodes()) {
            if (!o.connector().name().contains(part) && !o.connector().id().contains(part)) continue;
            selectNode(o.piece(), o.connector().id());
            // A matching node without candidates is skipped, and the search goes on to the next
            // match.
            if (candidates.isEmpty()) continue;
            candidateIndex = 0;
            for (int i = 0; wantPiece != null && i < candidates.size(); i++) {
                if (candidates.get(i).ref().piece().contains(wantPiece)) {
                    candidateIndex = i;
                    break;
                }
            }
            final KitGeometry.Candidate c = candidate();
            // Unlike attach, this adds the candidate without checking conflicts or the overlap
            // option.
            final KitAssembly.Placed added = assembly.add(c.ref(), c.transform(), nodePiece, nodeConnector, c.connector());
            resetNode();
            changed();
            return added != null;
        }
        return false;
    }

    /** Selects (without attaching) the first matching open node. */
    void devSelectNode(final String part, final @Nullable String wantPiece) {
        for (final KitGeometry.Open o : openNodes()) {
            if (!o.connector().name().contains(part) && !o.connector().id().contains(part)) continue;
            selectNode(o.piece(), o.connector().id());
            for (int i = 0; wantPiece != null && i < candidates.size(); i++) {
                if (candidates.get(i).ref().piece().contains(wantPiece)) {
                    candidateIndex = i;
                    validateCandidate();
                    break;
                }
            }
            return;
        }
    }

}
