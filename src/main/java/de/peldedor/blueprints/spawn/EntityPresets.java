/*
 * Loads entity presets from JSON files in two places, the mod's own packaged data folder and a
 * user folder under the game directory, and writes new presets into the user folder. all() puts
 * the built-in list first, then the user list. loadDir reads each .json file in name order and
 * passes its text to parse. parse builds the entries through EntityDesign.fromJson and fills the
 * preset's defaults. A file that cannot be read or parsed is logged and skipped, so one bad file
 * does not drop the others, and save writes through toJson in a shape parse reads back.
 */
package de.peldedor.blueprints.spawn;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.peldedor.blueprints.grammar.RuleSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModFileInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Groups of entities loaded from JSON: a pool of species plus a count. Built-in presets ship with the mod,
 * the player's own live in {@code <gamedir>/entity_presets/}.
 */
public final class EntityPresets {

    private static final Logger LOG = LoggerFactory.getLogger("ArchitectBlueprints/EntityPresets");
    /**
     * Pretty printing keeps saved presets readable, and with HTML escaping off, characters such as
     * < or ' in a name are written as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * @param entries      the species on offer, each with its own overlay and weight
     * @param count        how many this preset places
     * @param groupSize    members per group
     * @param randomVariants default for entries that do not set it themselves
     */
    public record Preset(String id, String name, String nameDe, boolean builtIn,
                         @Nullable String requires, List<EntityDesign> entries,
                         int count, int groupSize, boolean randomVariants, Map<String, String> names) {

        /**
         * A non-null result from RuleSet.Text.lookup over the names map wins; otherwise a language
         * starting with "de" gets nameDe when it is non-empty, and any other language gets name,
         * e.g. "de_de" with no names and nameDe "Herde" gives "Herde".
         */
        public String displayName(String lang) {
            String text = RuleSet.Text.lookup(names, lang);
            if (text != null) return text;
            return lang.startsWith("de") && !nameDe.isEmpty() ? nameDe : name;
        }

        /**
         * Also true while ModList.get() returns null, so a preset that requires a mod is only
         * hidden once the mod list exists and lacks that mod.
         */
        public boolean available() {
            return requires == null || requires.isEmpty()
                    || ModList.get() == null || ModList.get().isLoaded(requires);
        }
    }

    private EntityPresets() {}

    public static Path userDir() {
        return FMLPaths.GAMEDIR.get().resolve("entity_presets");
    }

    public static List<Preset> all() {
        List<Preset> list = new ArrayList<>(builtIn());
        list.addAll(loadDir(userDir(), false));
        return list;
    }

    public static List<Preset> builtIn() {
        // Without the mod list or this mod's file entry there are no built-ins, not an error.
        IModFileInfo info = ModList.get() == null ? null : ModList.get().getModFileById("architectblueprints");
        if (info == null) return List.of();
        Path dir = info.getFile().findResource("data", "architectblueprints", "entity_presets");
        return loadDir(dir, true);
    }

    private static List<Preset> loadDir(@Nullable Path dir, boolean builtIn) {
        List<Preset> out = new ArrayList<>();
        // A missing folder, such as a user folder never saved to, yields an empty list.
        if (dir == null || !Files.isDirectory(dir)) return out;
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting by path makes the order of presets stable.
            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                try {
                    String id = f.getFileName().toString();
                    // The id is the file name without its five-character ".json" suffix:
                    // "herd.json" gives "herd".
                    out.add(parse(id.substring(0, id.length() - 5),
                            Files.readString(f, StandardCharsets.UTF_8), builtIn));
                } catch (Exception e) {
                    // A per-file failure, including a missing "entries" array, skips only that
                    // file.
                    LOG.warn("Skipping entity preset {}: {}", f, e.toString());
                }
            }
        } catch (IOException e) {
            LOG.warn("Cannot list entity presets in {}: {}", dir, e.toString());
        }
        return out;
    }

    public static Preset parse(String id, String json, boolean builtIn) throws Exception {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        List<EntityDesign> entries = new ArrayList<>();
        // The preset-level randomVariants flag is only a default for the entries.
        boolean random = o.has("randomVariants") && o.get("randomVariants").getAsBoolean();
        for (JsonElement e : o.getAsJsonArray("entries")) {
            EntityDesign d = EntityDesign.fromJson(e.getAsJsonObject());
            // An entry that sets randomVariants itself keeps its own value, even false; the others
            // are set to true when the preset says so.
            if (random && !e.getAsJsonObject().has("randomVariants")) d.randomVariants = true;
            entries.add(d);
        }
        // Defaults: name falls back to the id, count to the number of entries (three entries and
        // no count give 3), groupSize to 1, and name_de to an empty string.
        String name = o.has("name") ? o.get("name").getAsString() : id;
        return new Preset(id, name, o.has("name_de") ? o.get("name_de").getAsString() : "", builtIn,
                o.has("requires") ? o.get("requires").getAsString() : null, entries,
                o.has("count") ? o.get("count").getAsInt() : entries.size(),
                o.has("groupSize") ? o.get("groupSize").getAsInt() : 1, random, names(o));
    }

    private static Map<String, String> names(JsonObject o) {
        Map<String, String> map = new LinkedHashMap<>();
        if (o.has("names") && o.get("names").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("names").entrySet()) {
                // Only primitive values are kept; nested objects or arrays are ignored, and file
                // order is preserved.
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
            }
        }
        return map;
    }

    /**
     * Writes only name, count, groupSize and entries, so requires, name_de, names and a
     * preset-level randomVariants are not saved.
     */
    public static String toJson(String name, List<EntityDesign> entries, int count, int groupSize) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("count", count);
        o.addProperty("groupSize", groupSize);
        JsonArray arr = new JsonArray();
        for (EntityDesign d : entries) arr.add(d.toJson());
        o.add("entries", arr);
        return GSON.toJson(o);
    }

    /** Writes the preset to the user directory and returns the file. */
    public static Path save(String name, List<EntityDesign> entries, int count, int groupSize) throws IOException {
        Path dir = userDir();
        Files.createDirectories(dir);
        // Example: "My Herd!" becomes "my herd!", then "my_herd_" after runs of other characters
        // turn into one underscore, then "my_herd" once edge underscores are trimmed.
        String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "_")
                .replaceAll("^_+|_+$", "");
        // A name with no usable characters, such as "!!!", is saved as preset.json.
        if (slug.isEmpty()) slug = "preset";
        Path file = dir.resolve(slug + ".json");
        // A second preset whose name gives the same slug overwrites the earlier file.
        Files.writeString(file, toJson(name, entries, count, groupSize), StandardCharsets.UTF_8);
        return file;
    }
}
