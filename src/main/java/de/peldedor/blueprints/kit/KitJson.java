/*
 * Turns kit JSON text into index metadata plus build recipes, validating every field as it goes.
 * parse reads the top-level settings, then walks each piece and its variants. variant and layer
 * build the template layers, and connectors, markers, processors and pos read the nested values.
 * All of them share one Ctx holding the server, the library, registry-aware JSON ops and the error
 * list. Once the text has been read as an object, a bad value is recorded and reading continues,
 * so a single exception at the end can report many problems.
 */
package de.peldedor.blueprints.kit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Parser + validator for kit JSON (format 1). Problems are collected as
 * {@code "<path>: <message>"} and reported together in a {@link KitException}. A successful
 * parse returns the built {@link KitIndex.Kit} together with the kit's {@link KitSource}
 * recipes, parallel per piece and per variant.
 */
public final class KitJson {

    /**
     * Limit on the JSON text length in chars (524,288); it is checked before any parsing is done.
     */
    public static final int MAX_SIZE = 512 * 1024;

    private KitJson() {}

    /** A kit file turned into index metadata plus build recipes. */
    public record Built(KitIndex.Kit kit, List<List<KitSource>> sources) {}

    /**
     * Its message joins the collected errors with "; ", so ["id: x", "pieces: y"] becomes "id: x;
     * pieces: y".
     */
    public static final class KitException extends Exception {
        private final List<String> errors;

        public KitException(List<String> errors) {
            super(String.join("; ", errors));
            // An immutable copy, so the caller reusing or clearing its list cannot change the
            // errors this exception reports.
            this.errors = List.copyOf(errors);
        }

        public List<String> errors() {
            return errors;
        }
    }

    /**
     * @param namespace    id namespace for the built kit
     * @param forcedSource source to use regardless of the file; null derives it from the file
     */
    public static Built parse(MinecraftServer server, KitLibrary lib, String json, String namespace,
            @Nullable KitIndex.Source forcedSource) throws KitException {
        // Oversized text fails with this single error and is never handed to the parser.
        if (json.length() > MAX_SIZE) throw new KitException(List.of("kit: file too large"));
        JsonObject root;
        try {
            // Valid JSON whose top level is not an object (an array, say) makes getAsJsonObject
            // throw, and the catch reports that as invalid JSON too.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new KitException(List.of("kit: invalid JSON (" + e.getMessage() + ")"));
        }
        // From here on, problems are collected in ctx instead of thrown, so the rest of the file
        // is still checked.
        Ctx ctx = new Ctx(server, lib);

        // A missing format reads as 0, so it is reported like a wrong one.
        int format = root.has("format") ? root.get("format").getAsInt() : 0;
        if (format != 1) ctx.error("format", "must be 1");
        String id = str(root, "id", "");
        // The empty default fails the pattern, so a missing id is reported; valid ids are 1 to 64
        // chars.
        if (!id.matches("[a-z0-9_./-]{1,64}")) ctx.error("id", "must match [a-z0-9_./-]{1,64}");
        // For example, namespace "mykit" and id "desert/well" give "mykit:desert/well".
        String fullId = namespace + ":" + id;

        Map<String, String> name = text(root.get("name"), id);
        // When forcedSource is given, the file's own source value is neither read nor checked.
        KitIndex.Source source = forcedSource != null ? forcedSource
                : source(str(root, "source", ""), namespace, ctx);
        String overlap = str(root, "overlap", "blocks");
        if (!overlap.equals("blocks") && !overlap.equals("boxes")) ctx.error("overlap", "blocks | boxes");
        String ground = ground(str(root, "ground", "none"), "ground", ctx);
        // Absent gives 7; out-of-range values are pulled in, so 50 becomes 20 and 0 becomes 1.
        int depth = root.has("grow_depth") ? clamp(root.get("grow_depth").getAsInt(), 1, 20) : 7;
        // Absent gives 128; 4 becomes 8 and 1000 becomes 256.
        int maxDist = root.has("max_distance") ? clamp(root.get("max_distance").getAsInt(), 8, 256) : 128;
        // terrain is taken as written; no allowed set is checked here.
        String terrain = str(root, "terrain", "none");

        String structure = null;
        if (root.has("structures") && root.get("structures").isJsonArray()
                && !root.getAsJsonArray("structures").isEmpty()) {
            // Only the first entry of structures is used. Its namespace becomes the kit's
            // namespace when the kit is built below.
            structure = root.getAsJsonArray("structures").get(0).getAsString();
            // A null result means the id could not be parsed, which is reported here and relied on
            // in the kit construction below.
            if (ResourceLocation.m_135820_(structure) == null) ctx.error("structures[0]", "invalid id '" + structure + "'");
        }
        // Kit-level markers are the defaults that every piece starts from.
        Map<String, KitSource.Marker> kitMarkers = markers(root.get("markers"), "markers", ctx);
        List<StructureProcessor> kitProcessors = processors(root.get("processors"), "processors", ctx);

        List<KitIndex.Piece> pieces = new ArrayList<>();
        List<List<KitSource>> sources = new ArrayList<>();
        // A missing or non-array pieces value is treated as empty, which the next line reports.
        JsonArray arr = root.has("pieces") && root.get("pieces").isJsonArray()
                ? root.getAsJsonArray("pieces") : new JsonArray();
        if (arr.isEmpty()) ctx.error("pieces", "at least one piece");
        Set<String> pieceIds = new HashSet<>();
        for (int i = 0; i < arr.size(); i++) {
            String path = "pieces[" + i + "]";
            if (!arr.get(i).isJsonObject()) {
                ctx.error(path, "must be an object");
                continue;
            }
            JsonObject p = arr.get(i).getAsJsonObject();
            String pid = str(p, "id", "");
            if (pid.isEmpty()) {
                String t = str(p, "template", "");
                // For example, template "minecraft:village/house_1" gives "house_1", and
                // "minecraft:well" has no '/', so it gives "minecraft_well"; with no template,
                // piece 3 becomes "piece_3".
                pid = t.isEmpty() ? "piece_" + i : t.substring(t.lastIndexOf('/') + 1).replace(':', '_');
            }
            // The duplicate is still built; the recorded error makes parse throw at the end.
            if (!pieceIds.add(pid)) ctx.error(path + ".id", "duplicate piece id '" + pid + "'");
            // Kit markers go in first and piece markers with the same key replace them, while the
            // kit's key order is kept.
            Map<String, KitSource.Marker> markers = new LinkedHashMap<>(kitMarkers);
            markers.putAll(markers(p.get("markers"), path + ".markers", ctx));
            // The piece's ground replaces the kit's only when the key is present; an invalid value
            // falls back to "none".
            String pGround = p.has("ground") ? ground(str(p, "ground", "none"), path + ".ground", ctx) : ground;
            // Mirroring is on unless the piece sets mirror explicitly.
            boolean mirror = !p.has("mirror") || p.get("mirror").getAsBoolean();
            List<KitConnector> pConn = connectors(p.get("connectors"), path + ".connectors", ctx);

            List<KitIndex.Variant> vars = new ArrayList<>();
            List<KitSource> vsrc = new ArrayList<>();
            // The piece object itself is the first variant; first=true makes a missing template or
            // layers an error here.
            variant(ctx, p, path, pConn, kitProcessors, markers, pGround, mirror, vars, vsrc, true);
            if (p.has("variants") && p.get("variants").isJsonArray()) {
                JsonArray va = p.getAsJsonArray("variants");
                for (int j = 0; j < va.size(); j++) {
                    String vp = path + ".variants[" + j + "]";
                    JsonObject vo;
                    // A bare string variant is wrapped into an object so the same variant code
                    // handles both forms.
                    if (va.get(j).isJsonPrimitive()) {
                        vo = new JsonObject();
                        vo.addProperty("template", va.get(j).getAsString());
                        // A bare template id inherits the piece's ignore_air and processors.
                        if (p.has("ignore_air")) vo.add("ignore_air", p.get("ignore_air"));
                        if (p.has("processors")) vo.add("processors", p.get("processors"));
                    } else if (va.get(j).isJsonObject()) {
                        // Object variants inherit nothing from the piece here; a layer without
                        // processors gets the kit processors instead.
                        vo = va.get(j).getAsJsonObject();
                    } else {
                        ctx.error(vp, "template id or object");
                        continue;
                    }
                    // Variant connectors replace the piece's list outright rather than adding to
                    // it.
                    List<KitConnector> vc = vo.has("connectors")
                            ? connectors(vo.get("connectors"), vp + ".connectors", ctx) : pConn;
                    // With first=false, an object lacking both template and layers is skipped
                    // without an error.
                    variant(ctx, vo, vp, vc, kitProcessors, markers, pGround, mirror, vars, vsrc, false);
                }
            }
            // A piece without a name is named from its id, e.g. "house_1" gives "House 1"; start
            // defaults to false.
            pieces.add(new KitIndex.Piece(pid, text(p.get("name"), humanize(pid)), vars,
                    p.has("start") && p.get("start").getAsBoolean()));
            // Added for every object piece, so sources has the same index as pieces.
            sources.add(vsrc);
        }
        // Every error collected so far, up to the Ctx cap, goes out in one exception.
        if (!ctx.errors.isEmpty()) throw new KitException(ctx.errors);

        // Reaching here means structure, if set, parsed without a null result, since a null would
        // have recorded an error and thrown above.
        KitIndex.Kit kit = new KitIndex.Kit(fullId, name, source,
                structure != null ? ResourceLocation.m_135820_(structure).m_135827_() : namespace,
                KitIndex.Kind.KIT, structure, overlap, depth, maxDist, terrain, pieces);
        return new Built(kit, sources);
    }

    /**
     * Builds one variant and appends it to vars and its recipe to vsrc together, or appends to
     * neither, which keeps the two lists index-aligned.
     */
    private static void variant(Ctx ctx, JsonObject o, String path, List<KitConnector> conns,
            List<StructureProcessor> kitProcessors, Map<String, KitSource.Marker> markers, String ground,
            boolean mirror, List<KitIndex.Variant> vars, List<KitSource> vsrc, boolean first) {
        List<KitSource.Layer> layers = new ArrayList<>();
        // layers wins over template when both are present; non-object layer entries are skipped
        // silently.
        if (o.has("layers") && o.get("layers").isJsonArray()) {
            JsonArray la = o.getAsJsonArray("layers");
            for (int k = 0; k < la.size(); k++) {
                if (la.get(k).isJsonObject())
                    layer(ctx, la.get(k).getAsJsonObject(), path + ".layers[" + k + "]", kitProcessors, layers);
            }
        } else if (o.has("template")) {
            // The whole variant object is read as its single layer, so its template, processors
            // and ignore_air apply.
            layer(ctx, o, path, kitProcessors, layers);
        } else if (first) {
            ctx.error(path, "needs \"template\" or \"layers\"");
            return;
        } else {
            return;
        }
        // Empty when every layer failed validation, with errors already recorded, or when layers
        // was an empty array, which adds no variant and no error.
        if (layers.isEmpty()) return;

        // Derived variant facts: bounding box (the largest size per axis), total
        // block count, entity/loot flags.
        int sx = 0, sy = 0, sz = 0, blocks = 0;
        boolean entities = false, loot = false;
        // For example, layers of size 5x3x5 and 7x2x4 give a box of 7x3x5, and their block counts
        // are summed.
        for (KitSource.Layer l : layers) {
            StructureTemplate t = ctx.lib.template(ctx.server, l.template());
            // The first unknown template drops the whole variant, so nothing is added to vars or
            // vsrc.
            if (t == null) { ctx.error(path, "unknown template '" + l.template() + "'"); return; }
            Vec3i s = t.m_163801_();
            sx = Math.max(sx, s.m_123341_());
            sy = Math.max(sy, s.m_123342_());
            sz = Math.max(sz, s.m_123343_());
            KitLibrary.TemplateInfo info = ctx.lib.info(t);
            blocks += info.blocks();
            entities |= info.entities();
            loot |= info.loot();
        }
        // Markers raise the flags too: an entity or item frame counts as entities, and a loot
        // table counts as loot.
        for (KitSource.Marker m : markers.values()) {
            entities |= m.entity() != null || m.frameItem() != null;
            loot |= m.loot() != null;
        }
        // The variant id is the first layer's template id.
        String vid = layers.get(0).template();
        // Absent gives 1; values are kept within 1 to 1000.
        int weight = o.has("weight") ? clamp(o.get("weight").getAsInt(), 1, 1000) : 1;
        // The default name uses the last path segment, e.g. "desert/well_01" gives "Well 01".
        Map<String, String> vname = o.has("name") ? text(o.get("name"), vid)
                : Map.of("en_us", humanize(vid.substring(vid.lastIndexOf('/') + 1)));
        vars.add(new KitIndex.Variant(vid, vname, new Vec3i(sx, sy, sz), conns,
                weight, mirror, ground, "rigid", entities, loot, blocks));
        // Copies are taken because the markers map passed in is shared by all variants of the
        // piece.
        vsrc.add(new KitSource.Templates(List.copyOf(layers), Map.copyOf(markers)));
    }

    /**
     * Validates one template reference and appends a layer for it; on failure it records an error
     * and appends nothing.
     */
    private static void layer(Ctx ctx, JsonObject o, String path, List<StructureProcessor> kitProcessors,
            List<KitSource.Layer> out) {
        String t = str(o, "template", "");
        if (t.isEmpty()) { ctx.error(path + ".template", "missing"); return; }
        // Ids starting with "blueprint:" skip the resource id check.
        if (!t.startsWith("blueprint:") && ResourceLocation.m_135820_(t) == null) {
            ctx.error(path + ".template", "invalid id '" + t + "'");
            return;
        }
        // Layer processors replace the kit processors rather than adding to them.
        List<StructureProcessor> procs = o.has("processors")
                ? processors(o.get("processors"), path + ".processors", ctx) : kitProcessors;
        // ignore_air is false unless set to true.
        out.add(new KitSource.Layer(t, procs, o.has("ignore_air") && o.get("ignore_air").getAsBoolean()));
    }

    /**
     * Per-parse state shared by every helper; it is created once in parse and passed down.
     */
    private static final class Ctx {
        final MinecraftServer server;
        final KitLibrary lib;
        /**
         * Registry-aware ops, so processor codecs can resolve registry references while decoding
         * JSON.
         */
        final RegistryOps<JsonElement> ops;
        final List<String> errors = new ArrayList<>();

        Ctx(MinecraftServer server, KitLibrary lib) {
            this.server = server;
            this.lib = lib;
            this.ops = RegistryOps.m_255058_(JsonOps.INSTANCE, server.m_206579_());
        }

        void error(String path, String msg) {
            // Errors past the 64th are dropped, which keeps the exception message bounded on very
            // broken files.
            if (errors.size() < 64) errors.add(path + ": " + msg);
        }
    }

    // --- parsing ---

    static List<KitConnector> connectors(@Nullable JsonElement el, String path, Ctx ctx) {
        // An absent or non-array value yields an empty list without an error.
        List<KitConnector> out = new ArrayList<>();
        if (el == null || !el.isJsonArray()) return out;
        JsonArray arr = el.getAsJsonArray();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < arr.size(); i++) {
            String p = path + "[" + i + "]";
            if (!arr.get(i).isJsonObject()) { ctx.error(p, "must be an object"); continue; }
            JsonObject c = arr.get(i).getAsJsonObject();
            // Unnamed connectors get ids by index, e.g. "c0"; an explicit id of "c1" can then
            // clash and be reported as a duplicate.
            String id = str(c, "id", "c" + i);
            if (!ids.add(id)) ctx.error(p + ".id", "duplicate connector id '" + id + "'");
            // A bad position is reported and the fallback position from pos is used, so checking
            // continues.
            BlockPos pos = pos(c.get("pos"), p + ".pos", ctx);
            Direction front = Direction.m_122402_(str(c, "facing", "").toLowerCase(Locale.ROOT));
            // A facing that resolves to null, including a missing one, skips this connector after
            // reporting it.
            if (front == null) { ctx.error(p + ".facing", "one of up, down, north, south, east, west"); continue; }
            Direction top = Direction.m_122402_(str(c, "top", "north").toLowerCase(Locale.ROOT));
            // Unlike facing, a bad top is replaced silently and not reported.
            if (top == null || top.m_122434_().m_122478_()) top = Direction.NORTH; // vertical top is invalid
            String name = str(c, "name", id);
            List<String> accepts = new ArrayList<>();
            // Without an accepts array, a connector accepts its own name.
            if (c.has("accepts") && c.get("accepts").isJsonArray()) {
                for (JsonElement a : c.getAsJsonArray("accepts")) accepts.add(a.getAsString());
            } else accepts.add(name);
            String rot = str(c, "rotations", "fixed");
            // Only "any" gives ROLLABLE; any other value, even an invalid one, gives ALIGNED.
            KitConnector.Joint joint = rot.equals("any") ? KitConnector.Joint.ROLLABLE : KitConnector.Joint.ALIGNED;
            if (!rot.equals("any") && !rot.equals("fixed")) ctx.error(p + ".rotations", "any | fixed");
            BlockPos spread = c.has("spread") ? pos(c.get("spread"), p + ".spread", ctx) : BlockPos.f_121853_;
            // The gap defaults to 0 and is kept within 0 to 16.
            out.add(new KitConnector(id, pos, front, top, name, accepts, null, joint,
                    c.has("gap") ? clamp(c.get("gap").getAsInt(), 0, 16) : 0, spread));
        }
        return out;
    }

    /**
     * Markers are keyed by their JSON property name, which is what lets piece markers replace kit
     * markers of the same name.
     */
    static Map<String, KitSource.Marker> markers(@Nullable JsonElement el, String path, Ctx ctx) {
        Map<String, KitSource.Marker> out = new LinkedHashMap<>();
        if (el == null || !el.isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
            String p = path + "." + e.getKey();
            if (!e.getValue().isJsonObject()) { ctx.error(p, "must be an object"); continue; }
            JsonObject m = e.getValue().getAsJsonObject();
            BlockState block = null;
            if (m.has("block")) {
                try {
                    // A block state that fails to parse is reported, and the marker is still added
                    // with a null block.
                    block = BlockStateParser.m_245437_(
                            ctx.server.m_206579_().m_255025_(Registries.f_256747_),
                            m.get("block").getAsString(), false).f_234748_();
                } catch (Exception ex) {
                    ctx.error(p + ".block", "invalid block state '" + m.get("block").getAsString() + "'");
                }
            }
            // A loot id that fails to parse becomes null without an error.
            ResourceLocation loot = m.has("loot") ? ResourceLocation.m_135820_(m.get("loot").getAsString()) : null;
            EntityType<?> entity = null;
            if (m.has("entity")) {
                entity = EntityType.m_20632_(m.get("entity").getAsString()).orElse(null);
                if (entity == null) ctx.error(p + ".entity", "unknown entity '" + m.get("entity").getAsString() + "'");
            }
            Item frame = null;
            if (m.has("item_frame")) {
                ResourceLocation item = ResourceLocation.m_135820_(m.get("item_frame").getAsString());
                frame = item == null ? null : BuiltInRegistries.f_257033_.m_7745_(item);
                // The registry's sentinel item result is treated as an unknown item, like a null.
                if (frame == null || frame == Items.f_41852_) {
                    ctx.error(p + ".item_frame", "unknown item");
                    frame = null;
                }
            }
            // A facing that does not resolve falls back to SOUTH without an error.
            Direction facing = Direction.m_122402_(str(m, "facing", "south"));
            // count is kept within 1 to 16, and remove defaults to true.
            out.put(e.getKey(), new KitSource.Marker(block, loot,
                    m.has("offset") ? pos(m.get("offset"), p + ".offset", ctx) : BlockPos.f_121853_,
                    entity, m.has("count") ? clamp(m.get("count").getAsInt(), 1, 16) : 1,
                    frame, facing == null ? Direction.SOUTH : facing,
                    !m.has("remove") || m.get("remove").getAsBoolean()));
        }
        return out;
    }

    /** Processor array (each item a StructureProcessorType codec), a single string naming a
     *  processor list, or absent. Invalid entries report and skip. */
    static List<StructureProcessor> processors(@Nullable JsonElement el, String path, Ctx ctx) {
        // An explicit JSON null gives no processors, while a missing key in layer gives the kit
        // processors.
        if (el == null || el.isJsonNull()) return List.of();
        if (el.isJsonPrimitive()) {
            ResourceLocation id = ResourceLocation.m_135820_(el.getAsString());
            StructureProcessorList list = id == null ? null
                    : ctx.server.m_206579_().m_175515_(Registries.f_257011_).m_7745_(id);
            if (list == null) {
                ctx.error(path, "unknown processor list '" + el.getAsString() + "'");
                return List.of();
            }
            // Copied, so the returned list is independent of the registry entry's list.
            return List.copyOf(list.m_74425_());
        }
        List<StructureProcessor> out = new ArrayList<>();
        // Any other shape, such as an object, yields an empty list without an error.
        JsonArray arr = el.isJsonArray() ? el.getAsJsonArray() : new JsonArray();
        for (int i = 0; i < arr.size(); i++) {
            // Copied into an effectively final local so the error lambda can capture it.
            int idx = i;
            // Each failing entry reports its own index; resultOrPartial still yields a partial
            // result when the codec produces one.
            StructureProcessorType.f_74465_.parse(ctx.ops, arr.get(i))
                    .resultOrPartial(err -> ctx.error(path + "[" + idx + "]", err))
                    .ifPresent(out::add);
        }
        return out;
    }

    static BlockPos pos(@Nullable JsonElement el, String path, Ctx ctx) {
        // Exactly three elements are required; other lengths fall through to the error below.
        if (el != null && el.isJsonArray() && el.getAsJsonArray().size() == 3) {
            JsonArray a = el.getAsJsonArray();
            return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
        }
        // Reports the problem and returns a fallback, so callers can keep going.
        ctx.error(path, "must be [x, y, z]");
        return BlockPos.f_121853_;
    }

    private static KitIndex.Source source(String s, String namespace, Ctx ctx) {
        return switch (s) {
            case "vanilla" -> KitIndex.Source.VANILLA;
            case "mod" -> KitIndex.Source.MOD;
            case "peldedor" -> KitIndex.Source.PELDEDOR;
            // An absent source is derived from the namespace: "minecraft" gives VANILLA, and
            // anything else gives PELDEDOR.
            case "" -> namespace.equals("minecraft") ? KitIndex.Source.VANILLA : KitIndex.Source.PELDEDOR;
            // An unknown source is reported, and a fallback is returned so parsing continues.
            default -> {
                ctx.error("source", "vanilla | mod | peldedor");
                yield KitIndex.Source.PELDEDOR;
            }
        };
    }

    private static String ground(String g, String path, Ctx ctx) {
        // Anything outside the four allowed values is reported and replaced with "none".
        if (!List.of("none", "surface", "ocean_floor", "beached").contains(g)) {
            ctx.error(path, "none | surface | ocean_floor | beached");
            return "none";
        }
        return g;
    }

    static String str(JsonObject o, String key, String def) {
        // Numbers and booleans come back as strings; objects, arrays and JSON null give the
        // default.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : def;
    }

    /** An i18n object ({"en_us": ...}) or a bare string (stored under en_us). */
    static Map<String, String> text(@Nullable JsonElement el, String fallback) {
        Map<String, String> out = new LinkedHashMap<>();
        if (el != null && el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                // Non-primitive values are dropped, so an object with none left falls back below.
                if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
            }
        } else if (el != null && el.isJsonPrimitive()) {
            out.put("en_us", el.getAsString());
        }
        if (out.isEmpty()) out.put("en_us", fallback);
        return out;
    }

    /**
     * Expects lo <= hi; for example, clamp(300, 8, 256) gives 256.
     */
    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** "desert/buildings/desert_well_01" → "Desert well 01"; the fallback display name. */
    public static String humanize(String id) {
        // Drops any namespace, so "minecraft:well" becomes "well".
        String s = id.substring(id.lastIndexOf(':') + 1);
        s = s.substring(s.lastIndexOf('/') + 1).replace('_', ' ').trim();
        // For example, "WellTop" becomes "Well Top", which the next line turns into "Well top".
        s = s.replaceAll("([a-z])([A-Z])", "$1 $2"); // CamelCase → words
        // An id with nothing after its last ':' or '/', such as "a/", is returned unchanged.
        return s.isEmpty() ? id : Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.ROOT);
    }
}
