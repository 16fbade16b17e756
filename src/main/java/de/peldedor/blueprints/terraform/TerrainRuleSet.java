/*
 * Turns one authored terrain tool json object into an immutable definition and, for each use, into
 * resolved values. parse checks the format, id pattern, kind and tool, then builds typed Param
 * entries and material Slot entries. On the first problem it throws IllegalArgumentException whose
 * message starts with a json path, such as "$.parameters[0].type: ...". resolve later merges
 * caller values and material overrides with those declarations, clamping each value and parsing
 * each block, and wraps the result in ToolParams, whose accessors fall back to caller defaults.
 * parseState serves both validation and resolution, so a default block accepted by parse is the
 * same block resolve falls back to.
 */
package de.peldedor.blueprints.terraform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.peldedor.blueprints.grammar.RuleSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A versioned, data-driven definition of one terrain tool. Its parameters are
 * typed values with defaults and ranges, its material slots the blocks the tool
 * places.
 *
 * <pre>
 * {
 *   "format": 1, "id": "example_canal", "name": {"de_de": "..."},
 *   "kind": "terrain", "tool": "canal",            // base operation
 *   "style": "example",                            // grouping, optional
 *   "parameters": [{"id": "span", "type": "int", "default": 5, "min": 3, "max": 9, "section": "geometry"}],
 *   "materials":  [{"id": "wall", "default": "auto"}, {"id": "fill", "default": "minecraft:air"}]
 * }
 * </pre>
 *
 * Material default "auto" leaves the block unresolved (null) for the operation
 * to choose; an explicit block id pins it. Values for undeclared parameter or
 * material ids are ignored by the resolver, so a tool never carries state it
 * does not declare.
 */
public final class TerrainRuleSet {

    /**
     * Marker text for a material slot left to the operation; it resolves to a null BlockState
     * rather than a block.
     */
    public static final String AUTO = "auto";

    public final String id;
    public final TerrainTool tool;
    public final Map<String, String> name;
    public final Map<String, String> description;
    public final List<Param> parameters;
    public final List<Slot> materials;
    @Nullable
    public final String style;
    /**
     * The object passed to parse, kept as given, including keys this class never reads.
     */
    public final JsonObject json;

    private TerrainRuleSet(String id, TerrainTool tool, Map<String, String> name, Map<String, String> description,
                           List<Param> parameters, List<Slot> materials, @Nullable String style, JsonObject json) {
        this.id = id;
        this.tool = tool;
        this.name = name;
        this.description = description;
        this.parameters = parameters;
        this.materials = materials;
        this.style = style;
        this.json = json;
    }

    /** @param options the allowed values of a choice parameter, empty otherwise */
    public record Param(String id, String type, Object def, int min, int max, List<String> options, String section) {
    }

    /** A block role of the tool with its default block id or "auto". */
    public record Slot(String id, String def) {
    }

    /** Parses and strictly validates an authored terrain rule set. */
    public static TerrainRuleSet parse(JsonObject json) {
        // A missing format counts as 1, so only an explicit other number is rejected.
        int format = json.has("format") ? json.get("format").getAsInt() : 1;
        if (format != 1) {
            throw new IllegalArgumentException("$.format: unsupported format " + format);
        }
        String id = string(json, "id", "$.id");
        // The id must be 1 to 64 characters of lowercase letters, digits or underscore; "Canal-1"
        // fails on both the capital and the hyphen.
        if (!id.matches("[a-z0-9_]{1,64}")) {
            throw new IllegalArgumentException("$.id: only a-z, 0-9 and _ allowed");
        }
        String kind = string(json, "kind", "$.kind");
        if (!kind.equals("terrain")) {
            throw new IllegalArgumentException("$.kind: expected \"terrain\", got \"" + kind + "\"");
        }
        String toolId = string(json, "tool", "$.tool");
        TerrainTool tool = TerrainTool.byId(toolId);
        if (tool == null) {
            throw new IllegalArgumentException("$.tool: unknown tool \"" + toolId + "\"");
        }

        List<Param> params = new ArrayList<>();
        if (json.has("parameters")) {
            JsonArray arr = json.getAsJsonArray("parameters");
            for (int i = 0; i < arr.size(); i++) {
                String path = "$.parameters[" + i + "]";
                JsonObject p = arr.get(i).getAsJsonObject();
                String pid = string(p, "id", path + ".id");
                String type = string(p, "type", path + ".type");
                String section = p.has("section") ? p.get("section").getAsString() : "general";
                switch (type) {
                    case "int" -> {
                        // Missing bounds become the full int range, and a missing default becomes
                        // the lower bound when it is positive, otherwise 0: min 3 gives default 3,
                        // no min gives 0.
                        int min = p.has("min") ? p.get("min").getAsInt() : Integer.MIN_VALUE;
                        int max = p.has("max") ? p.get("max").getAsInt() : Integer.MAX_VALUE;
                        int def = p.has("default") ? p.get("default").getAsInt() : Math.max(min, 0);
                        // Rejects an inverted range or a default outside it, for example default
                        // 10 with range 3..9.
                        if (min > max || def < min || def > max) {
                            throw new IllegalArgumentException(path + ": default " + def + " outside " + min + ".." + max);
                        }
                        params.add(new Param(pid, type, def, min, max, List.of(), section));
                    }
                    // Booleans get the range 0..1 and default to false when no default is given.
                    case "bool" -> params.add(new Param(pid, type,
                        p.has("default") && p.get("default").getAsBoolean(), 0, 1, List.of(), section));
                    case "string" -> params.add(new Param(pid, type,
                        p.has("default") ? p.get("default").getAsString() : "", 0, 0, List.of(), section));
                    case "choice" -> {
                        List<String> options = new ArrayList<>();
                        for (JsonElement e : p.getAsJsonArray("options")) {
                            options.add(e.getAsString());
                        }
                        // Without a default the first option is used; for a choice the min..max
                        // pair is the index range 0..size-1 of its options.
                        String def = p.has("default") ? p.get("default").getAsString() : options.get(0);
                        if (!options.contains(def)) {
                            throw new IllegalArgumentException(path + ".default: \"" + def + "\" is not an option");
                        }
                        params.add(new Param(pid, type, def, 0, options.size() - 1, List.copyOf(options), section));
                    }
                    default -> throw new IllegalArgumentException(path + ".type: unknown type \"" + type + "\"");
                }
            }
        }

        List<Slot> slots = new ArrayList<>();
        if (json.has("materials")) {
            JsonArray arr = json.getAsJsonArray("materials");
            for (int i = 0; i < arr.size(); i++) {
                String path = "$.materials[" + i + "]";
                JsonObject m = arr.get(i).getAsJsonObject();
                String sid = string(m, "id", path + ".id");
                String def = m.has("default") ? m.get("default").getAsString() : AUTO;
                // A pinned default must already parse as a block state here, so resolve can safely
                // fall back to it later.
                if (!def.equals(AUTO) && parseState(def) == null) {
                    throw new IllegalArgumentException(path + ".default: unknown block \"" + def + "\"");
                }
                slots.add(new Slot(sid, def));
            }
        }

        // Both lists are copied as immutable lists, and name and description become read-only
        // language maps.
        return new TerrainRuleSet(id, tool, texts(json, "name"), texts(json, "description"),
            List.copyOf(params), List.copyOf(slots),
            json.has("style") ? json.get("style").getAsString() : null, json);
    }

    private static String string(JsonObject obj, String key, String path) {
        // A key whose value is an object, an array or json null counts as missing; numbers and
        // booleans pass and come back as their text.
        if (!obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            throw new IllegalArgumentException(path + ": missing");
        }
        return obj.get(key).getAsString();
    }

    private static Map<String, String> texts(JsonObject json, String key) {
        Map<String, String> map = new LinkedHashMap<>();
        // A missing or non-object key yields an empty read-only map; a nested object or array as a
        // value throws from getAsString.
        if (json.has(key) && json.get(key).isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject(key).entrySet()) {
                map.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return Collections.unmodifiableMap(map);
    }

    /** Localized display name with fallback chain, see {@link RuleSet.Text}. */
    public String name(String lang) {
        String s = RuleSet.Text.lookup(name, lang);
        // When the language lookup finds nothing, the English text is used, then the id itself.
        return s != null ? s : name.getOrDefault("en_us", id);
    }

    public String description(String lang) {
        String s = RuleSet.Text.lookup(description, lang);
        // Falls back to English, then to an empty string, never to the id.
        return s != null ? s : description.getOrDefault("en_us", "");
    }

    @Nullable
    public Param param(String id) {
        // Linear scan; parse does not reject repeated ids, so the first declared one wins.
        for (Param p : parameters) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    @Nullable
    public Slot slot(String id) {
        for (Slot s : materials) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** Parses a block id, bracketed blockstates included, e.g. {@code minecraft:oak_stairs[facing=east]}. */
    @Nullable
    public static BlockState parseState(String text) {
        // Any failure while parsing the text yields null instead of an exception, which parse and
        // resolve both treat as an unknown block.
        try {
            return BlockStateParser
                .m_245437_(BuiltInRegistries.f_256975_.m_255303_(), text, false)
                .f_234748_();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves raw values (missing ones take the defaults, all are clamped to the
     * declared ranges) and material bindings (block ids or {@code "auto"}; unknown
     * ids fall back to the declared default, then to auto).
     */
    public ToolParams resolve(Map<String, Object> values, Map<String, String> overrides, long seed) {
        // Only declared parameters are copied, so extra keys in values are dropped, and each
        // declared one passes through clamp.
        Map<String, Object> resolved = new LinkedHashMap<>();
        for (Param p : parameters) {
            resolved.put(p.id(), clamp(p, values.get(p.id())));
        }
        Map<String, BlockState> mats = new LinkedHashMap<>();
        for (Slot s : materials) {
            // Example: override "minecraft:stone" pins stone; override "auto" yields null even
            // when the declared default is a block; an unparseable override falls back to a pinned
            // default, or to null when the default is auto.
            String text = overrides.getOrDefault(s.id(), s.def());
            BlockState state = text.equals(AUTO) ? null : parseState(text);
            if (state == null && !text.equals(AUTO)) {
                state = s.def().equals(AUTO) ? null : parseState(s.def());
            }
            mats.put(s.id(), state);
        }
        return new ToolParams(this, resolved, mats, seed);
    }

    private static Object clamp(Param p, @Nullable Object v) {
        return switch (p.type()) {
            case "int" -> {
                // Non-numeric input takes the default; numbers are truncated by intValue and then
                // clamped, so 12 on a 3..9 range becomes 9 and 7.8 becomes 7.
                int i = v instanceof Number n ? n.intValue() : (Integer) p.def();
                yield Math.max(p.min(), Math.min(p.max(), i));
            }
            case "bool" -> v instanceof Boolean b ? b : p.def();
            // Strings longer than 4096 characters are replaced by the default.
            case "string" -> v instanceof String s && s.length() <= 4096 ? s : p.def();
            // Handles choice parameters: only a listed option survives, and anything else takes
            // the default.
            default -> v instanceof String s && p.options().contains(s) ? s : p.def();
        };
    }

    /**
     * Resolved parameters and materials with typed access. {@code null} material
     * values mean "auto".
     */
    public static final class ToolParams {

        public final TerrainRuleSet ruleSet;
        /**
         * Holds only declared parameter ids, each value already clamped by clamp to its declared
         * type.
         */
        private final Map<String, Object> values;
        private final Map<String, BlockState> materials;
        public final long seed;

        ToolParams(TerrainRuleSet ruleSet, Map<String, Object> values, Map<String, BlockState> materials, long seed) {
            this.ruleSet = ruleSet;
            this.values = values;
            this.materials = materials;
            this.seed = seed;
        }

        /**
         * Returns def when the id is undeclared or its value is not an Integer, such as when
         * asking i for a bool parameter.
         */
        public int i(String id, int def) {
            return values.get(id) instanceof Integer v ? v : def;
        }

        public boolean b(String id, boolean def) {
            return values.get(id) instanceof Boolean v ? v : def;
        }

        public String s(String id, String def) {
            return values.get(id) instanceof String v ? v : def;
        }

        /** Effective material state: null means auto. */
        @Nullable
        public BlockState mat(String id) {
            // Null both for auto slots and for ids that are not declared; use on to tell the two
            // apart.
            return materials.get(id);
        }

        public BlockState mat(String id, BlockState def) {
            BlockState s = materials.get(id);
            return s != null ? s : def;
        }

        /** Whether the slot is declared and not set to air ("auto" counts as on). */
        public boolean on(String id) {
            // An undeclared slot is off, an auto slot is on, and a resolved block counts as on
            // unless it is air.
            BlockState s = materials.get(id);
            return s == null ? materials.containsKey(id) : !s.m_60795_();
        }

        public Map<String, Object> values() {
            // Returns the backing map itself rather than a copy.
            return values;
        }

        public static BlockState air() {
            return Blocks.f_50016_.m_49966_();
        }
    }
}
