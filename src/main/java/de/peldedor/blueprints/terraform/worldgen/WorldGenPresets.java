/*
 * Builds the list of world-gen entries a player can choose from, reading the server's placed and
 * configured features, structures and biomes, plus the listed template ids. Each id passes through
 * add, which drops ids the config deny-list names, either exactly or by namespace, and attaches
 * the mod's display name. Configured features that a placed feature already uses are skipped so
 * that they are not listed twice. Nothing is listed while presets are disabled.
 */
package de.peldedor.blueprints.terraform.worldgen;

import de.peldedor.blueprints.BlueprintsConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.fml.ModList;

/**
 * Lists the world-gen entries from the server's registries, filtered by
 * {@link BlueprintsConfig#TERRAFORM_WORLDGEN_DENY}.
 */
public final class WorldGenPresets {
    private WorldGenPresets() {
    }

    /**
     * True when world-gen presets are enabled in the config.
     */
    public static boolean enabled() {
        return BlueprintsConfig.TERRAFORM_WORLDGEN_PRESETS.get();
    }

    /** Deny-list check for entry ids and for whole namespaces. */
    public static boolean denied(String id) {
        // An exact id match denies the entry; otherwise its namespace is checked, so "foo:bar" is
        // blocked by "foo:bar" or by "foo".
        List<? extends String> deny = BlueprintsConfig.TERRAFORM_WORLDGEN_DENY.get();
        if (deny.contains(id)) {
            return true;
        }
        int colon = id.indexOf(':');
        // Without a colon, or with one at index 0, the namespace counts as minecraft, so denying
        // "minecraft" also blocks such ids.
        String ns = colon > 0 ? id.substring(0, colon) : "minecraft";
        return deny.contains(ns);
    }

    /**
     * Display name of a mod by namespace. Falls back to the namespace itself
     * when there is no mod list or the mod is not loaded.
     */
    public static String modName(String namespace) {
        if (namespace.equals("minecraft")) {
            return "Minecraft";
        }
        // If there is no mod list, the raw namespace is used as the name.
        if (ModList.get() == null) {
            return namespace;
        }
        return ModList.get().getModContainerById(namespace)
                .map(container -> container.getModInfo().getDisplayName())
                .orElse(namespace);
    }

    /** Builds the complete list from the registries. */
    public static List<WorldGenEntry> list(MinecraftServer server) {
        List<WorldGenEntry> out = new ArrayList<>();
        if (!enabled()) {
            return out;
        }
        RegistryAccess.Frozen access = server.m_206579_();

        // Placed features carry their configuration; the configured features
        // they use are remembered so they are not listed twice.
        Registry<PlacedFeature> placed = access.m_175515_(Registries.f_256988_);
        Set<ResourceLocation> coveredConfigured = new HashSet<>();
        for (ResourceLocation id : placed.m_6566_()) {
            PlacedFeature pf = placed.m_7745_(id);
            // Ids whose lookup gives null are skipped.
            if (pf == null) {
                continue;
            }
            // The category uses the path of the feature type's registry id, or an empty string
            // when the type has none.
            ResourceLocation type = BuiltInRegistries.f_256810_.m_7981_(pf.f_191775_().m_203334_().f_65377_());
            // Only a configured feature that yields a key is remembered; one without a key is not
            // found again in the second loop.
            pf.f_191775_().m_203543_().ifPresent(key -> coveredConfigured.add(key.m_135782_()));
            add(out, id, WorldGenEntry.Kind.FEATURE,
                    WorldGenEntry.featureCategory(id.m_135815_(), type == null ? "" : type.m_135815_()));
        }
        // Configured features without a placed entry.
        Registry<ConfiguredFeature<?, ?>> configured = access.m_175515_(Registries.f_256911_);
        for (ResourceLocation id : configured.m_6566_()) {
            // Also skipped when the placed registry reports the same id, because that id is
            // already listed as FEATURE.
            if (coveredConfigured.contains(id) || placed.m_7804_(id)) {
                continue;
            }
            ConfiguredFeature<?, ?> cf = configured.m_7745_(id);
            ResourceLocation type = cf == null ? null : BuiltInRegistries.f_256810_.m_7981_(cf.f_65377_());
            add(out, id, WorldGenEntry.Kind.CONFIGURED,
                    WorldGenEntry.featureCategory(id.m_135815_(), type == null ? "" : type.m_135815_()));
        }
        Registry<Structure> structures = access.m_175515_(Registries.f_256944_);
        for (ResourceLocation id : structures.m_6566_()) {
            add(out, id, WorldGenEntry.Kind.STRUCTURE, "structure");
        }
        // Template ids are listed with the fixed category "template", with no registry lookup.
        server.m_236738_().m_230355_().forEach(id -> add(out, id, WorldGenEntry.Kind.TEMPLATE, "template"));
        Registry<Biome> biomes = access.m_175515_(Registries.f_256952_);
        for (ResourceLocation id : biomes.m_6566_()) {
            add(out, id, WorldGenEntry.Kind.BIOME, "biome");
        }
        // Sorted by kind, then entries whose vanilla() is true come first, since false sorts
        // before true, then by id.
        out.sort(Comparator.comparing(WorldGenEntry::kind)
                .thenComparing(e -> !e.vanilla())
                .thenComparing(WorldGenEntry::id));
        return out;
    }

    private static void add(List<WorldGenEntry> out, ResourceLocation id, WorldGenEntry.Kind kind,
                            String category) {
        String s = id.toString();
        if (denied(s)) {
            return;
        }
        // The namespace is stored both raw and as a display name.
        out.add(new WorldGenEntry(s, id.m_135827_(), modName(id.m_135827_()), kind, category));
    }
}
