package de.peldedor.blueprints.grammar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A rule set described in JSON: a start rule, named rewrite rules, optionally
 * typed and grouped <b>parameters</b>, <b>material slots</b> and a
 * language-tagged <b>name</b> and <b>description</b>.
 *
 * <p>
 * Parsing validates the whole document and collects every problem with a
 * path-based message. Two kinds exist: {@code "building"} (a structure with
 * {@code start} and {@code rules}) and {@code "style"} (a palette, an accent
 * and lists of building, path and terrain rule sets with parameter overrides).
 *
 * <pre>{
 *   "format": 1,
 *   "id": "lan_house", "kind": "building",
 *   "name": {"en_us": "Lan house", "de_de": "Bauernhaus"},
 *   "description": {"en_us": "A two storey cottage …"},
 *   "parameters": [
 *     {"id": "levels", "type": "int", "default": 2, "min": 1, "max": 4,
 *      "section": "structure", "label": {"en_us": "Storeys"}}
 *   ],
 *   "materials": [
 *     {"id": "wall", "default": "minecraft:oak_planks", "stairs": false,
 *      "label": {"en_us": "Walls"}}
 *   ],
 *   "start": "house",
 *   "rules": { "house": [ ... ] }
 * }</pre>
 *
 * Parameter values reach rules and expressions as predeclared variables.
 */
public final class RuleSet {

    public static final int FORMAT = 1;
    public static final int MAX_JSON_CHARS = 256 * 1024;
    /**
     * Rule-set ids are lower-case only; NAME below also allows upper case and must not start with
     * a digit.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,64}");
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}");
    /** Variables a rule always has on top of parameters and op arguments. */
    public static final Set<String> BUILTINS =
            Set.of("scope.sx", "scope.sy", "scope.sz", "index", "count", "story", "face", "isDoorBay", "seed", "doorFace");
    public static final String KIND_STYLE = "style";
    public static final String KIND_BUILDING = "building";
    /** Extra validators per kind, registered from code. */
    private static final Map<String, Validator> VALIDATORS = new ConcurrentHashMap<>();

    public static void registerValidator(String kind, Validator validator) {
        // A later registration for the same kind replaces the earlier validator. The concurrent
        // map allows registration while other threads parse.
        VALIDATORS.put(kind, validator);
    }

    /** Extra kind-specific checks; failures go into the same error list. */
    @FunctionalInterface
    public interface Validator {
        void validate(JsonObject root, ParseContext ctx);
    }

    /** Text in several languages; lookup prefers the requested language. */
    public record Text(Map<String, String> byLanguage) {

        public static final Text EMPTY = new Text(Map.of());

        public String get(String language) {
            String hit = lookup(byLanguage, language);
            // Fallback order is the requested language, then en_us, then the first stored entry,
            // then "". Because Map.copyOf order is unspecified, "first" need not match document
            // order.
            return hit != null ? hit : byLanguage.getOrDefault("en_us",
                    byLanguage.values().stream().findFirst().orElse(""));
        }

        /** `es_ar` falls back to `es_es`, so one translation can serve a region. */
        @Nullable
        public static String lookup(Map<String, String> byLanguage, String language) {
            // Keys are stored lower-cased, so the request is lower-cased too: "de_DE" finds
            // "de_de".
            String lang = language.toLowerCase(java.util.Locale.ROOT);
            String hit = byLanguage.get(lang);
            // Only Spanish regions get a fallback; for example, "es_mx" with no entry of its own
            // reads "es_es".
            if (hit == null && lang.startsWith("es_")) {
                hit = byLanguage.get("es_es");
            }
            return hit;
        }
    }

    /** Value types of a parameter. */
    public enum ParamType {
        INT, NUMBER, BOOL, CHOICE, STRING
    }

    /**
     * A configurable input.
     * {@code section} groups parameters; {@code label} is the human-readable
     * name instead of the raw {@code id}.
     */
    public record Parameter(String id, ParamType type, Object defaultValue, double min, double max,
                            List<String> options, String section, Text label, Map<String, Text> optionLabels) {

        /** A value clamped/copied to this parameter, else the default. */
        public Object accept(@Nullable Object value) {
            // A missing value falls back to the default; a value of the wrong type also falls
            // back, so the result always fits the parameter's type.
            if (value == null) return defaultValue;
            return switch (type) {
                // INT values are rounded, limited to min..max and returned as Double, so resolved
                // numbers share one boxed type.
                case INT -> value instanceof Number n
                        ? (double) Mth.m_14036_(Math.round(n.doubleValue()), (long) min, (long) max)
                        : defaultValue;
                case NUMBER -> value instanceof Number n
                        ? Mth.m_14008_(n.doubleValue(), min, max) : defaultValue;
                case BOOL -> value instanceof Boolean ? value : defaultValue;
                // Any value is compared by its string form, integral numbers without ".0", so the
                // number 1 matches the option "1".
                case CHOICE -> options.contains(Expr.str(value))
                        ? Expr.str(value) : defaultValue;
                // Strings longer than 64 characters are replaced by the default, not truncated.
                case STRING -> value instanceof String s && s.length() <= 64 ? s : defaultValue;
            };
        }
    }

    /** A named material slot with its default block. */
    public record MaterialSlot(String id, ResourceLocation defaultBlock, boolean stairs, boolean slabs, Text label) {}

    /**
     * A rule set plus the parameter overrides a style applies when picking it.
     */
    public record StyleEntry(String ruleSet, Map<String, Object> params) {}

    /**
     * A style: palette and accent plus the building/path/terrain rule sets it
     * combines, each entry with its own parameter overrides. {@code accent} is
     * a 0xRRGGBB colour, or {@code null}.
     */
    public record Style(Map<String, ResourceLocation> palette, List<StyleEntry> buildings,
                        List<StyleEntry> paths, List<StyleEntry> terrain, @Nullable Integer accent) {}

    private final String id;
    private final String kind;
    private final Text name;
    private final Text description;
    private final List<Parameter> parameters;
    private final Map<String, MaterialSlot> materials;
    @Nullable
    private final String start;
    private final Map<String, List<Op>> rules;
    @Nullable
    private final Style style;
    private final String json;

    private RuleSet(String id, String kind, Text name, Text description, List<Parameter> parameters,
                    Map<String, MaterialSlot> materials, @Nullable String start,
                    Map<String, List<Op>> rules, @Nullable Style style, String json) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.description = description;
        this.parameters = parameters;
        this.materials = materials;
        this.start = start;
        this.rules = rules;
        this.style = style;
        this.json = json;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public Text name() {
        return name;
    }

    public Text description() {
        return description;
    }

    public List<Parameter> parameters() {
        return parameters;
    }

    @Nullable
    public Parameter parameter(String parameterId) {
        // A linear scan is used; parameter ids are unique in any RuleSet that parse returns.
        return parameters.stream().filter(p -> p.id().equals(parameterId)).findFirst().orElse(null);
    }

    public Map<String, MaterialSlot> materials() {
        return materials;
    }

    /** `null` for rule sets without rules. */
    @Nullable
    public String start() {
        return start;
    }

    @Nullable
    public List<Op> rule(String ruleName) {
        return rules.get(ruleName);
    }

    public Set<String> ruleNames() {
        return Collections.unmodifiableSet(rules.keySet());
    }

    @Nullable
    public Style style() {
        return style;
    }

    /**
     * The parsed JSON document, serialized again.
     */
    public String json() {
        return json;
    }

    /** A full parameter map: given values accepted and clamped, defaults filled. */
    public Map<String, Object> resolveParams(Map<String, Object> given) {
        // Keys follow parameter declaration order; entries in given that name no parameter are
        // dropped.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Parameter p : parameters) {
            result.put(p.id(), p.accept(given.get(p.id())));
        }
        return result;
    }

    /**
     * Parses a JSON document; the errors carry paths like
     * {@code "rules.wall[2].axis"}.
     *
     * @throws RuleSetException all problems at once (parse errors included);
     * nothing partial is returned.
     */
    public static RuleSet parse(String text) throws RuleSetException {
        // The size limit applies to characters before any parsing, so oversized input is rejected
        // without building a tree.
        if (text.length() > MAX_JSON_CHARS) {
            throw new RuleSetException(List.of("$: rule set larger than "
                    + MAX_JSON_CHARS + " characters"));
        }
        try {
            JsonElement root = JsonParser.parseString(text);
            // This throw is a RuleSetException rather than a JsonParseException, so the catch
            // below does not wrap it.
            if (!root.isJsonObject()) throw new RuleSetException(List.of("$: expected a JSON object"));
            return parse(root.getAsJsonObject());
        } catch (JsonParseException e) {
            throw new RuleSetException(List.of("$: invalid JSON: " + e.getMessage()));
        }
    }

    /**
     * @throws RuleSetException all problems at once;
     *                          nothing partial is returned.
     */
    public static RuleSet parse(JsonObject root) throws RuleSetException {
        ParseContext ctx = new ParseContext();
        JsonElement format = root.get("format");
        // The format must be a JSON number equal to FORMAT; a missing or non-numeric value gives
        // one "must be 1" error, and parsing carries on so later problems are still reported.
        if (format == null || !format.isJsonPrimitive() || !format.getAsJsonPrimitive().isNumber()
                || format.getAsInt() != FORMAT) {
            ctx.error("format", "must be " + FORMAT);
        }
        String id = ctx.string(root, "id", "$", true);
        if (id != null && !ID.matcher(id).matches()) {
            ctx.error("id", "only a-z, 0-9 and _ (1-64 characters)");
        }
        String kind = ctx.string(root, "kind", "$", true);
        Text name = text(root.get("name"), "name", ctx, true);
        Text description = text(root.get("description"), "description", ctx, false);

        List<Parameter> parameters = parameters(root, ctx);
        Map<String, MaterialSlot> materials = materials(root, ctx);

        Style style = null;
        String start = null;
        Map<String, List<Op>> rules = new LinkedHashMap<>();
        if (KIND_STYLE.equals(kind)) {
            style = style(root, ctx);
        }
        // Rules are parsed for every kind, styles included.
        boolean hasRules = root.has("rules") || root.has("start");
        if (KIND_BUILDING.equals(kind) && !hasRules) {
            ctx.error("rules", "a building rule set needs \"start\" and \"rules\"");
        }
        if (hasRules) {
            start = ctx.string(root, "start", "$", true);
            // putIfAbsent keeps the first path recorded for a rule name, so an unknown start rule
            // is reported under "start" only if no earlier reference used that name.
            if (start != null) ctx.ruleRefs.putIfAbsent(start, "start");
            JsonObject ruleObj = ctx.object(root.get("rules"), "rules");
            if (ruleObj != null) {
                for (String ruleName : ruleObj.keySet()) {
                    String path = "rules." + ruleName;
                    if (!NAME.matcher(ruleName).matches()) {
                        ctx.error(path, "rule names: letters, digits and _ (max 64)");
                    }
                    JsonArray ops = ctx.array(ruleObj.get(ruleName), path);
                    List<Op> list = new ArrayList<>();
                    if (ops != null) {
                        for (int i = 0; i < ops.size(); i++) {
                            list.add(Ops.parse(ops.get(i), path + "[" + i + "]", ctx));
                        }
                    }
                    // Each rule's op list is stored read-only even when ops failed to parse,
                    // because a document with any error is never returned.
                    rules.put(ruleName, List.copyOf(list));
                }
            }
        }

        // Kind-specific validators run after rules are parsed, so they can use the references
        // collected in ctx and add to the same error list.
        if (kind != null) {
            Validator validator = VALIDATORS.get(kind);
            if (validator != null) validator.validate(root, ctx);
        }

        // Deferred semantic checks — rules are all parsed now, so forward
        // references are fine.
        ctx.ruleRefs.forEach((rule, refPath) -> {
            if (!rules.containsKey(rule)) {
                ctx.error(refPath, "unknown rule '" + rule + "'");
            }
        });
        // Names a rule may read are the builtins, every parameter id, and names introduced by ops
        // anywhere in the document; an introduced name is known everywhere, not only after the op
        // that introduces it.
        Set<String> known = new LinkedHashSet<>(BUILTINS);
        parameters.forEach(p -> known.add(p.id()));
        known.addAll(ctx.introduced);
        ctx.varRefs.forEach((variable, refPath) -> {
            if (!known.contains(variable)) {
                ctx.error(refPath, "unknown variable '" + variable
                        + "' (parameters, op arguments or " + BUILTINS + ")");
            }
        });
        ctx.materialRefs.forEach((slot, refPath) -> {
            if (!materials.containsKey(slot)) {
                ctx.error(refPath, "unknown material slot '" + slot
                        + "' (declared: " + materials.keySet() + ")");
            }
        });

        // No RuleSet is built while any error exists, so callers never see a partly valid result.
        if (ctx.hasErrors()) throw new RuleSetException(ctx.errors());
        // Lists and maps are passed on read-only; json keeps the validated tree re-serialized, not
        // the input text, so whitespace and formatting are not preserved.
        return new RuleSet(id, kind, name, description, List.copyOf(parameters),
                Collections.unmodifiableMap(materials), start, Collections.unmodifiableMap(rules),
                style, root.toString());
    }

    // Parsing

    private static List<Parameter> parameters(JsonObject root, ParseContext ctx) {
        List<Parameter> result = new ArrayList<>();
        if (!root.has("parameters")) return result;
        JsonArray list = ctx.array(root.get("parameters"), "parameters");
        if (list == null) return result;
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String path = "parameters[" + i + "]";
            JsonObject p = ctx.object(list.get(i), path);
            if (p == null) continue;
            String pid = ctx.string(p, "id", path, true);
            String typeName = ctx.string(p, "type", path, true);
            // Without an id or type nothing more can be checked, so the entry is skipped; a
            // reserved or badly formed id is still added after its error.
            if (pid == null || typeName == null) continue;
            if (!NAME.matcher(pid).matches() || BUILTINS.contains(pid)) {
                ctx.error(path + ".id", "invalid or reserved parameter id '" + pid + "'");
            }
            // A duplicate id is recorded as an error but the entry is still added; parse then
            // fails as a whole.
            if (!ids.add(pid)) ctx.error(path + ".id", "duplicate parameter '" + pid + "'");
            ParamType type;
            try {
                // Type names are case-insensitive: "Int" and "INT" both resolve to INT.
                type = ParamType.valueOf(typeName.toUpperCase(java.util.Locale.ROOT));
            } catch (IllegalArgumentException e) {
                ctx.error(path + ".type", "unknown type '" + typeName
                        + "' (int, number, bool, choice, string)");
                continue;
            }
            // min defaults to 0 for every type and max to 256; both still apply to INT and NUMBER
            // values in accept.
            double min = number(p, "min", 0, path, ctx);
            double max = number(p, "max", 256, path, ctx);
            List<String> options = new ArrayList<>();
            Map<String, Text> optionLabels = new LinkedHashMap<>();
            if (type == ParamType.CHOICE) {
                JsonArray opts = ctx.array(p.get("options"), path + ".options");
                // Options are read as strings, so 1 and "1" count as the same option.
                if (opts != null) opts.forEach(o -> options.add(o.getAsString()));
                if (options.isEmpty()) ctx.error(path + ".options", "a choice needs options");
                if (p.has("labels")) {
                    JsonObject labels = ctx.object(p.get("labels"), path + ".labels");
                    if (labels != null) {
                        for (String key : labels.keySet()) {
                            optionLabels.put(key, text(labels.get(key), path + ".labels." + key, ctx, false));
                        }
                    }
                }
            }
            Object def = defaultValue(p.get("default"), type, path + ".default", ctx);
            // A parameter without a usable default is left out; its error is already recorded by
            // defaultValue.
            if (def == null) continue;
            if ((type == ParamType.INT || type == ParamType.NUMBER)
                    && (min > max || (double) def < min || (double) def > max)) {
                ctx.error(path + ".default", "default " + Expr.str(def)
                        + " outside min/max " + Expr.str(min) + ".." + Expr.str(max));
            }
            // For CHOICE the default is a String, since defaultValue uses getAsString for CHOICE
            // and STRING.
            if (type == ParamType.CHOICE && !options.contains((String) def)) {
                ctx.error(path + ".default", "default '" + def + "' is not one of the options " + options);
            }
            String section = p.has("section") ? p.get("section").getAsString() : "general";
            result.add(new Parameter(pid, type, def, min, max, List.copyOf(options), section,
                    text(p.get("label"), path + ".label", ctx, false), optionLabels));
        }
        return result;
    }

    /** A number field, or {@code fallback} when absent; a value of another type is an error. */
    private static double number(JsonObject obj, String key, double fallback, String path, ParseContext ctx) {
        JsonElement e = obj.get(key);
        if (e == null) return fallback;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        ctx.error(path + "." + key, "expected a number");
        return fallback;
    }

    @Nullable
    private static Object defaultValue(@Nullable JsonElement e, ParamType type, String path, ParseContext ctx) {
        if (e == null || !e.isJsonPrimitive()) {
            ctx.error(path, "missing default");
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return switch (type) {
            case INT, NUMBER -> {
                if (!p.isNumber()) {
                    ctx.error(path, "expected a number");
                    yield null;
                }
                // INT defaults are rounded and kept as Double: 2.4 becomes 2.0. Numbers of both
                // types are held as Double everywhere.
                yield type == ParamType.INT ? (double) Math.round(p.getAsDouble()) : p.getAsDouble();
            }
            case BOOL -> {
                if (!p.isBoolean()) {
                    ctx.error(path, "expected true or false");
                    yield null;
                }
                yield p.getAsBoolean();
            }
            // Any primitive is accepted for CHOICE and STRING; numbers and booleans become their
            // string form.
            case CHOICE, STRING -> p.getAsString();
        };
    }

    private static Map<String, MaterialSlot> materials(JsonObject root, ParseContext ctx) {
        Map<String, MaterialSlot> result = new LinkedHashMap<>();
        if (!root.has("materials")) return result;
        JsonArray list = ctx.array(root.get("materials"), "materials");
        if (list == null) return result;
        for (int i = 0; i < list.size(); i++) {
            String path = "materials[" + i + "]";
            JsonObject m = ctx.object(list.get(i), path);
            if (m == null) continue;
            String sid = ctx.string(m, "id", path, true);
            String def = ctx.string(m, "default", path, true);
            if (sid == null || def == null) continue;
            // "deco" is reserved, so a declared slot can never take that name.
            if (!NAME.matcher(sid).matches() || sid.equals("deco")) {
                ctx.error(path + ".id", "invalid or reserved slot id '" + sid + "'");
            }
            ResourceLocation block = ResourceLocation.m_135820_(def);
            // A null result marks a string that is not a valid resource location; the slot is
            // skipped so no MaterialSlot has a null block.
            if (block == null) {
                ctx.error(path + ".default", "invalid block id '" + def + "'");
                continue;
            }
            // The later duplicate still overwrites the earlier slot in the map; the error makes
            // parse fail regardless.
            if (result.containsKey(sid)) ctx.error(path + ".id", "duplicate material slot '" + sid + "'");
            // interned so equal slot ids share one string instance
            result.put(sid.intern(), new MaterialSlot(sid.intern(), block,
                    !m.has("stairs") || m.get("stairs").getAsBoolean(),
                    !m.has("slabs") || m.get("slabs").getAsBoolean(),
                    text(m.get("label"), path + ".label", ctx, false)));
        }
        return result;
    }

    private static Style style(JsonObject root, ParseContext ctx) {
        Map<String, ResourceLocation> palette = new LinkedHashMap<>();
        if (root.has("palette")) {
            JsonObject obj = ctx.object(root.get("palette"), "palette");
            if (obj != null) {
                for (String slot : obj.keySet()) {
                    ResourceLocation block = ResourceLocation.m_135820_(obj.get(slot).getAsString());
                    if (block == null) {
                        ctx.error("palette." + slot, "invalid block id");
                        continue;
                    }
                    // interned like material slots
                    palette.put(slot.intern(), block);
                }
            }
        }
        Integer accent = null;
        if (root.has("accent")) {
            try {
                // A leading or embedded "#" is dropped, so "#a0522d" and "a0522d" give the same
                // value, 0xA0522D. Unsigned parsing also accepts eight hex digits without
                // overflowing to an error.
                accent = Integer.parseUnsignedInt(
                        root.get("accent").getAsString().replace("#", ""), 16);
            } catch (NumberFormatException e) {
                ctx.error("accent", "expected a colour like \"#a0522d\"");
            }
        }
        return new Style(palette,
                entries(root, "buildings", ctx), entries(root, "paths", ctx),
                entries(root, "terrain", ctx), accent);
    }

    private static List<StyleEntry> entries(JsonObject root, String key, ParseContext ctx) {
        List<StyleEntry> result = new ArrayList<>();
        if (!root.has(key)) return result;
        JsonArray list = ctx.array(root.get(key), key);
        if (list == null) return result;
        for (int i = 0; i < list.size(); i++) {
            JsonElement e = list.get(i);
            // A bare string entry names a rule set with no overrides; numbers and booleans here
            // are turned into their string form too.
            if (e.isJsonPrimitive()) {
                result.add(new StyleEntry(e.getAsString(), Map.of()));
                continue;
            }
            String path = key + "[" + i + "]";
            JsonObject obj = ctx.object(e, path);
            if (obj == null) continue;
            String ruleSet = ctx.string(obj, "id", path, true);
            Map<String, Object> params = new LinkedHashMap<>();
            // A "params" value that is not an object is ignored without an error; a param value
            // that is not a scalar is an error.
            if (obj.has("params") && obj.get("params").isJsonObject()) {
                obj.getAsJsonObject("params").entrySet().forEach(p -> {
                    if (p.getValue().isJsonPrimitive()) params.put(p.getKey(), jsonValue(p.getValue()));
                    else ctx.error(path + ".params." + p.getKey(), "expected a number, boolean or string");
                });
            }
            // An object entry without an id is dropped after its error is recorded.
            if (ruleSet != null) result.add(new StyleEntry(ruleSet, params));
        }
        return result;
    }

    /** A plain JSON scalar as a parameter override value. */
    public static Object jsonValue(JsonElement e) {
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Numbers become Double, matching how defaults and accept treat numeric parameters; a
        // non-primitive element throws from getAsJsonPrimitive.
        return p.isNumber() ? p.getAsDouble() : p.isBoolean() ? p.getAsBoolean() : p.getAsString();
    }

    private static Text text(@Nullable JsonElement e, String path, ParseContext ctx, boolean required) {
        if (e == null) {
            if (required) ctx.error(path, "missing (e.g. {\"en_us\": \"...\", \"de_de\": \"...\"})");
            return Text.EMPTY;
        }
        // A bare string counts as English text only.
        if (e.isJsonPrimitive()) return new Text(Map.of("en_us", e.getAsString()));
        JsonObject obj = ctx.object(e, path);
        if (obj == null) return Text.EMPTY;
        Map<String, String> map = new LinkedHashMap<>();
        // Language keys are lower-cased so "en_US" and "en_us" match the lower-cased lookup in
        // Text.
        obj.entrySet().forEach(entry -> {
            if (entry.getValue().isJsonPrimitive()) {
                map.put(entry.getKey().toLowerCase(java.util.Locale.ROOT), entry.getValue().getAsString());
            } else {
                ctx.error(path + "." + entry.getKey(), "expected a string");
            }
        });
        // Map.copyOf rejects duplicate keys, but keys that differ only in case have already
        // collapsed to one entry in the LinkedHashMap, so the last one wins.
        return new Text(Map.copyOf(map));
    }
}
