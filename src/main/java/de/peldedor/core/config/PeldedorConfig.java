package de.peldedor.core.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

import java.util.List;
import java.util.function.BiFunction;

/**
 * A mod's options, collected into one server and one client {@link ForgeConfigSpec}. Make it with
 * {@link #create}, add the options, then call {@link #register()} once, from the mod constructor.
 *
 * <p>Keys are dotted ({@code placement.cost}): every part but the last is a section, the last is
 * the option's name there. The description becomes the option's comment in the config file.
 */
public final class PeldedorConfig {

    private final ForgeConfigSpec.Builder server = new ForgeConfigSpec.Builder();
    private final ForgeConfigSpec.Builder client = new ForgeConfigSpec.Builder();

    private PeldedorConfig() {
    }

    /** The mod-loading context knows the mod, so the id only names the caller. */
    public static PeldedorConfig create(String modId) {
        return new PeldedorConfig();
    }

    public ConfigOption<Boolean> serverBool(String key, boolean def, String desc) {
        return add(true, key, desc, (b, name) -> b.define(name, def));
    }

    public ConfigOption<Integer> serverInt(String key, int def, int min, int max, String desc) {
        return add(true, key, desc, (b, name) -> b.defineInRange(name, def, min, max));
    }

    public <E extends Enum<E>> ConfigOption<E> serverEnum(String key, E def, String desc) {
        return add(true, key, desc, (b, name) -> b.defineEnum(name, def));
    }

    /** A list of strings; a file value holding anything but strings keeps the default. */
    public ConfigOption<List<String>> serverStringList(String key, List<String> def, String desc) {
        // The validator checks each element; non-strings make the file value fall back to the
        // default.
        return add(true, key, desc, (b, name) -> b.defineList(name, def, o -> o instanceof String));
    }

    /**
     * A client option. {@code inWorld}: the option governs something drawn in the world
     * (placement preview, plan holograms) rather than on the screen (HUD, planning table map).
     */
    public ConfigOption<Boolean> clientBool(String key, boolean def, String desc, boolean inWorld) {
        // Only client options get the note; server descriptions go in unchanged.
        return add(false, key, worldNote(desc, inWorld), (b, name) -> b.define(name, def));
    }

    /** An integer client option in min..max; for {@code inWorld} see {@link #clientBool}. */
    public ConfigOption<Integer> clientInt(String key, int def, int min, int max, String desc, boolean inWorld) {
        return add(false, key, worldNote(desc, inWorld), (b, name) -> b.defineInRange(name, def, min, max));
    }

    /**
     * Builds the specs and registers them with the mod-loading context: the server spec as a
     * SERVER config, the client spec as a CLIENT config.
     */
    public void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, server.build());
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, client.build());
    }

    private static String worldNote(String desc, boolean inWorld) {
        // Example: "Show previews" with inWorld becomes "Show previews (Drawn in the world.)".
        return inWorld ? desc + " (Drawn in the world.)" : desc;
    }

    private <T> ConfigOption<T> add(boolean isServer, String key, String desc,
                                    BiFunction<ForgeConfigSpec.Builder, String, ForgeConfigSpec.ConfigValue<?>> define) {
        // Each option goes to exactly one spec, picked by isServer.
        ForgeConfigSpec.Builder b = isServer ? server : client;
        int dot = key.lastIndexOf('.');
        // Example: "placement.cost" gives section "placement" and name "cost"; a key without a dot
        // gives no section and the whole key as name.
        String section = dot < 0 ? "" : key.substring(0, dot);
        if (!section.isEmpty()) b.push(section);
        // The comment is set just before the define, so it attaches to this option only.
        ForgeConfigSpec.ConfigValue<?> value = define.apply(b.comment(desc), key.substring(dot + 1));
        // push splits a dotted section into levels, so "a.b" pushes two and two must be popped to
        // return to the root.
        if (!section.isEmpty()) b.pop(section.split("\\.").length);
        return new ConfigOption<>(key, value);
    }
}
