/*
 * Keeps two maps of parsed terrain tool definitions: built-ins loaded lazily from bundled json
 * resources on first access, and an external map replaced wholesale by syncFrom or setExternal.
 * get, all and forStyle consult external entries over built-ins, so an external set with a
 * built-in id hides that built-in. init hooks a terrain validator into RuleSet that reruns
 * TerrainRuleSet.parse and splits its path-prefixed exception messages into a path and a message.
 */
package de.peldedor.blueprints.terraform;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import de.peldedor.blueprints.grammar.RuleSet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Terrain tool rule sets: bundled built-ins plus external sets, which take
 * precedence over built-ins with the same id.
 */
public final class TerrainRuleSets {

    private static final Logger LOG = LogUtils.getLogger();

    /** The bundled tool definitions, shipped as ordinary rule set json. */
    public static final List<String> BUILTIN = List.of(
        "terrain_flatten", "terrain_hill", "terrain_hollow", "terrain_smooth",
        "terrain_terraces", "terrain_cliff", "terrain_crag", "terrain_lake",
        "terrain_pond", "terrain_river", "terrain_canal", "terrain_corridor",
        "terrain_tunnel", "terrain_vegetation", "terrain_zen_garden",
        "terrain_koi_pond", "terrain_chinese_canal", "terrain_alpine_meadows",
        "terrain_olive_terraces", "terrain_milpa_terraces", "terrain_cenote",
        "terrain_nile_river", "terrain_fjord_cliff", "terrain_dwarven_hall",
        "terrain_industrial_canal", "terrain_moorish_channel", "terrain_biome",
        "terrain_earth_canal", "terrain_modern_canal");

    /**
     * Null until the first call to builtins(); afterwards it holds whatever loaded, with failed
     * ids absent.
     */
    private static Map<String, TerrainRuleSet> builtins;
    private static final Map<String, TerrainRuleSet> external = new LinkedHashMap<>();

    private TerrainRuleSets() {
    }

    /**
     * Each listed id is read from its resource path and parsed; a missing or invalid file is
     * logged and skipped, and the map is assigned even when partial, so a failed id is never
     * retried.
     */
    private static synchronized Map<String, TerrainRuleSet> builtins() {
        if (builtins == null) {
            Map<String, TerrainRuleSet> map = new LinkedHashMap<>();
            for (String id : BUILTIN) {
                String path = "/data/architectblueprints/rulesets/" + id + ".json";
                try (InputStream in = TerrainRuleSets.class.getResourceAsStream(path)) {
                    if (in == null) {
                        LOG.error("Terrain rule set {} is missing", path);
                        continue;
                    }
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    map.put(id, TerrainRuleSet.parse(json));
                } catch (Exception e) {
                    LOG.error("Terrain rule set {} is invalid: {}", path, e.getMessage());
                }
            }
            builtins = map;
        }
        return builtins;
    }

    @Nullable
    public static TerrainRuleSet get(String id) {
        TerrainRuleSet set = external.get(id);
        return set != null ? set : builtins().get(id);
    }

    public static List<TerrainRuleSet> all() {
        // Built-ins go in first and putAll overwrites same-id entries, so an override keeps the
        // built-in's position while externals with new ids follow in their own order.
        Map<String, TerrainRuleSet> map = new LinkedHashMap<>(builtins());
        map.putAll(external);
        return new ArrayList<>(map.values());
    }

    /** All terrain rule sets bound to a style. */
    public static List<TerrainRuleSet> forStyle(String style) {
        // Sets with no style never match, because equals against null is false.
        return all().stream().filter(r -> style.equals(r.style)).toList();
    }

    /** Registers the validator that reports terrain rule set errors with their json path. */
    public static void init() {
        RuleSet.registerValidator("terrain", (root, ctx) -> {
            try {
                TerrainRuleSet.parse(root);
            } catch (IllegalArgumentException | IllegalStateException | ClassCastException
                | NullPointerException e) {
                // A message like "$.parameters[2].type: unknown type "x"" is reported at path
                // "parameters[2].type" with text "unknown type "x""; a message not starting with
                // "$", including a null message rendered as "null", is reported at path "tool".
                String msg = String.valueOf(e.getMessage());
                int colon = msg.indexOf(": ");
                String path = colon > 0 && msg.startsWith("$") ? msg.substring(0, colon) : "$";
                path = path.startsWith("$.") ? path.substring(2) : path.equals("$") ? "tool" : path;
                ctx.error(path, colon > 0 ? msg.substring(colon + 2) : msg);
            }
        });
    }

    /** Replaces the external sets with the terrain sets among the given rule sets. */
    public static void syncFrom(Collection<RuleSet> sets) {
        List<TerrainRuleSet> terrain = new ArrayList<>();
        for (RuleSet set : sets) {
            if (!"terrain".equals(set.kind())) {
                continue;
            }
            try {
                // Each terrain set is re-parsed from its json text; one that fails is logged and
                // left out without stopping the rest.
                terrain.add(TerrainRuleSet.parse(JsonParser.parseString(set.json()).getAsJsonObject()));
            } catch (RuntimeException e) {
                LOG.warn("Terrain rule set {} not usable: {}", set.id(), e.getMessage());
            }
        }
        setExternal(terrain);
    }

    public static synchronized void setExternal(Collection<TerrainRuleSet> sets) {
        // Clearing first means sets missing from the new collection stop overriding built-ins;
        // with repeated ids the later one wins.
        external.clear();
        for (TerrainRuleSet s : sets) {
            external.put(s.id, s);
        }
    }
}
