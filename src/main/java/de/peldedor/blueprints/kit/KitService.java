/*
 * Checks, previews, attaches and builds structure kit assemblies on the server, and starts undo
 * jobs for kit builds. refProblem and problem gate every source and assembly against the config
 * and the shared KitLibrary. attach gathers every transform that joins a child connector to a
 * parent connector, picks one, adjusts its height and checks it with validate; commit then adds it
 * to the assembly. build and saveBlueprint first run record, which places all pieces into a
 * capturing level without touching the world. build turns that result into a block-change job,
 * while undo replays the player's stored undo record, and both are started through WorldJobs and
 * handed to KitJobs.
 */
package de.peldedor.blueprints.kit;

import de.peldedor.blueprints.job.BlockChange;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.library.BlueprintFormat;
import de.peldedor.blueprints.library.BlueprintLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Server-side entry points for structure kits: checks, previews, attaching, building and undo.
 */
public final class KitService {
    /** Upper bound for the piece and terrain conflict lists. */
    public static final int MAX_CONFLICTS = 4096;

    private KitService() {}

    /**
     * Creative players and players with permission level 2 or higher.
     */
    public static boolean privileged(final ServerPlayer player) {
        return player.m_150110_().f_35937_ || player.m_20310_(2);
    }

    /** The requested options with loot and entities limited to what the player may use. */
    public static KitOptions effective(final ServerPlayer player, final KitOptions requested) {
        // Each flag stays on only if the player asked for it and the config setting permits it for
        // this privilege level, so a request can only lose loot or entities, never gain them.
        final boolean privileged = privileged(player);
        return requested
                .withLoot(requested.loot() && KitConfig.permits(KitConfig.LOOT.get(), privileged))
                .withEntities(requested.entities() && KitConfig.permits(KitConfig.ENTITIES.get(), privileged));
    }

    /** Why one source may not be used at all, or {@code null}. */
    @javax.annotation.Nullable
    public static Component refProblem(final PieceRef ref) {
        final KitLibrary lib = KitLibrary.get();
        if (!KitConfig.ENABLED.get()) return Component.m_237115_("message.architectblueprints.kit.disabled");
        // Denial is checked both at kit level in the library and at piece level in the config, and
        // either one blocks the source.
        if (lib.denied(ref.kit()) || KitConfig.denied(ref.piece())) {
            return Component.m_237110_("message.architectblueprints.kit.denied", ref.kit());
        }
        // A source counts as unknown if either the index has no variant for it or the library has
        // no source for it.
        if (lib.index().variant(ref) == null || lib.source(ref) == null) {
            return Component.m_237110_("message.architectblueprints.kit.unknown_piece", ref.toString());
        }
        return null;
    }

    /** Whether the whole assembly may be committed, or {@code null}. */
    @javax.annotation.Nullable
    public static Component problem(final ServerPlayer player, final KitAssembly assembly) {
        if (!KitConfig.ENABLED.get()) return Component.m_237115_("message.architectblueprints.kit.disabled");
        if (assembly.isEmpty()) return Component.m_237115_("message.architectblueprints.kit.empty");
        if (assembly.size() > KitConfig.MAX_PIECES.get()) {
            return Component.m_237110_("message.architectblueprints.kit.too_many_pieces",
                    assembly.size(), KitConfig.MAX_PIECES.get());
        }
        // The first piece with a problem decides the returned message, so later problems are not
        // reported.
        for (final KitAssembly.Placed p : assembly.pieces()) {
            final Component c = refProblem(p.ref());
            if (c != null) return c;
        }
        // The distance check uses the root's origin, or the first piece's if there is no root. The
        // empty check above ensures the first piece exists.
        final BlockPos anchor = assembly.root() == null
                ? assembly.pieces().get(0).transform().origin() : assembly.root().transform().origin();
        if (!near(player, anchor)) {
            return Component.m_237115_("message.architectblueprints.kit.too_far");
        }
        return null;
    }

    /** Whether the player is within the configured horizontal distance of the anchor. */
    static boolean near(final ServerPlayer player, final BlockPos anchor) {
        final double max = KitConfig.MAX_DISTANCE.get();
        // Only x and z are compared, and the squared distance is tested against max squared to
        // avoid a square root. Example: max 64, dx 30, dz 50 gives 900 + 2500 = 3400 <= 4096, so
        // the player is near.
        final double dx = player.m_20185_() - anchor.m_123341_(), dz = player.m_20189_() - anchor.m_123343_();
        return dx * dx + dz * dz <= max * max;
    }

    /**
     * Render one piece for the preview without placing it.
     */
    @javax.annotation.Nullable
    public static KitPlacer.Result preview(final ServerPlayer player, final PieceRef ref,
            final KitTransform transform, final KitOptions options) {
        // Any source problem returns null, so the caller cannot tell the reason from the result.
        if (refProblem(ref) != null) return null;
        final ServerLevel level = player.m_284548_();
        // Near the player, the real chunk-availability predicate is used. Farther away, the other
        // overload gets a predicate that rejects every chunk plus the origin's y.
        if (near(player, transform.origin())) {
            return KitPlacer.single(level, WorldJobs.available(level), ref, transform, effective(player, options));
        }
        // Far away: no chunk is treated as available; the origin's height is passed along instead.
        return KitPlacer.single(level, chunk -> false, ref, transform,
                effective(player, options), transform.origin().m_123342_());
    }

    /**
     * The piece seated for one aim, the number of available choices, and its conflicts.
     */
    public record Attach(@javax.annotation.Nullable KitAssembly.Placed piece, int choices, Conflicts conflicts) {}

    /**
     * Computes one attach candidate without changing the assembly. It returns an empty Attach with
     * 0 choices if the parent, its connector, the child variant or any matching transform is
     * missing. Otherwise the seated piece, the number of choices and its conflicts come back, and
     * the caller passes the result to commit.
     */
    public static Attach attach(final ServerLevel level, final KitAssembly assembly, final int parentId,
            final String parentConnector, final PieceRef ref, @Nullable final String childConnector,
            final int choice, final boolean snap) {
        final KitLibrary lib = KitLibrary.get();
        final KitIndex index = lib.index();
        final KitAssembly.Placed parent = assembly.get(parentId);
        // The chain tolerates a missing parent or variant, so pc is null whenever any earlier
        // lookup failed and the single check below covers all cases.
        final KitIndex.Variant pv = parent == null ? null : index.variant(parent.ref());
        final KitConnector pc = pv == null ? null : pv.connector(parentConnector);
        final KitIndex.Variant v = index.variant(ref);
        if (pc == null || v == null) return new Attach(null, 0, Conflicts.NONE);

        // Collect all choices first, then pick one by index.
        final List<KitTransform> ts = new ArrayList<>();
        // cs holds the child connector id for each transform in ts at the same index. Both lists
        // must grow together so the chosen index maps back to its connector.
        final List<String> cs = new ArrayList<>();
        for (final KitConnector cc : v.connectors()) {
            // A non-null childConnector limits the search to that one connector. Null tries every
            // connector that KitConnector.names accepts for the parent's connector.
            if (childConnector != null && !cc.id().equals(childConnector)) continue;
            if (!KitConnector.names(pc, cc)) continue;
            for (final KitTransform t : KitGeometry.attach(parent.transform(), pc, cc, Mirror.NONE)) {
                ts.add(t);
                cs.add(cc.id());
            }
            // Mirrored transforms are appended after the plain ones for each connector, so the
            // order of choices depends on this loop order.
            if (v.mirror()) {
                for (final KitTransform t : KitGeometry.attach(parent.transform(), pc, cc, Mirror.LEFT_RIGHT)) {
                    ts.add(t);
                    cs.add(cc.id());
                }
            }
        }
        if (ts.isEmpty()) return new Attach(null, 0, Conflicts.NONE);
        // floorMod lets the choice wrap in both directions. Example: with 4 choices, choice 5
        // picks 1 and choice -1 picks 3.
        final int i = Math.floorMod(choice, ts.size());
        KitTransform t = ts.get(i);
        final String chosen = cs.get(i);
        final KitConnector cc = v.connector(chosen);
        final LongPredicate available = WorldJobs.available(level);

        // terrain_matching: move the piece so its connector sits on the ground below the parent's connector.
        if (v.projection().equals("terrain_matching") || pv.projection().equals("terrain_matching")) {
            if (cc != null) {
                final BlockPos at = parent.transform().apply(pc.pos());
                final CaptureLevel live = KitPlacer.capture(level, available, 0L);
                final int ground = live.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, at.m_123341_(), at.m_123343_());
                // Subtracting the connector's local y puts the connector itself at ground level.
                // Example: ground 70 and connector y 2 give origin y 68.
                t = t.withOrigin(new BlockPos(t.origin().m_123341_(), ground - cc.pos().m_123342_(),
                        t.origin().m_123343_()));
            }
        }

        // Snap: drop the piece onto the ground unless its variant opts out.
        if (snap && !v.ground().equals("none")) {
            final int y = KitPlacer.groundY(level, available, v.size(), t, v.ground(), assembly.options().seed());
            t = t.withOrigin(new BlockPos(t.origin().m_123341_(), y, t.origin().m_123343_()));
        }

        // The piece gets id -1 here. commit passes everything except the id to assembly.add.
        final KitAssembly.Placed placed = new KitAssembly.Placed(-1, ref, t, parentId, parentConnector, chosen);
        // The target is computed from the parent connector's world position, its transformed front
        // and 1 + gap. validate hands it to the box conflict check.
        final BlockPos target = parent.transform().apply(pc.pos()).m_5484_(
                parent.transform().apply(pc.front()), 1 + pc.gap());
        // choices reports the size of the whole candidate list, not of the chosen connector's
        // share.
        return new Attach(placed, ts.size(), validate(level, assembly, ref, t, parentId, target));
    }

    /**
     * Adds an attach result to the assembly. It returns null when there is no piece, when piece
     * conflicts exist and overlap is off, or when the assembly already holds MAX_PIECES pieces.
     */
    public static @Nullable KitAssembly.Placed commit(final KitAssembly assembly, final Attach attach) {
        final KitAssembly.Placed p = attach.piece();
        if (p == null) return null;
        if (attach.conflicts().any() && !assembly.options().allowOverlap()) return null;
        // The >= here blocks growing past the limit, while problem uses >, so an assembly of
        // exactly MAX_PIECES pieces can still be built.
        if (assembly.size() >= KitConfig.MAX_PIECES.get()) return null;
        return assembly.add(p.ref(), p.transform(), p.parent(), p.parentConnector(), p.connector());
    }

    /**
     * Holds the blocks that overlap other pieces, the ids of the pieces that own them, and
     * positions where existing world blocks are in the way.
     */
    public record Conflicts(List<BlockPos> pieces, List<Integer> pieceIds, List<BlockPos> terrain) {
        public static final Conflicts NONE = new Conflicts(List.of(), List.of(), List.of());
        /**
         * Terrain hits do not count, so commit accepts a piece that only collides with the world.
         */
        public boolean any() { return !pieces.isEmpty() || !pieceIds.isEmpty(); }

        /**
         * Each list is stored as one array under its own key. load reads the same three keys back.
         */
        public CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.m_128388_("Pieces", pieces.stream().mapToLong(BlockPos::m_121878_).toArray());
            tag.m_128385_("PieceIds", pieceIds.stream().mapToInt(Integer::intValue).toArray());
            tag.m_128388_("Terrain", terrain.stream().mapToLong(BlockPos::m_121878_).toArray());
            return tag;
        }

        /**
         * Rebuilds mutable lists from the arrays written by save, keeping the saved order.
         */
        public static Conflicts load(final CompoundTag tag) {
            final List<BlockPos> pieces = new ArrayList<>();
            for (final long l : tag.m_128467_("Pieces")) pieces.add(BlockPos.m_122022_(l));
            final List<Integer> ids = new ArrayList<>();
            for (final int i : tag.m_128465_("PieceIds")) ids.add(i);
            final List<BlockPos> terrain = new ArrayList<>();
            for (final long l : tag.m_128467_("Terrain")) terrain.add(BlockPos.m_122022_(l));
            return new Conflicts(pieces, ids, terrain);
        }
    }

    /**
     * Would this piece at this target overlap the assembly or terrain? Conflicting block positions and
     * terrain are capped at {@link #MAX_CONFLICTS}; the ids are the assembly pieces that own the
     * conflicting blocks.
     */
    public static Conflicts validate(final ServerLevel level, final KitAssembly assembly, final PieceRef ref,
            final KitTransform t, final int parentId, @Nullable final BlockPos target) {

        final KitLibrary lib = KitLibrary.get();
        final KitIndex index = lib.index();
        final KitIndex.Kit kit = index.kit(ref.kit());
        final KitIndex.Variant v = index.variant(ref);
        // An unknown kit or variant yields no conflicts rather than an error.
        if (kit == null || v == null) return Conflicts.NONE;

        final List<BlockPos> pieces = new ArrayList<>();
        final List<Integer> ids = new ArrayList<>();
        final Map<Long, BlockState> solids = lib.solids(level.m_7654_(), ref);

        // In boxes mode, only piece ids are filled and the block list stays empty, but any() is
        // still true when ids exist.
        if (kit.overlap().equals("boxes")) {
            ids.addAll(KitGeometry.boxConflicts(index, assembly, v, t, parentId, target));
        } else {
            // All placed pieces are entered into the occupancy first. Block conflicts are then
            // searched among them, except those exempt for this parent, up to MAX_CONFLICTS.
            final KitGrower.Occupancy occ = new KitGrower.Occupancy(level.m_7654_(), lib, index);
            for (final KitAssembly.Placed p : assembly.pieces()) {
                occ.add(p);
            }
            pieces.addAll(occ.blockConflicts(solids, t,
                    KitGrower.Occupancy.exempt(assembly, parentId), MAX_CONFLICTS));
            for (final BlockPos p : pieces) {
                // Each owner id is recorded once, in the order its first conflicting block
                // appears.
                final Integer o = occ.owner(p.m_121878_());
                if (o != null && !ids.contains(o)) ids.add(o);
            }
        }

        // Terrain is only checked in available chunks.
        final List<BlockPos> terrain = new ArrayList<>();
        final LongPredicate available = WorldJobs.available(level);
        // Each solid local position of the piece is moved into world space. Chunks are keyed by x
        // and z shifted right by 4, so x = -1 maps to chunk -1 and x = 17 to chunk 1.
        for (final Long key : solids.keySet()) {
            final BlockPos w = t.apply(BlockPos.m_122022_(key));
            if (!available.test(ChunkPos.m_45589_(w.m_123341_() >> 4, w.m_123343_() >> 4))) continue;
            final BlockState s = level.m_8055_(w);
            // Positions that are air or that fail the second state test are not terrain conflicts.
            if (s.m_60795_() || s.m_247087_()) continue;
            terrain.add(w);
            // Collection stops once the list reaches MAX_CONFLICTS, so the cap is exact.
            if (terrain.size() >= MAX_CONFLICTS) break;
        }
        return new Conflicts(pieces, ids, terrain);
    }

    /** The server's grow step; depth is clamped to 1..20. */
    public static KitGrower.Result grow(final ServerLevel level, final KitAssembly assembly,
            @Nullable final Integer pieceId, @Nullable final String connectorId, final int depth, final long seed) {
        final KitLibrary lib = KitLibrary.get();
        // Example: depth 0 becomes 1, and depth 50 becomes 20.
        final int d = Math.max(1, Math.min(20, depth));
        return KitGrower.grow(level.m_7654_(), lib, assembly, pieceId, connectorId, d, seed,
                KitConfig.MAX_PIECES.get(), assembly.options().allowOverlap(),
                KitPlacer.capture(level, WorldJobs.available(level), seed));
    }

    /**
     * Place the assembly once into a capturing level and return what a build would do, without
     * changing the world.
     */
    public static KitPlacer.Result record(final ServerLevel level, final KitAssembly assembly,
            final KitOptions opts, final LongPredicate available) {
        final KitLibrary lib = KitLibrary.get();
        // One capture level receives every piece in assembly order, so later pieces write over
        // earlier ones at shared positions.
        final CaptureLevel cap = KitPlacer.capture(level, available, opts.seed());
        for (final KitAssembly.Placed p : assembly.pieces()) {
            final KitSource src = lib.source(p.ref());
            final KitIndex.Variant v = lib.index().variant(p.ref());
            // Pieces whose source or variant is no longer found are silently skipped instead of
            // failing the record.
            if (src == null || v == null) continue;
            // Each piece gets its own seed from the option seed and its id, so random parts of a
            // piece stay the same between runs while pieces differ from each other.
            KitPlacer.place(level, cap, lib, p.ref(), src, v, p.transform(), opts,
                    KitPlacer.pieceSeed(opts.seed(), p.id()));
        }
        return KitPlacer.collect(cap, opts.loot(), opts.entities(), opts.seed());
    }

    /** Start a build job for the assembly, or reject it. */
    public static @Nullable WorldJob build(final ServerPlayer player, final KitAssembly assembly) {
        final Component problem = problem(player, assembly);
        if (problem != null) {
            WorldJobs.reject(player, "structure_kit",
                    Component.m_237115_("message.architectblueprints.job.label_structure"), problem);
            return null;
        }
        // Only one kit job per player is kept; a running one is cancelled before the new job is
        // planned.
        if (KitJobs.running(player.f_8924_, player.m_20148_()) != null) cancel(player);

        final ServerLevel level = player.m_284548_();
        // The build uses the player's permitted options, not the raw assembly options.
        final KitOptions opts = effective(player, assembly.options());
        final LongPredicate available = WorldJobs.available(level);

        final KitPlacer.Result r = record(level, assembly, opts, available);

        // Air over air in an available chunk changes nothing and is skipped.
        final List<BlockChange> changes = new ArrayList<>();
        for (final var e : r.blocks().long2ObjectEntrySet()) {
            final BlockPos pos = BlockPos.m_122022_(e.getLongKey());
            final BlockState s = e.getValue();
            // An air entry is dropped only when its chunk is available and the live block is
            // already air. In unavailable chunks the live block is not checked, so air entries
            // stay as REMOVE changes.
            if (s.m_60795_() && available.test(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))
                    && level.m_8055_(pos).m_60795_()) continue;
            changes.add(new BlockChange(pos, s, s.m_60795_() ? BlockChange.Mode.REMOVE : BlockChange.Mode.PLACE));
        }
        // The block limit is checked after air-over-air entries are removed, so it counts real
        // changes, and an overflowing record is rejected whatever the count.
        if (r.overflow() || changes.size() > KitConfig.MAX_BLOCKS.get()) {
            WorldJobs.reject(player, "structure_kit",
                    Component.m_237115_("message.architectblueprints.job.label_structure"),
                    Component.m_237110_("message.architectblueprints.kit.too_many_blocks",
                            changes.size(), KitConfig.MAX_BLOCKS.get()));
            return null;
        }

        final List<KitJobSource.PendingBlockEntity> bes = new ArrayList<>();
        for (final var e : r.blockEntities().long2ObjectEntrySet()) {
            // A captured block entity is kept only if the record also holds a block state at the
            // same position.
            final BlockState s = r.blocks().get(e.getLongKey());
            if (s != null) bes.add(new KitJobSource.PendingBlockEntity(BlockPos.m_122022_(e.getLongKey()), s, e.getValue()));
        }
        final List<CompoundTag> entities = new ArrayList<>();
        for (final CaptureLevel.CapturedEntity ce : r.entities()) entities.add(ce.nbt());

        // Placement is free under the FREE cost setting or for players with the same flag that
        // privileged tests.
        final boolean free = KitConfig.COST.get() == KitConfig.Cost.FREE || player.m_150110_().f_35937_;
        final KitJobSource source = KitJobSource.build(changes, bes, entities, free,
                KitConfig.BLOCKS_PER_TICK.get(), KitConfig.UNDO_LIMIT.get(), assembly.name());
        final WorldJob job = WorldJobs.get(player.f_8924_).start(
                new WorldJob(player.m_20148_(), level.m_46472_(), source));
        // KitJobs watches the started job so that the busy checks in build and undo can find it.
        KitJobs.watch(job);
        player.m_5661_(Component.m_237110_("message.architectblueprints.kit.started", changes.size()), true);
        return job;
    }

    public static boolean cancel(final ServerPlayer player) {
        // The job is looked up before cancelling so that it can still be passed to KitJobs.collect
        // afterwards. The message is shown only when no job was found, but the return value
        // reports WorldJobs' own result.
        final WorldJob job = WorldJobs.get(player.f_8924_).get(player.m_20148_(), "structure_kit");
        final boolean cancelled = WorldJobs.get(player.f_8924_).cancel(player.m_20148_(), "structure_kit");
        if (job != null) {
            KitJobs.collect(player.f_8924_, job);
        } else {
            player.m_5661_(Component.m_237115_("message.architectblueprints.kit.nothing_running"), true);
        }
        return cancelled;
    }

    /**
     * Starts a job that applies the player's stored undo record. It refuses when kits are
     * disabled, a kit job is running, no record exists or the player is in another dimension.
     */
    public static @Nullable WorldJob undo(final ServerPlayer player) {
        if (!KitConfig.ENABLED.get()) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.kit.disabled"), false);
            return null;
        }
        if (KitJobs.running(player.f_8924_, player.m_20148_()) != null) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.kit.busy"), false);
            return null;
        }
        final KitJobs data = KitJobs.get(player.f_8924_);
        final KitJobs.UndoRecord record = data.undoRecord(player.m_20148_());
        if (record == null) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.kit.nothing_to_undo"), false);
            return null;
        }
        if (!record.dimension().equals(player.m_9236_().m_46472_())) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.kit.other_dimension"), false);
            return null;
        }
        // The record is taken only after every check has passed, so a refused undo keeps it for a
        // later try.
        data.takeUndo(player.m_20148_());
        // Block entities are emptied before the job starts, so contents at changed positions do
        // not survive the replayed states.
        clearOwnBlockEntities(player.m_284548_(), record);

        final boolean free = KitConfig.COST.get() == KitConfig.Cost.FREE || player.m_150110_().f_35937_;
        final KitJobSource source = KitJobSource.undo(record.changes(), record.entities(), free,
                KitConfig.BLOCKS_PER_TICK.get(), KitConfig.UNDO_LIMIT.get());
        final WorldJob job = WorldJobs.get(player.f_8924_).start(
                new WorldJob(player.m_20148_(), record.dimension(), source));
        KitJobs.watch(job);
        player.m_5661_(Component.m_237115_("message.architectblueprints.kit.undo_started"), true);
        return job;
    }

    /**
     * Empties block entities at recorded positions whose state differs from the recorded one, and
     * sets those positions back to the recorded state.
     */
    public static void clearOwnBlockEntities(final ServerLevel level, final KitJobs.UndoRecord record) {
        // A record for another dimension is ignored.
        if (!record.dimension().equals(level.m_46472_())) return;
        for (final BlockChange c : record.changes()) {
            final BlockPos pos = c.pos();
            if (!level.m_46749_(pos)) continue; // only loaded chunks
            final BlockEntity be = level.m_7702_(pos);
            // States are compared by reference, so only positions whose current state is not the
            // recorded instance are emptied and reset.
            if (be != null && level.m_8055_(pos) != c.state()) {
                Clearable.m_18908_(be);
                level.m_7731_(pos, c.state(), 18);
            }
        }
    }

    /**
     * Records the assembly with loot and entities off and with no chunk treated as available. It
     * writes the non-air blocks, relative to their minimum corner, as a blueprint and returns what
     * BlueprintLibrary.save returns.
     */
    public static String saveBlueprint(final ServerPlayer player, final KitAssembly assembly,
            final String name) throws IOException {
        final ServerLevel level = player.m_284548_();
        final KitPlacer.Result r = record(level, assembly,
                assembly.options().withLoot(false).withEntities(false), c -> false);

        // The bounds cover only non-air blocks, so air at the edges does not enlarge the
        // blueprint.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (final var e : r.blocks().long2ObjectEntrySet()) {
            if (e.getValue().m_60795_()) continue;
            final BlockPos p = BlockPos.m_122022_(e.getLongKey());
            minX = Math.min(minX, p.m_123341_()); minY = Math.min(minY, p.m_123342_()); minZ = Math.min(minZ, p.m_123343_());
            maxX = Math.max(maxX, p.m_123341_()); maxY = Math.max(maxY, p.m_123342_()); maxZ = Math.max(maxZ, p.m_123343_());
        }
        // If every recorded block is air, the minimum is never set and saving fails with an
        // IOException.
        if (minX == Integer.MAX_VALUE) throw new IOException("empty");
        final BlockPos min = new BlockPos(minX, minY, minZ);

        final List<Blueprint.Entry> entries = new ArrayList<>();
        for (final var e : r.blocks().long2ObjectEntrySet()) {
            if (e.getValue().m_60795_()) continue;
            final BlockPos p = BlockPos.m_122022_(e.getLongKey());
            CompoundTag nbt = r.blockEntities().get(e.getLongKey());
            if (nbt != null) {
                // Saved plans keep no contents or loot tables.
                nbt = nbt.m_6426_();
                // These keys are removed from each block entity tag before it is stored.
                for (final String k : Set.of("Items", "Item", "RecordItem", "Book", "LootTable", "LootTableSeed")) {
                    nbt.m_128473_(k);
                }
            }
            // Positions are stored relative to the minimum corner. Example: min (10, 64, -5) and
            // block (12, 65, -5) give entry (2, 1, 0).
            entries.add(new Blueprint.Entry(p.m_121996_(min).m_7949_(), e.getValue(), nbt));
        }
        // The size is inclusive on both ends. Example: x from 10 to 12 gives width 3.
        final Vec3i size = new Vec3i(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1);
        // The file name is the given name, else the assembly name, else structure when both are
        // blank.
        return BlueprintLibrary.save(player.f_8924_,
                name == null || name.isBlank() ? (assembly.name().isBlank() ? "structure" : assembly.name()) : name,
                BlueprintFormat.write(size, entries));
    }
}
