package de.peldedor.blueprints.kit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Auto-grow. From the chosen frontier, breadth-first: collect open connectors
 * (skipping dead ones), pick a random fitting variant from the sub-pool
 * (entries whose connector matches, terminal pieces only at the depth limit),
 * try the rotations in random order, and terrain-match — until the queue runs
 * dry or the piece budget is reached.
 */
public final class KitGrower {
    /** Relatives: a piece is exempt from overlap checks against pieces related
     *  to its parent within two generations. */
    public static final int RELATIVES = 3;

    private KitGrower() {
    }

    public record Result(KitAssembly assembly, List<Integer> added) {
    }

    /**
     * Grow from the open connectors matching the start filter. A null filter
     * matches every open connector.
     *
     * @param allowOverlap skip the overlap check entirely.
     * @param heights      the captured level for terrain-matching pieces.
     */
    public static Result grow(MinecraftServer server, KitLibrary lib, KitAssembly start,
            @Nullable Integer startPiece, @Nullable String startConnector, int depth,
            long seed, int budget, boolean allowOverlap, @Nullable CaptureLevel heights) {
        KitIndex index = lib.index();
        // The caller's assembly is never mutated; all pieces are added to this copy, which is
        // returned in the result.
        KitAssembly out = start.copy();
        RandomSource rng = RandomSource.m_216335_(seed);
        List<Integer> added = new ArrayList<>();
        Occupancy occ = new Occupancy(server, lib, index);
        for (KitAssembly.Placed p : out.pieces()) occ.add(p);
        KitAssembly.Placed root = out.root();
        // With no root the distance limit is measured around the world origin.
        BlockPos anchor = root == null ? BlockPos.f_121853_ : root.transform().origin();

        Deque<Task> open = new ArrayDeque<>();
        for (KitGeometry.Open o : KitGeometry.open(index, out)) {
            // Both filters narrow the initial frontier only; connectors opened later by new pieces
            // are always queued.
            if (startPiece != null && o.piece() != startPiece) continue;
            if (startConnector != null && !o.connector().id().equals(startConnector)) continue;
            open.add(new Task(o.piece(), o.connector().id(), depth));
        }
        // The budget bounds the total size of the assembly, including the pieces it started with,
        // so a start already at the budget adds nothing.
        while (!open.isEmpty() && out.size() < budget) {
            Task task = open.poll();
            KitAssembly.Placed parent = out.get(task.piece());
            if (parent == null) continue;
            KitIndex.Variant parentVariant = index.variant(parent.ref());
            KitConnector frontier = parentVariant == null
                    ? null : parentVariant.connector(task.connector());
            KitIndex.Kit pk = index.kit(parent.ref().kit());
            // A queued connector may have been closed since it was enqueued, by another piece
            // attaching to it, so openness is checked again at dequeue time.
            if (frontier == null || pk == null || frontier.dead()
                    || !stillOpen(index, out, parent.id(), frontier.id())) continue;

            List<Choice> choices = choices(lib, index, pk, frontier, task.depth(), rng);
            KitAssembly.Placed attached = null;
            for (Choice choice : choices) {
                // Null choices come from a pool's empty weight; reaching one stops trying later
                // variants for this connector, so empty weight acts as a chance of leaving it
                // unfilled.
                if (choice.ref() == null) break; // the empty tail ends this frontier
                KitIndex.Variant v = index.variant(choice.ref());
                if (v == null) continue;
                List<KitConnector> cons = new ArrayList<>(v.connectors());
                shuffle(cons, rng);
                outer:
                for (Rotation r : Rotation.m_221992_(rng)) {
                    for (KitConnector c : cons) {
                        if (!KitConnector.names(frontier, c)) continue;
                        List<KitTransform> ts = new ArrayList<>(
                                KitGeometry.attach(parent.transform(), frontier, c, Mirror.NONE));
                        shuffle(ts, rng);
                        for (KitTransform t : ts) {
                            // Only transforms with the rotation of the current outer loop are
                            // accepted here.
                            if (t.rotation() != r) continue;
                            KitTransform attempt = terrainMatch(t, v, c, parentVariant, parent, frontier, heights);
                            if (!withinDistance(pk, anchor, attempt.box(v.size()))) continue;
                            // The parent's connector target is passed so the box check can account
                            // for the joint where the two pieces meet.
                            BlockPos conn = KitGeometry.world(parent.id(), parent.transform(), frontier).target();
                            if (!allowOverlap && occ.conflicts(pk, out, choice.ref(), v, attempt, parent.id(), conn)) continue;
                            attached = out.add(choice.ref(), attempt, parent.id(), frontier.id(), c.id());
                            break outer;
                        }
                    }
                }
                // The first variant that fits anywhere wins; remaining choices are not tried.
                if (attached != null) break;
            }
            if (attached != null) {
                added.add(attached.id());
                occ.add(attached);
                // Depth counts down per generation; at depth 1 the new piece is placed but none of
                // its connectors are queued.
                if (task.depth() > 1) {
                    KitIndex.Variant np = index.variant(attached.ref());
                    List<KitConnector> cs = new ArrayList<>(np.connectors());
                    shuffle(cs, rng);
                    for (KitConnector c : cs) {
                        // The connector used to attach is skipped, since it is already joined to
                        // the parent.
                        if (!c.id().equals(attached.connector()) && !c.dead())
                            open.add(new Task(attached.id(), c.id(), task.depth() - 1));
                    }
                }
            }
        }
        return new Result(out, added);
    }

    private record Task(int piece, String connector, int depth) {
    }

    /**
     * Rescans every open connector of the whole assembly, so each dequeued task costs a full
     * open-connector pass.
     */
    private static boolean stillOpen(KitIndex index, KitAssembly out, int piece, String id) {
        for (KitGeometry.Open o : KitGeometry.open(index, out))
            if (o.piece() == piece && o.connector().id().equals(id)) return true;
        return false;
    }

    private record Choice(@Nullable PieceRef ref) {
    }

    /** The fitting variants for a frontier in selection order. In pools mode:
     *  the connector's pool (before the depth limit), then its fallback pool.
     *  Otherwise: matching variants, terminals only at the depth limit. */
    private static List<Choice> choices(KitLibrary lib, KitIndex index, KitIndex.Kit kit,
            KitConnector frontier, int depth, RandomSource rng) {
        List<Choice> kitChoices = new ArrayList<>();
        if (kit.kind() == KitIndex.Kind.POOLS && frontier.pool() != null) {
            // The main pool is used only above the depth limit; at the limit only the fallback
            // pool is offered.
            if (depth > 1) kitChoices.addAll(weighted(lib, index, kit, frontier.pool(), rng));
            String fb = lib.fallback(frontier.pool());
            // A fallback of "minecraft:empty" adds no choices, so at the depth limit such a
            // frontier gets nothing.
            if (!fb.equals("minecraft:empty")) kitChoices.addAll(weighted(lib, index, kit, fb, rng));
            return kitChoices;
        }
        List<Choice> kindChoices = new ArrayList<>();
        for (KitIndex.Piece p : KitGeometry.piecesFor(index, kit, frontier)) {
            for (int i = 0; i < p.variants().size(); i++) {
                KitIndex.Variant v = p.variants().get(i);
                boolean fits = false;
                for (KitConnector c : v.connectors()) fits |= KitConnector.names(frontier, c);
                if (!fits) continue;
                // Each variant appears once per weight unit, at least once, so weight 0 behaves
                // like weight 1 and a weight 3 variant is three times as likely to be tried first
                // as a weight 1 one.
                if (depth > 1 || v.terminal())
                    for (int w = 0; w < Math.max(1, v.weight()); w++)
                        kindChoices.add(new Choice(new PieceRef(kit.id(), p.id(), i)));
            }
        }
        shuffle(kindChoices, rng);
        return kindChoices;
    }

    private static List<Choice> weighted(KitLibrary lib, KitIndex index, KitIndex.Kit kit,
            String pool, RandomSource rng) {
        List<Choice> out = new ArrayList<>();
        // The pool is looked up as a piece id, first in the frontier's own kit, then in the first
        // kit that has it.
        KitIndex.Piece sub = kit.piece(pool);
        String subKit = kit.id();
        if (sub == null)
            for (KitIndex.Kit k : index.kits())
                if (k.piece(pool) != null) {
                    sub = k.piece(pool);
                    subKit = k.id();
                    break;
                }
        if (sub != null)
            for (int i = 0; i < sub.variants().size(); i++)
                for (int w = 0; w < Math.max(1, sub.variants().get(i).weight()); w++)
                    out.add(new Choice(new PieceRef(subKit, sub.id(), i)));
        int empty = lib.emptyWeight(pool);
        // Empty entries share the shuffle with the real ones; with weights 3 and empty 1, the
        // chance that the empty entry comes first is 1 in 4.
        for (int w = 0; w < empty; w++) out.add(new Choice(null));
        shuffle(out, rng);
        return out;
    }

    /** Terrain-matching variants snap to the captured ground under the parent's
     *  connector. */
    private static KitTransform terrainMatch(KitTransform t, KitIndex.Variant v, KitConnector c,
            KitIndex.Variant parent, KitAssembly.Placed parentPlaced, KitConnector pc,
            @Nullable CaptureLevel heights) {
        if (heights == null) return t;
        // Snapping applies when either the new variant or the parent is terrain-matching.
        if (!v.projection().equals("terrain_matching") && !parent.projection().equals("terrain_matching"))
            return t;
        BlockPos connWorld = parentPlaced.transform().apply(pc.pos());
        int ground = heights.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, connWorld.m_123341_(), connWorld.m_123343_());
        // The new piece is lowered or raised so that its connector sits at the ground height; for
        // ground 70 and a connector at local y 2, the origin y becomes 68.
        return t.withOrigin(new BlockPos(t.origin().m_123341_(),
                ground - c.pos().m_123342_(), t.origin().m_123343_()));
    }

    /** The piece box must stay horizontally within the distance limit of the
     *  run's anchor (the root piece's origin). */
    private static boolean withinDistance(KitIndex.Kit kit, BlockPos anchor, BoundingBox box) {
        int d = kit.maxDistance();
        // Only x and z are bounded; height is free. With an anchor at x 0 and distance 50, the box
        // must lie within x -50 to 50.
        return box.m_162395_() >= anchor.m_123341_() - d && box.m_162399_() <= anchor.m_123341_() + d
                && box.m_162398_() >= anchor.m_123343_() - d && box.m_162401_() <= anchor.m_123343_() + d;
    }

    /**
     * Fisher–Yates shuffle driven by the seeded source, so a given seed always gives the same
     * order.
     */
    private static <T> void shuffle(List<T> list, RandomSource rng) {
        for (int i = list.size(); i > 1; i--) {
            int j = rng.m_188503_(i);
            T tmp = list.get(i - 1);
            list.set(i - 1, list.get(j));
            list.set(j, tmp);
        }
    }

    /**
     * Overlap/relatives tracking: block overlap is checked against an occupancy
     * map over the assembly's already-placed solid blocks. A coordinate
     * occupied by a relative is exempt; a coordinate that coincides with the
     * same resolved block ("contiguous") is exempt.
     */
    static final class Occupancy {
        private final MinecraftServer server;
        private final KitLibrary lib;
        private final KitIndex index;
        private final Map<Long, Integer> owner = new HashMap<>();
        private final Map<Long, BlockState> states = new HashMap<>();

        Occupancy(MinecraftServer server, KitLibrary lib, KitIndex index) {
            this.server = server;
            this.lib = lib;
            this.index = index;
        }

        /** Record a placed piece's occupied cells (first owner wins). */
        void add(KitAssembly.Placed p) {
            KitIndex.Kit kit = index.kit(p.ref().kit());
            if (kit == null || !kit.overlap().equals("blocks")) return;
            for (var e : lib.solids(server, p.ref()).entrySet()) {
                BlockPos w = p.transform().apply(BlockPos.m_122022_(e.getKey()));
                // Positions are keyed by their packed long form; where pieces already overlap, the
                // earlier recorded piece keeps the cell.
                owner.putIfAbsent(w.m_121878_(), p.id());
                states.putIfAbsent(w.m_121878_(),
                        e.getValue().m_60715_(p.transform().mirror()).m_60717_(p.transform().rotation()));
            }
        }

        /** Would the candidate placement overlap occupied cells? */
        boolean conflicts(KitIndex.Kit kit, KitAssembly out, PieceRef ref, KitIndex.Variant v,
                KitTransform t, int parentPiece, BlockPos connWorld) {
            // Kits whose overlap mode is not "blocks" are never recorded in the occupancy map, so
            // they fall back to box checks.
            if (!kit.overlap().equals("blocks")) {
                // Otherwise the piece boxes must not collide.
                return !KitGeometry.boxConflicts(index, out, v, t, parentPiece, connWorld).isEmpty();
            }
            return !blockConflicts(lib.solids(server, ref), t,
                    exempt(out, parentPiece), 1).isEmpty();
        }

        /** Relatives of the parent within two generations. */
        static Set<Integer> exempt(KitAssembly out, int parentPiece) {
            // The relatives depth is one less than the constant, covering the parent's relatives
            // up to two generations; a negative parent id exempts nothing.
            return parentPiece >= 0 ? out.relatives(parentPiece, RELATIVES - 1) : Set.of();
        }

        /** The conflicting world positions, up to {@code limit}. */
        List<BlockPos> blockConflicts(Map<Long, BlockState> solids, KitTransform t,
                Set<Integer> exempt, int limit) {
            List<BlockPos> out = new ArrayList<>();
            for (var e : solids.entrySet()) {
                BlockPos w = t.apply(BlockPos.m_122022_(e.getKey()));
                Integer own = owner.get(w.m_121878_());
                if (own == null || exempt.contains(own)) continue;
                BlockState mine = e.getValue().m_60715_(t.mirror()).m_60717_(t.rotation());
                // Identity comparison works because block states are shared instances; an equal
                // block in the same orientation is allowed to overlap.
                if (mine == states.get(w.m_121878_())) continue; // contiguous
                out.add(w);
                if (out.size() >= limit) break;
            }
            return out;
        }

        @Nullable
        Integer owner(long pos) {
            return owner.get(pos);
        }
    }
}
