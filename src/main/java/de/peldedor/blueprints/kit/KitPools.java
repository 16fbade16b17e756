/*
 * Turns every registered jigsaw structure into a kit by encoding it to JSON, reading its start
 * pool and limits, and collecting the pools reachable from that start. Pools that no structure
 * reaches become extra kits, grouped by namespace and first path segment. pool() resolves each
 * pool once into a cached piece with variants, build sources, a fallback and outgoing references.
 * element() reads one element's connectors, size and template facts into those lists, and
 * reachable() does a bounded breadth-first walk over the cached references. build() is the entry
 * point and fills the cache that pools() exposes.
 */
package de.peldedor.blueprints.kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/**
 * The pool -&gt; element -&gt; connector walk.
 * Pools are data, not code: every registered structure is found through its
 * own {@code start_pool} record (vanilla and modded alike), a reachability
 * closure pulls in the pools it references, and everything else becomes
 * {@code pools:} kits so that no pool or element is unreachable from a kit.
 * Nothing here is hard-coded to vanilla structure ids. An element that cannot
 * be read is skipped with a warning.
 */
final class KitPools {
    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
    /**
     * Used only by build() to reach the structure registry.
     */
    private final MinecraftServer server;
    private final KitLibrary lib;
    /**
     * Used by element() for jigsaw blocks, element sizes and template lookup.
     */
    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager;
    private final net.minecraft.core.Registry<StructureTemplatePool> pools;
    /**
     * Registry-aware JSON ops, used to encode structures and elements and to parse processor
     * lists.
     */
    private final net.minecraft.resources.RegistryOps<com.google.gson.JsonElement> ops;
    /** Pool id -&gt; resolved pieces; {@code null} caches a pool that does not exist. */
    private final java.util.Map<String, PoolData> cache = new java.util.HashMap<>();

    /**
     * Resolves the template manager, the pool registry and the JSON ops once from the server's
     * registry access, so every later call reads the same registries.
     */
    KitPools(MinecraftServer server, KitLibrary lib) {
        this.server = server;
        this.lib = lib;
        this.manager = server.m_236738_();
        this.pools = server.m_206579_().m_175515_(net.minecraft.core.registries.Registries.f_256948_);
        this.ops = net.minecraft.resources.RegistryOps.m_255058_(com.mojang.serialization.JsonOps.INSTANCE,
                server.m_206579_());
    }

    /** A resolved pool: its navigable form plus the sources that build its pieces. */
    record PoolData(KitIndex.Piece piece, List<KitSource> sources, String fallback,
                    int emptyWeight, Set<String> refs) {}

    /** The resolved pools, keyed by pool id. */
    java.util.Map<String, PoolData> pools() {
        // Returns the live cache, not a copy; a key can map to null for a pool that does not
        // exist, and the map holds only the pools resolved so far.
        return cache;
    }

    /** Build every structure and pool kit, with its pieces' sources in parallel. */
    List<KitJson.Built> build() {
        // Structure kits are added first, then the leftover pool kits.
        List<KitJson.Built> out = new ArrayList<>();
        // Every pool reachable from any structure, so the leftover pass can leave them out.
        Set<String> reached = new java.util.LinkedHashSet<>();
        Registry<Structure> structures = server.m_206579_().m_175515_(Registries.f_256944_);
        java.util.List<java.util.Map.Entry<net.minecraft.resources.ResourceKey<Structure>, Structure>> sorted =
                new ArrayList<>(structures.m_6579_());
        // Sorting by id makes kit order and the reached set independent of registry iteration
        // order.
        sorted.sort(java.util.Comparator.comparing(e -> e.getKey().m_135782_().toString()));
        for (java.util.Map.Entry<net.minecraft.resources.ResourceKey<Structure>, Structure> e : sorted) {
            // Only jigsaw structures have a start pool; all other structures are skipped.
            if (!(e.getValue() instanceof JigsawStructure js)) continue;
            String sid = e.getKey().m_135782_().toString();
            if (KitConfig.denied(sid)) continue;
            // Fields are read from the codec's JSON form rather than from the object; a failed
            // encode yields an empty object, so start_pool is missing and the structure is
            // skipped.
            com.google.gson.JsonObject json = net.minecraft.world.level.levelgen.structure.Structure.f_226553_
                    .encodeStart(ops, js).result().filter(com.google.gson.JsonElement::isJsonObject)
                    .map(com.google.gson.JsonElement::getAsJsonObject).orElse(new com.google.gson.JsonObject());
            // start_pool is used only when it is a plain JSON value; anything else counts as
            // absent.
            String start = json.has("start_pool") && json.get("start_pool").isJsonPrimitive()
                    ? json.get("start_pool").getAsString() : null;
            if (start == null) continue;
            // The defaults are 7 for depth and 80 for distance when the encoded structure lacks
            // these fields.
            int depth = json.has("size") ? json.get("size").getAsInt() : 7;
            int maxDist = json.has("max_distance_from_center") ? json.get("max_distance_from_center").getAsInt() : 80;
            boolean expand = json.has("use_expansion_hack") && json.get("use_expansion_hack").getAsBoolean();
            List<String> order = reachable(start);
            reached.addAll(order);
            // kit() returns null when no reachable pool has a variant, so such a structure yields
            // no kit.
            KitJson.Built kit = kit(sid, start, order, depth, maxDist, js.m_226620_().m_7912_(), expand);
            if (kit != null) out.add(kit);
        }
        // leftover pools, grouped by "pools:<namespace>:<group>"
        java.util.Map<String, List<String>> groups = new java.util.LinkedHashMap<>();
        // The key set is copied and sorted so that groups and their members come out in a stable
        // order.
        java.util.List<ResourceLocation> keys = new java.util.ArrayList<>(pools.m_6566_());
        keys.sort(java.util.Comparator.comparing(ResourceLocation::toString));
        for (ResourceLocation key : keys) {
            String id = key.toString();
            // minecraft:empty is excluded here just as reachable() ignores it as a reference.
            if (reached.contains(id) || id.equals("minecraft:empty")) continue;
            String path = key.m_135815_();
            // For example, minecraft:village/plains/houses falls into pools:minecraft:village, and
            // foo:bar, having no slash, falls into pools:foo:bar.
            String group = "pools:" + key.m_135827_() + ":" + (path.contains("/") ? path.substring(0, path.indexOf('/')) : path);
            groups.computeIfAbsent(group, g -> new ArrayList<>()).add(id);
        }
        for (java.util.Map.Entry<String, List<String>> g : groups.entrySet()) {
            List<String> order = new ArrayList<>();
            // Each member's closure is merged without duplicates, but only within the group, so a
            // pool already reached by a structure can appear again in this kit.
            for (String p : g.getValue()) for (String r : reachable(p)) if (!order.contains(r)) order.add(r);
            // Group kits have no start piece and use depth 7, distance 80, projection "none" and
            // no expansion hack.
            KitJson.Built kit = kit(g.getKey(), null, order, 7, 80, "none", false);
            if (kit != null) out.add(kit);
        }
        return out;
    }

    /**
     * Builds one kit from pools in the given order; the pieces and sources lists grow together, so
     * index i of one matches index i of the other.
     */
    @Nullable
    private KitJson.Built kit(String id, @Nullable String start, List<String> order, int maxDepth,
                              int maxDistance, String projection, boolean expansionHack) {
        List<KitIndex.Piece> pieces = new ArrayList<>();
        List<List<KitSource>> sources = new ArrayList<>();
        for (String pid : order) {
            PoolData pd = pool(pid);
            // Missing, variant-less and denied pools are left out of the kit.
            if (pd == null || pd.piece().variants().isEmpty() || KitConfig.denied(pid)) continue;
            KitIndex.Piece p = pd.piece();
            // Only the copy placed in this kit gets the start flag; the cached piece keeps false,
            // and group kits pass a null start, so none of their pieces is marked.
            if (pid.equals(start)) p = new KitIndex.Piece(p.id(), p.name(), p.variants(), true);
            pieces.add(p);
            sources.add(pd.sources());
        }
        if (pieces.isEmpty()) return null;
        // For pools:foo:bar the namespace is the text from index 6 to the next colon, "foo"; for
        // minecraft:village it is "minecraft".
        String ns = id.startsWith("pools:") ? id.substring(6, id.indexOf(':', 6)) : id.substring(0, id.indexOf(':'));
        var source = ns.equals("minecraft") ? KitIndex.Source.VANILLA
                : ns.equals("architectblueprints") ? KitIndex.Source.PELDEDOR : KitIndex.Source.MOD;
        // Group kits are named from the text after the last colon, humanized and suffixed "
        // (pools)"; structure kits are named from their whole id.
        java.util.Map<String, String> name = java.util.Map.of("en_us", id.startsWith("pools:")
                ? KitJson.humanize(id.substring(id.lastIndexOf(':') + 1)) + " (pools)" : KitJson.humanize(id));
        // Structure kits keep their own id in this slot and group kits pass null.
        return new KitJson.Built(new KitIndex.Kit(id, name, source, ns, KitIndex.Kind.POOLS,
                id.startsWith("pools:") ? null : id, "boxes", maxDepth, maxDistance, projection,
                pieces, expansionHack), sources);
    }

    /** The pools a pool can reach, after checking all its elements, bounded. */
    List<String> reachable(String start) {
        // Breadth-first order from start; the start comes first if it exists.
        List<String> order = new ArrayList<>();
        java.util.Deque<String> queue = new java.util.ArrayDeque<>();
        queue.add(start);
        // Seeding seen with the start keeps a reference back to it from queueing it again.
        Set<String> seen = new java.util.LinkedHashSet<>(queue);
        // At most 512 pools are returned; ids still queued at the cap are dropped.
        while (!queue.isEmpty() && order.size() < 512) {
            String id = queue.poll();
            PoolData pd = pool(id);
            // A missing pool stays in seen, so it is never queued again, but it is not added to
            // the order and does not count toward the cap.
            if (pd == null) continue;
            order.add(id);
            for (String r : pd.refs())
                if (!r.equals("minecraft:empty") && seen.add(r)) queue.add(r);
        }
        return order;
    }

    /** Resolve one pool (cached, deterministic element order). */
    @Nullable
    PoolData pool(String id) {
        // containsKey tells a cached null apart from an id not looked up yet.
        if (cache.containsKey(id)) return cache.get(id);
        cache.put(id, null); // breaks reference cycles between pools
        // An id that does not parse gives a null key; then the null placeholder above stays
        // cached, as it does for an id missing from the registry.
        ResourceLocation key = ResourceLocation.m_135820_(id);
        StructureTemplatePool pool = key == null ? null : pools.m_7745_(key);
        if (pool == null) return null;
        // Effective weights: how often each element appears in the pool's
        // selection list, so node weights match what worldgen rolls.
        java.util.Map<StructurePoolElement, Integer> effective = new java.util.IdentityHashMap<>();
        // The selection list holds an element once per weight unit, so counting by identity
        // recovers its weight, e.g. an element of weight 3 counts 3; the seed fixes the list.
        for (StructurePoolElement el : pool.m_227362_(net.minecraft.util.RandomSource.m_216335_(0L)))
            effective.merge(el, 1, Integer::sum);
        var ordered = new java.util.ArrayList<>(effective.keySet());
        // Identity hash order is not stable between runs, so elements are sorted by their text
        // form.
        ordered.sort(java.util.Comparator.comparing(Object::toString));
        int empty = 0;
        List<KitIndex.Variant> vars = new ArrayList<>();
        List<KitSource> srcs = new ArrayList<>();
        Set<String> refs = new java.util.LinkedHashSet<>();
        // the fallback pool is reachable too
        String fallback = pool.m_254935_().m_203543_()
                .map(k -> k.m_135782_().toString()).orElse("minecraft:empty");
        refs.add(fallback);
        for (StructurePoolElement el : ordered) {
            // Empty elements add to the empty weight and produce no variant or source.
            if (el instanceof EmptyPoolElement) {
                empty += effective.get(el);
                continue;
            }
            try {
                // Connector references already added before a failure stay in refs.
                element(el, effective.get(el), vars, srcs, refs);
            } catch (RuntimeException ex) {
                // An unreadable element must not abort the whole build:
                // drop it, keep the rest.
                LOGGER.warn("Structure kit: skipping element {} of pool {}: {}", el, id, ex.toString());
            }
        }
        // The name comes from the path with slashes as spaces, e.g. village/plains/houses becomes
        // humanize("village plains houses").
        PoolData d = new PoolData(new KitIndex.Piece(id,
                java.util.Map.of("en_us", KitJson.humanize(key.m_135815_().replace('/', ' ').trim())),
                vars, false), srcs, fallback, empty, refs);
        cache.put(id, d);
        return d;
    }

    /**
     * Appends one variant, one source and the element's connector pool references; callers pass
     * the lists of a single pool.
     */
    private void element(StructurePoolElement el, int weight, List<KitIndex.Variant> vars,
                         List<KitSource> srcs, Set<String> refs) {
        com.google.gson.JsonObject json = StructurePoolElement.f_210468_
                .encodeStart(ops, el).result().filter(com.google.gson.JsonElement::isJsonObject)
                .map(com.google.gson.JsonElement::getAsJsonObject).orElse(new com.google.gson.JsonObject());
        // A missing element_type gives "", which is neither templated nor legacy.
        String type = json.has("element_type") ? json.get("element_type").getAsString() : "";
        ResourceLocation loc = null;
        if (json.has("location") && json.get("location").isJsonPrimitive())
            loc = ResourceLocation.m_135820_(json.get("location").getAsString());
        // Only the two single-element types carry a template location and processors in their
        // source; the others keep a null location there.
        boolean templated = type.equals("minecraft:single_pool_element")
                || type.equals("minecraft:legacy_single_pool_element");
        boolean legacy = type.equals("minecraft:legacy_single_pool_element");
        java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor> procs = java.util.List.of();
        // A processor list that does not parse leaves the list empty.
        if (templated && loc != null && json.has("processors")) {
            procs = net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType
                    .f_74468_.parse(ops, json.get("processors")).result()
                    .map(net.minecraft.core.Holder::m_203334_)
                    .map(net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList::m_74425_)
                    .<java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor>>map(java.util.List::copyOf)
                    .orElse(java.util.List.of());
        }
        // Connectors in a canonical scan order.
        List<KitConnector> conns = new ArrayList<>();
        // Jigsaw blocks are read at the origin without rotation and with a fixed seed, then sorted
        // by y, x, z and name so that connector ids stay stable between runs.
        java.util.List<net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo> blocks =
                new ArrayList<>(el.m_213638_(manager, net.minecraft.core.BlockPos.f_121853_,
                        net.minecraft.world.level.block.Rotation.NONE, net.minecraft.util.RandomSource.m_216335_(0L)));
        blocks.sort(java.util.Comparator.comparingInt((net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo b) -> b.f_74675_().m_123342_())
                .thenComparingInt(b -> b.f_74675_().m_123341_())
                .thenComparingInt(b -> b.f_74675_().m_123343_())
                .thenComparing(b -> b.f_74677_() == null ? "" : b.f_74677_().m_128461_("name"))); // deterministic
        for (int i = 0; i < blocks.size(); i++) {
            var b = blocks.get(i);
            // A block without NBT is skipped but still uses up its index, so connector ids can
            // have gaps.
            if (b.f_74677_() == null) continue;
            String pool = b.f_74677_().m_128461_("pool");
            // Empty pool names and minecraft:empty are added here too; reachable() drops the
            // latter when walking.
            refs.add(pool); // terminators included
            String joint = b.f_74677_().m_128461_("joint");
            Direction front = JigsawBlock.m_54250_(b.f_74676_());
            // An explicit "aligned" or "rollable" joint wins; any other value falls back to a
            // choice made from the front direction's axis.
            KitConnector.Joint j = joint.equals("aligned") ? KitConnector.Joint.ALIGNED
                    : joint.equals("rollable") ? KitConnector.Joint.ROLLABLE
                    : front.m_122434_().m_122479_() ? KitConnector.Joint.ALIGNED : KitConnector.Joint.ROLLABLE;
            // The connector id is "j" plus the index in the sorted list; the single target is
            // wrapped in a list.
            conns.add(new KitConnector("j" + i, b.f_74675_(), front,
                    JigsawBlock.m_54252_(b.f_74676_()), b.f_74677_().m_128461_("name"),
                    List.of(b.f_74677_().m_128461_("target")), pool, j));
        }
        net.minecraft.core.Vec3i size = el.m_213577_(manager, net.minecraft.world.level.block.Rotation.NONE);
        String projection = el.m_210539_().m_7912_();
        boolean entities = false, loot = false;
        // Without a template, solid is the bounding volume, e.g. 5 by 3 by 7 gives 105; a loaded
        // template replaces it with the library's block count.
        int solid = size.m_123341_() * size.m_123342_() * size.m_123343_();
        var tpl = loc == null ? null : manager.m_230407_(loc).orElse(null);
        if (tpl != null) {
            KitLibrary.TemplateInfo info = lib.info(tpl);
            entities = info.entities();
            loot = info.loot();
            solid = info.blocks();
        }
        // Elements without a location are identified by their text form, cut to 200 characters.
        String tid = loc != null ? loc.toString() : el.toString();
        String label = loc != null ? KitJson.humanize(loc.m_135815_()) : KitJson.humanize(type);
        vars.add(new KitIndex.Variant(tid.length() > 200 ? tid.substring(0, 200) : tid,
                java.util.Map.of("en_us", label), size, conns, weight, false, "none",
                projection, entities, loot, solid));
        // The source keeps the location only for templated elements, together with a copy of the
        // list taken from the element's projection.
        srcs.add(new KitSource.Element(el, templated ? loc : null, procs,
                List.copyOf(el.m_210539_().m_210609_()), legacy));
    }
}
