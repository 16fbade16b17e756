/*
 * Holds loaded kits keyed by id, each kit owning pieces, each piece owning variants, and each
 * variant owning connectors. A PieceRef is resolved by kit id, then piece id, then variant index,
 * and any missing step yields null. save, saveKit, saveVariant and saveText write this tree into
 * NBT, and the matching load methods read it back, so tag names on both sides must stay in step.
 * The record constructors copy their maps and lists into unmodifiable ones.
 */
package de.peldedor.blueprints.kit;

import de.peldedor.blueprints.grammar.RuleSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The read-only model of the loaded kits plus its NBT serialization.
 */
public final class KitIndex {
    /**
     * Saved as its ordinal byte, so reordering or inserting constants changes the meaning of
     * existing saved data.
     */
    public enum Source {
        VANILLA, MOD, PELDEDOR, USER
    }

    /**
     * Also saved by ordinal, so the same ordering rule as Source applies.
     */
    public enum Kind {
        KIT, POOLS, CAPTURED
    }

    /**
     * Persisted by saveVariant and loadVariant; every component there is written except that an
     * empty name or connector list is omitted.
     */
    public record Variant(
            String id,
            Map<String, String> name,
            Vec3i size,
            List<KitConnector> connectors,
            int weight,
            boolean mirror,
            String ground,
            String projection,
            boolean entities,
            boolean loot,
            int blocks
    ) {
        public Variant {
            // Map.copyOf rejects null keys or values and does not keep insertion order, so the
            // ordered map from loadText loses its order here.
            name = Map.copyOf(name);
            connectors = List.copyOf(connectors);
        }

        @Nullable
        public KitConnector connector(String id) {
            // Linear scan that returns the first connector with the id, so a duplicate id hides
            // later ones; returns null when none match.
            for (KitConnector c : connectors) if (c.id().equals(id)) return c;
            return null;
        }

        /** "Terminal": at most one live connector, so nothing grows on from it. */
        public boolean terminal() {
            // Only connectors not flagged dead count: a variant with two connectors, one dead, has
            // live = 1 and is terminal, as is one with none live.
            int live = 0;
            for (KitConnector c : connectors) if (!c.dead()) live++;
            return live <= 1;
        }
    }

    public record Piece(String id, Map<String, String> name, List<Variant> variants, boolean start) {
        public Piece {
            name = Map.copyOf(name);
            variants = List.copyOf(variants);
        }

        /**
         * Sums raw weights without the minimum of one that KitGrower applies per variant, so
         * zero-weight variants add nothing here.
         */
        public int totalWeight() {
            int w = 0;
            for (Variant v : variants) w += v.weight();
            return w;
        }
    }

    public record Kit(
            String id,
            Map<String, String> name,
            Source source,
            String namespace,
            Kind kind,
            @Nullable String structure,
            String overlap,
            int growDepth,
            int maxDistance,
            String terrain,
            List<Piece> pieces,
            boolean expansionHack,
            boolean pending
    ) {
        public Kit {
            name = Map.copyOf(name);
            pieces = List.copyOf(pieces);
        }

        /**
         * Same as the canonical constructor with pending set to false.
         */
        public Kit(String id, Map<String, String> name, Source source, String namespace, Kind kind,
                @Nullable String structure, String overlap, int growDepth, int maxDistance,
                String terrain, List<Piece> pieces, boolean expansionHack) {
            this(id, name, source, namespace, kind, structure, overlap, growDepth, maxDistance,
                    terrain, pieces, expansionHack, false);
        }

        /**
         * Same as the canonical constructor with expansionHack and pending both false.
         */
        public Kit(String id, Map<String, String> name, Source source, String namespace, Kind kind,
                @Nullable String structure, String overlap, int growDepth, int maxDistance,
                String terrain, List<Piece> pieces) {
            this(id, name, source, namespace, kind, structure, overlap, growDepth, maxDistance,
                    terrain, pieces, false, false);
        }

        @Nullable
        public Piece piece(String id) {
            // First piece with the id wins; null when none match.
            for (Piece p : pieces) if (p.id().equals(id)) return p;
            return null;
        }

        /**
         * Counts variants across all pieces, not pieces.
         */
        public int variantCount() {
            int n = 0;
            for (Piece p : pieces) n += p.variants().size();
            return n;
        }
    }

    /**
     * Shared index with no kits.
     */
    public static final KitIndex EMPTY = new KitIndex(List.of());

    /**
     * A LinkedHashMap keeps kits() and save in insertion order; a repeated id replaces the value
     * but keeps the first position.
     */
    private final Map<String, Kit> kits = new LinkedHashMap<>();

    public KitIndex(Collection<Kit> kits) {
        // For duplicate ids the last kit in the collection wins.
        for (Kit k : kits) this.kits.put(k.id(), k);
    }

    /**
     * Returns the live view of the map values, not a copy.
     */
    public Collection<Kit> kits() {
        return kits.values();
    }

    @Nullable
    public Kit kit(String id) {
        return kits.get(id);
    }

    @Nullable
    public Piece piece(PieceRef ref) {
        Kit k = kits.get(ref.kit());
        return k == null ? null : k.piece(ref.piece());
    }

    @Nullable
    public Variant variant(PieceRef ref) {
        Piece p = piece(ref);
        // A negative or too-large variant index yields null rather than throwing.
        if (p == null || ref.variant() < 0 || ref.variant() >= p.variants().size()) return null;
        return p.variants().get(ref.variant());
    }

    /** Localized text, falling back to en_us, then to the given fallback. */
    public static String text(Map<String, String> byLang, String lang, String fallback) {
        // Tries the requested language via RuleSet.Text.lookup first, then en_us, then the
        // caller's fallback.
        String s = RuleSet.Text.lookup(byLang, lang);
        if (s == null) s = byLang.get("en_us");
        return s != null ? s : fallback;
    }

    // --- NBT serialization ----------------------------------------------------

    public CompoundTag save() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (Kit k : kits.values()) list.add(saveKit(k));
        root.m_128365_("Kits", list);
        return root;
    }

    public static KitIndex load(CompoundTag root) {
        List<Kit> out = new ArrayList<>();
        // Type 10 is the NBT compound type; a missing or differently typed Kits entry reads as an
        // empty list, giving an empty index.
        ListTag list = root.m_128437_("Kits", 10);
        for (Tag t : list) out.add(loadKit((CompoundTag) t));
        return new KitIndex(out);
    }

    public static CompoundTag saveKit(Kit k) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", k.id());
        t.m_128365_("Name", saveText(k.name()));
        // Source and Kind are stored as one byte each, holding the ordinal.
        t.m_128344_("Source", (byte) k.source().ordinal());
        t.m_128359_("Ns", k.namespace());
        t.m_128344_("Kind", (byte) k.kind().ordinal());
        // Structure is omitted when null; loadKit checks whether the key is present to restore the
        // null.
        if (k.structure() != null) t.m_128359_("Structure", k.structure());
        t.m_128359_("Overlap", k.overlap());
        t.m_128405_("Depth", k.growDepth());
        t.m_128405_("MaxDist", k.maxDistance());
        t.m_128359_("Terrain", k.terrain());
        t.m_128379_("Expand", k.expansionHack());
        // Pending is written only when true, and a missing key reads back as false.
        if (k.pending()) t.m_128379_("Pending", true);
        ListTag pieces = new ListTag();
        for (Piece p : k.pieces()) {
            CompoundTag pt = new CompoundTag();
            pt.m_128359_("Id", p.id());
            pt.m_128365_("Name", saveText(p.name()));
            pt.m_128379_("Start", p.start());
            ListTag vars = new ListTag();
            for (Variant v : p.variants()) vars.add(saveVariant(v));
            pt.m_128365_("Variants", vars);
            pieces.add(pt);
        }
        t.m_128365_("Pieces", pieces);
        return t;
    }

    public static Kit loadKit(CompoundTag t) {
        List<Piece> pieces = new ArrayList<>();
        ListTag pl = t.m_128437_("Pieces", 10);
        for (Tag pt : pl) {
            CompoundTag ptc = (CompoundTag) pt;
            List<Variant> vars = new ArrayList<>();
            ListTag vl = ptc.m_128437_("Variants", 10);
            for (Tag vt : vl) vars.add(loadVariant((CompoundTag) vt));
            pieces.add(new Piece(ptc.m_128461_("Id"), loadText(ptc.m_128469_("Name")),
                    vars, ptc.m_128471_("Start")));
        }
        Source[] sources = Source.values();
        Kind[] kinds = Kind.values();
        // Math.floorMod maps any stored byte into range, including negatives: with four sources,
        // byte 5 gives index 1 and byte -1 gives index 3.
        return new Kit(
                t.m_128461_("Id"),
                loadText(t.m_128469_("Name")),
                sources[Math.floorMod(t.m_128445_("Source"), sources.length)],
                t.m_128461_("Ns"),
                kinds[Math.floorMod(t.m_128445_("Kind"), kinds.length)],
                t.m_128441_("Structure") ? t.m_128461_("Structure") : null,
                t.m_128461_("Overlap"),
                t.m_128451_("Depth"),
                t.m_128451_("MaxDist"),
                t.m_128461_("Terrain"),
                pieces,
                t.m_128471_("Expand"),
                t.m_128471_("Pending"));
    }

    static CompoundTag saveVariant(Variant v) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", v.id());
        // An empty name is skipped; on load the missing compound reads as empty and loadText
        // returns an empty map.
        if (!v.name().isEmpty()) t.m_128365_("Name", saveText(v.name()));
        t.m_128385_("Size", new int[]{v.size().m_123341_(), v.size().m_123342_(), v.size().m_123343_()});
        // Conn is written only when there are connectors, and loadVariant reads a missing list as
        // empty.
        if (!v.connectors().isEmpty()) {
            ListTag cl = new ListTag();
            for (KitConnector c : v.connectors()) cl.add(c.save());
            t.m_128365_("Conn", cl);
        }
        // Weight is stored as-is, including zero or negative values.
        t.m_128405_("W", v.weight());
        t.m_128379_("Mirror", v.mirror());
        t.m_128359_("Ground", v.ground());
        t.m_128359_("Proj", v.projection());
        t.m_128379_("Entities", v.entities());
        t.m_128379_("Loot", v.loot());
        t.m_128405_("Blocks", v.blocks());
        return t;
    }

    static Variant loadVariant(CompoundTag t) {
        int[] s = t.m_128465_("Size");
        List<KitConnector> conns = new ArrayList<>();
        ListTag cl = t.m_128437_("Conn", 10);
        for (Tag ct : cl) conns.add(KitConnector.load((CompoundTag) ct));
        // A Size array that is missing or not exactly three ints long falls back to the zero
        // vector.
        return new Variant(
                t.m_128461_("Id"),
                loadText(t.m_128469_("Name")),
                s.length == 3 ? new Vec3i(s[0], s[1], s[2]) : Vec3i.f_123288_,
                conns,
                t.m_128451_("W"),
                t.m_128471_("Mirror"),
                t.m_128461_("Ground"),
                t.m_128461_("Proj"),
                t.m_128471_("Entities"),
                t.m_128471_("Loot"),
                t.m_128451_("Blocks"));
    }

    static CompoundTag saveText(Map<String, String> m) {
        CompoundTag t = new CompoundTag();
        // Each language code becomes a string tag key holding its text.
        m.forEach(t::m_128359_);
        return t;
    }

    static Map<String, String> loadText(CompoundTag t) {
        Map<String, String> m = new LinkedHashMap<>();
        // Reads every key back as a string, so non-string entries in the compound would not
        // round-trip.
        for (String k : t.m_128431_()) m.put(k, t.m_128461_(k));
        return m;
    }
}
