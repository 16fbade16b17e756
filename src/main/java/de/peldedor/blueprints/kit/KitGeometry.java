package de.peldedor.blueprints.kit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Pure attachment geometry — no world, no level. Coordinates are local-space blocks
 * relative to the kit's origin; the local/world relation is {@link KitTransform}.
 */
public final class KitGeometry {

	private KitGeometry() {}

	/** A free socket of a placed piece: position, facing and name are already in world space. */
	public record Open(int piece, KitConnector connector, BlockPos pos, Direction front, Direction top) {
		/** The block a piece attached here must occupy. */
		public BlockPos target() {
			// gap = air blocks between the sockets
			return pos.m_5484_(front, 1 + connector.gap());
		}
	}

	/** One concrete way to grow the assembly at an open socket. */
	public record Candidate(PieceRef ref, String connector, KitTransform transform) {}

	/**
	 * Every world transform in which {@code child} sits on {@code parent}'s socket: one per
	 * rotation that turns the child's front against the parent's, and for vertical aligned
	 * sockets only those that keep the parent's top. The parent's {@code spread} adds the
	 * options for every offset within it.
	 */
	public static List<KitTransform> attach(KitTransform parentT, KitConnector parent, KitConnector child,
			Mirror childMirror) {
		Direction pf = parentT.apply(parent.front());
		Direction want = pf.m_122424_();
		Direction ptop = parentT.apply(parent.top());
		List<KitTransform> out = new ArrayList<>(4);
		BlockPos sp = parent.spread();
		// Offsets run from 0 up to spread inclusive on every axis, so spread (1,0,2) yields 2*1*3
		// = 6 targets, each tried with all four rotations.
		for (int sx = 0; sx <= sp.m_123341_(); sx++) for (int sy = 0; sy <= sp.m_123342_(); sy++)
			for (int sz = 0; sz <= sp.m_123343_(); sz++) {
				// The target is the block past the socket face plus the gap. A gap of 2 on an
				// eastward socket at x=5 gives x=8.
				BlockPos target = parentT.apply(parent.pos().m_7918_(sx, sy, sz)).m_5484_(pf, 1 + parent.gap());
				attachAt(target, pf, want, ptop, parent, child, childMirror, out);
			}
		return out;
	}

	private static void attachAt(BlockPos target, Direction pf, Direction want, Direction ptop,
			KitConnector parent, KitConnector child, Mirror childMirror, List<KitTransform> out) {
		for (Rotation rot : Rotation.values()) {
			Direction cf = rot.m_55954_(childMirror.m_54848_(child.front()));
			// Only the rotation that turns the child's front to face opposite the parent's front
			// survives; for a vertical front every rotation passes this test, which the top check
			// then narrows.
			if (cf != want) continue;
			// On an aligned vertical socket the child's top must also match the parent's. A
			// rollable joint keeps all four rotations.
			if (parent.vertical() && parent.joint() == KitConnector.Joint.ALIGNED
					&& rot.m_55954_(childMirror.m_54848_(child.top())) != ptop) continue;
			BlockPos rel = KitTransform.relative(child.pos().m_123341_(), child.pos().m_123342_(),
					child.pos().m_123343_(), childMirror, rot);
			// The origin is chosen so that the child's connector lands exactly on the target
			// block.
			out.add(new KitTransform(target.m_121996_(rel), rot, childMirror));
		}
	}

	/** A placed piece's connector in world space. */
	public static Open world(int piece, KitTransform t, KitConnector c) {
		return new Open(piece, c, t.apply(c.pos()), t.apply(c.front()), t.apply(c.top()));
	}

	// ===== Planning ===========================================================

	/** A placed piece's bounding box in world space, or null when the variant is unknown. */
	@Nullable
	public static BoundingBox box(KitIndex index, KitAssembly.Placed p) {
		KitIndex.Variant variant = index.variant(p.ref());
		return variant == null ? null : p.transform().box(variant.size());
	}

	/** Every socket of the assembly with no piece slotted (dead sockets left out). */
	public static List<Open> open(KitIndex index, KitAssembly assembly) {
		Map<Integer, Set<String>> used = new HashMap<>();
		for (KitAssembly.Placed p : assembly.pieces()) {
			// Root pieces have no parent link; each link marks a socket as used on both the parent
			// and the child.
			if (p.parent() >= 0) {
				used.computeIfAbsent(p.parent(), x -> new HashSet<>()).add(p.parentConnector());
				used.computeIfAbsent(p.id(), x -> new HashSet<>()).add(p.connector());
			}
		}
		// All sockets first, then one pairing pass: a socket whose target holds another
		// piece's socket facing back is taken, whichever piece was placed first. Dead
		// sockets count for this pairing too.
		List<Open> all = new ArrayList<>();
		for (KitAssembly.Placed placed : assembly.pieces()) {
			KitIndex.Variant variant = index.variant(placed.ref());
			if (variant == null) continue;
			for (KitConnector c : variant.connectors()) all.add(world(placed.id(), placed.transform(), c));
		}
		Map<BlockPos, List<Open>> byPos = new HashMap<>();
		for (Open o : all) byPos.computeIfAbsent(o.pos(), x -> new ArrayList<>()).add(o);
		List<Open> out = new ArrayList<>();
		for (Open o : all) {
			// Dead sockets are never offered, but they stay in byPos so they can still pair with
			// sockets facing back.
			if (o.connector().dead()) continue;
			if (used.getOrDefault(o.piece(), Set.of()).contains(o.connector().id())) continue;
			boolean paired = false;
			for (Open other : byPos.getOrDefault(o.target(), List.of()))
				if (other.piece() != o.piece() && other.front() == o.front().m_122424_()) { paired = true; break; }
			if (!paired) out.add(o);
		}
		return out;
	}

	/** Attachable pieces of a kit for one connector — a pool name is looked up in the kit, then in every kit. */
	public static List<KitIndex.Piece> piecesFor(KitIndex index, KitIndex.Kit kit, KitConnector c) {
		// Only pool kits narrow by pool name; other kits, and sockets without a pool, offer every
		// piece of the kit.
		if (kit.kind() != KitIndex.Kind.POOLS || c.pool() == null) return kit.pieces();
		KitIndex.Piece found = kit.piece(c.pool());
		if (found != null) return List.of(found);
		for (KitIndex.Kit k : index.kits()) {
			KitIndex.Piece p = k.piece(c.pool());
			if (p != null) return List.of(p);
		}
		// An unknown pool gives no pieces rather than the whole kit.
		return List.of();
	}

	/** The kit id a piece belongs to — the preferred kit if it holds it, else the first kit that does. */
	public static String kitOf(KitIndex index, KitIndex.Kit preferred, KitIndex.Piece piece) {
		// Pieces are compared by identity, so a kit holding an equal but different piece under the
		// same id does not count.
		if (preferred.piece(piece.id()) == piece) return preferred.id();
		for (KitIndex.Kit k : index.kits()) if (k.piece(piece.id()) == piece) return k.id();
		// When no kit holds the piece, the preferred kit's id is still returned.
		return preferred.id();
	}

	/** Every way to grow the assembly at a socket. */
	public static List<Candidate> candidates(KitIndex index, KitAssembly assembly,
			int pieceId, String connectorId, boolean withMirror) {
		KitAssembly.Placed parent = assembly.get(pieceId);
		if (parent == null) return List.of();
		KitIndex.Kit kit = index.kit(parent.ref().kit());
		KitIndex.Variant pv = index.variant(parent.ref());
		KitConnector pc = pv == null ? null : pv.connector(connectorId);
		if (kit == null || pc == null || pc.dead()) return List.of();
		List<Candidate> out = new ArrayList<>();
		for (KitIndex.Piece piece : piecesFor(index, kit, pc)) {
			String kitId = kitOf(index, kit, piece);
			for (int vi = 0; vi < piece.variants().size(); vi++) {
				KitIndex.Variant variant = piece.variants().get(vi);
				PieceRef ref = new PieceRef(kitId, piece.id(), vi);
				for (KitConnector cc : variant.connectors()) {
					if (!KitConnector.names(pc, cc)) continue;
					for (KitTransform t : attach(parent.transform(), pc, cc, Mirror.NONE))
						out.add(new Candidate(ref, cc.id(), t));
					// Mirrored options are added only when asked for and when the variant allows
					// mirroring.
					if (withMirror && variant.mirror())
						for (KitTransform t : attach(parent.transform(), pc, cc, Mirror.LEFT_RIGHT))
							out.add(new Candidate(ref, cc.id(), t));
				}
			}
		}
		return out;
	}

	/**
	 * A placed piece's bounding box for overlap checks. In expansion-hack kits a child piece
	 * no taller than 16 blocks, with pool sockets facing into its own box, grows upward to
	 * clear the tallest piece those pools can hold.
	 */
	@Nullable
	public static BoundingBox collisionBox(KitIndex index, KitAssembly.Placed p) {
		KitIndex.Variant variant = index.variant(p.ref());
		KitIndex.Kit kit = index.kit(p.ref().kit());
		return variant == null ? null : collisionBox(index, kit, variant, p.transform(), p.parent() >= 0);
	}

	/** As {@link #collisionBox(KitIndex, KitAssembly.Placed)}, for pieces not yet placed. */
	public static BoundingBox collisionBox(KitIndex index, @Nullable KitIndex.Kit kit,
			KitIndex.Variant variant, KitTransform transform, boolean child) {
		BoundingBox box = transform.box(variant.size());
		// Only children in expansion-hack kits that are at most 16 blocks tall grow; roots and
		// taller pieces keep their plain box.
		if (kit == null || !kit.expansionHack() || !child || box.m_71057_() > 16) return box;
		int expansion = 0;
		for (KitConnector c : variant.connectors()) {
			if (c.pool() == null) continue;
			// only sockets whose front block lies inside the own box
			BlockPos slot = transform.apply(c.pos());
			// Only pool sockets whose neighbour block in front lies inside this piece's own box
			// add height.
			if (!box.m_71051_(slot.m_121945_(transform.apply(c.front())))) continue;
			for (KitIndex.Piece pool : piecesFor(index, kit, c)) for (KitIndex.Variant pv : pool.variants())
				expansion = Math.max(expansion, pv.size().m_123342_());
		}
		if (expansion == 0) return box;
		// The box is raised to a height of the tallest pool piece plus one, but never made lower.
		// For example, a 5-tall box at y=64 with a 9-tall pool piece gets its top at 64+10=74.
		int top = box.m_162396_() + Math.max(expansion + 1, box.m_71057_());
		return new BoundingBox(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(),
				Math.max(box.m_162400_(), top), box.m_162401_());
	}

	/**
	 * The placed pieces whose collision boxes overlap a candidate's. When the target lies
	 * inside the parent's box, the parent counts only if the candidate's box is not wholly
	 * within it.
	 */
	public static List<Integer> boxConflicts(KitIndex index, KitAssembly assembly,
			KitIndex.Variant variant, KitTransform transform, int parentId, @Nullable BlockPos target) {
		// A negative parentId means a root placement: plain box, and no special parent rule.
		KitAssembly.Placed parent = parentId >= 0 ? assembly.get(parentId) : null;
		KitIndex.Kit kit = parent == null ? null : index.kit(parent.ref().kit());
		BoundingBox box = collisionBox(index, kit, variant, transform, parent != null);
		BoundingBox pbox = parent == null ? null : collisionBox(index, parent);
		// A target inside the parent's box means the child sits within the parent, so overlapping
		// the parent is expected there.
		boolean inner = pbox != null && target != null && pbox.m_71051_(target);
		List<Integer> out = new ArrayList<>();
		// In that case the parent conflicts only when the child's box sticks out of it.
		if (inner && !contains(pbox, box)) out.add(parentId);
		for (KitAssembly.Placed p : assembly.pieces()) {
			// the parent was already judged above
			if (p.id() == parentId && inner) continue;
			BoundingBox placedBox = collisionBox(index, p);
			if (placedBox != null && intersectsStrict(placedBox, box)) out.add(p.id());
		}
		return out;
	}

	static boolean contains(BoundingBox outer, BoundingBox inner) {
		// inner lies wholly within outer
		return inner.m_162395_() >= outer.m_162395_() && inner.m_162399_() <= outer.m_162399_()
				&& inner.m_162396_() >= outer.m_162396_() && inner.m_162400_() <= outer.m_162400_()
				&& inner.m_162398_() >= outer.m_162398_() && inner.m_162401_() <= outer.m_162401_();
	}

	/** Whether the two boxes overlap. */
	public static boolean intersectsStrict(BoundingBox first, BoundingBox second) {
		return first.m_71049_(second);
	}

}
