package de.peldedor.blueprints.kit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Model of a kit plan: a tree of placed pieces rooted at one piece.
 *
 * <p>A piece is attached to a specific connector of its parent and records
 * its own mating connector.</p>
 */
public final class KitAssembly {

    public static final int MAX_PIECES = 1024;

    /** One placed piece. {@code parent} is another piece's id (−1 = root). */
    public record Placed(int id, PieceRef ref, KitTransform transform,
                         int parent, String parentConnector, String connector) {

        public Placed withRef(PieceRef newRef, KitTransform newTransform, String newConnector) {
            return new Placed(id, newRef, newTransform, parent, parentConnector, newConnector);
        }

        public Placed withTransform(KitTransform newTransform) {
            return new Placed(id, ref, newTransform, parent, parentConnector, connector);
        }

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Id", id);
            t.m_128365_("Ref", ref.save());
            t.m_128365_("T", transform.save());
            t.m_128405_("Parent", parent);
            t.m_128359_("ParentConn", parentConnector);
            t.m_128359_("Conn", connector);
            return t;
        }

        public static Placed load(CompoundTag t) {
            return new Placed(t.m_128451_("Id"), PieceRef.load(t.m_128469_("Ref")),
                    KitTransform.load(t.m_128469_("T")),
                    t.m_128441_("Parent") ? t.m_128451_("Parent") : -1,
                    t.m_128461_("ParentConn"), t.m_128461_("Conn"));
        }
    }

    private final List<Placed> pieces = new ArrayList<>();
    private KitOptions options = KitOptions.DEFAULT;
    private String name = "";
    private int nextId = 0;

    public List<Placed> pieces() { return List.copyOf(pieces); }
    public int size() { return pieces.size(); }
    public boolean isEmpty() { return pieces.isEmpty(); }

    public KitOptions options() { return options; }
    public void setOptions(KitOptions options) { this.options = options; }

    /** Display name, at most 64 characters (documents without one load as ""). */
    public String name() { return name; }

    public void setName(String name) {
        this.name = name == null ? ""
                : name.length() > 64 ? name.substring(0, 64) : name;
    }

    @Nullable public Placed get(int id) {
        for (Placed p : pieces) if (p.id() == id) return p;
        return null;
    }

    @Nullable public Placed root() {
        for (Placed p : pieces) if (p.parent() < 0) return p;
        return null;
    }

    /** Parent, grandparent, … ordered nearest first, at most {@code n}. */
    public Set<Integer> ancestors(int id, int n) {
        Set<Integer> out = new LinkedHashSet<>();
        Placed cur = get(id);
        // The parent must be non-negative before it is followed, so the root ends the walk; n of
        // zero or less returns an empty set.
        while (cur != null && out.size() < n && cur.parent() >= 0) {
            // A parent already seen means the chain loops, so the walk stops there instead of
            // running forever.
            if (!out.add(cur.parent())) break;
            cur = get(cur.parent());
        }
        return out;
    }

    /**
     * Ids reachable from the piece within {@code n} hops, each hop going to a
     * parent or a child; includes the piece itself. Empty if it is unknown.
     */
    public Set<Integer> relatives(int id, int n) {
        Set<Integer> seen = new HashSet<>();
        if (get(id) == null) return seen;
        seen.add(id);
        List<Integer> frontier = new ArrayList<>(List.of(id));
        // Each pass is one hop outward; it ends early once no new id was found.
        for (int d = 0; d < n && !frontier.isEmpty(); d++) {
            List<Integer> next = new ArrayList<>();
            for (int cur : frontier) {
                Placed p = get(cur);
                // Adding to seen before queueing keeps a piece reached from two sides from being
                // expanded twice.
                if (p != null && p.parent() >= 0 && seen.add(p.parent())) {
                    next.add(p.parent());
                }
                // Children are found by a full scan, so one hop costs the number of pieces for
                // every frontier id.
                for (Placed c : pieces) {
                    if (c.parent() == cur && seen.add(c.id())) next.add(c.id());
                }
            }
            frontier = next;
        }
        return seen;
    }

    public List<Placed> children(int id) {
        List<Placed> out = new ArrayList<>();
        for (Placed p : pieces) if (p.parent() == id) out.add(p);
        return out;
    }

    /** Start a new plan from a single root piece (discards any old one). */
    public Placed start(PieceRef ref, KitTransform transform) {
        pieces.clear();
        nextId = 0;
        Placed root = new Placed(nextId++, ref, transform, -1, "", "");
        pieces.add(root);
        return root;
    }

    /** Attach a new piece to {@code parent}'s connector. Null when full or the parent is unknown. */
    @Nullable
    public Placed add(PieceRef ref, KitTransform transform, int parent,
                      String parentConnector, String connector) {
        // A parent below zero asks for a new root and skips the lookup; a plan can then hold more
        // than one root, and root() returns the first in list order.
        if (pieces.size() >= MAX_PIECES || (parent >= 0 && get(parent) == null)) {
            return null;
        }
        // Ids come from a counter that only goes up, so an id freed by remove() is never handed
        // out again until start() or clear().
        Placed piece = new Placed(nextId++, ref, transform, parent,
                parentConnector == null ? "" : parentConnector,
                connector == null ? "" : connector);
        pieces.add(piece);
        return piece;
    }

    /** Removes a piece and its whole subtree. Returns removed ids. */
    public Set<Integer> remove(int id) {
        Set<Integer> gone = new HashSet<>();
        if (get(id) == null) return gone;
        gone.add(id);
        boolean changed = true;
        // Repeats until a pass adds nothing, since a child may be listed before its parent and
        // only join on a later pass.
        while (changed) {
            changed = false;
            for (Placed p : pieces) {
                if (!gone.contains(p.id()) && gone.contains(p.parent())) {
                    gone.add(p.id());
                    changed = true;
                }
            }
        }
        pieces.removeIf(p -> gone.contains(p.id()));
        return gone;
    }

    /**
     * Matches by id only; the stored record is swapped whole, parent links included, and false
     * means no piece has that id.
     */
    public boolean replace(Placed updated) {
        for (int i = 0; i < pieces.size(); i++) {
            if (pieces.get(i).id() == updated.id()) {
                pieces.set(i, updated);
                return true;
            }
        }
        return false;
    }

    public void clear() {
        pieces.clear();
        nextId = 0;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // Format is written but load() does not read it.
        t.m_128405_("Format", 1);
        t.m_128359_("Name", name);
        t.m_128405_("NextId", nextId);
        t.m_128365_("Options", options.save());
        ListTag list = new ListTag();
        for (Placed p : pieces) list.add(p.save());
        t.m_128365_("Pieces", list);
        return t;
    }

    /**
     * Loads a plan: the piece count is capped, negative and duplicate ids are
     * dropped, and {@code nextId} is pushed past every id kept so a later
     * piece can never collide with one of them.
     */
    public static KitAssembly load(CompoundTag t) {
        KitAssembly a = new KitAssembly();
        a.name = t.m_128461_("Name");
        a.options = KitOptions.load(t.m_128469_("Options"));
        Set<Integer> ids = new HashSet<>();
        int maxId = -1;
        for (Tag tag : t.m_128437_("Pieces", 10)) {
            // Pieces past MAX_PIECES are dropped even if valid; the cap counts only kept pieces.
            if (a.pieces.size() >= MAX_PIECES) break;
            Placed piece = Placed.load((CompoundTag) tag);
            // A negative id, or a repeat of an id already kept, is skipped; the first occurrence
            // wins.
            if (piece.id() < 0 || !ids.add(piece.id())) continue;
            a.pieces.add(piece);
            maxId = Math.max(maxId, piece.id());
        }
        // Keep only pieces whose parent was kept before them.
        List<Placed> rooted = new ArrayList<>();
        Set<Integer> placed = new HashSet<>();
        for (Placed p : a.pieces) {
            // Keeps the saved order and drops any piece listed before its parent; dropping one
            // also drops its whole subtree, because its children then find no placed parent.
            if (p.parent() >= 0 && !placed.contains(p.parent())) continue;
            rooted.add(p);
            placed.add(p.id());
        }
        a.pieces.clear();
        a.pieces.addAll(rooted);
        // maxId counts pieces later dropped for a missing parent too, which only pushes nextId
        // higher, never lower. Example: NextId 3 saved with ids 0 and 7 kept gives 8.
        a.nextId = Math.max(t.m_128451_("NextId"), maxId + 1);
        return a;
    }

    /** Deep copy. */
    public KitAssembly copy() {
        // Round-trips through NBT, so the copy gets the same fixes load() makes.
        return KitAssembly.load(save());
    }
}
