// Stand-in for Minecraft 1.20.1: Biomes, the keys of vanilla biomes. bootstrap fills the biome registry with every vanilla biome and plausible climate values and colours.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registers climate values and colours under vanilla biome names in a given biome registry, and
 * does nothing when plains is already there. The game's class only declares a ResourceKey for each
 * vanilla biome and registers nothing; this stub keeps just the plains key and builds the Biome
 * objects itself.
 */
public final class Biomes {
    /** PLAINS */
    public static final ResourceKey<Biome> f_48202_ = key("plains");

    private static final int WATER = 0x3F76E4;
    private static final int COLD_WATER = 0x3D57D6;
    private static final int FROZEN_WATER = 0x3938C9;
    private static final int BADLANDS_GRASS = 0x90814D;
    private static final int BADLANDS_FOLIAGE = 0x9E814D;

    private Biomes() {}

    private static ResourceKey<Biome> key(String id) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id));
    }

    /** Registers every vanilla biome in the registry (once). */
    public static synchronized void bootstrap(Registry<Biome> registry) {
        if (registry.containsKey(f_48202_.m_135782_())) return;
        add(registry, "the_void", 0.5F, 0.5F, WATER);
        add(registry, "plains", 0.8F, 0.4F, WATER);
        add(registry, "sunflower_plains", 0.8F, 0.4F, WATER);
        add(registry, "snowy_plains", 0.0F, 0.5F, WATER);
        add(registry, "ice_spikes", 0.0F, 0.5F, WATER);
        add(registry, "desert", 2.0F, 0.0F, WATER);
        // Swamp grass here is one fixed colour, whereas the game picks swamp grass between two
        // greens from noise at each column.
        Registry.register(registry, "swamp", new Biome(0.8F, 0.9F, 0x617B64, 0x6A7039, 0x6A7039, false));
        Registry.register(registry, "mangrove_swamp", new Biome(0.8F, 0.9F, 0x3A7A6A, 0x6A7039, 0x8DB127, false));
        add(registry, "forest", 0.7F, 0.8F, WATER);
        add(registry, "flower_forest", 0.7F, 0.8F, WATER);
        add(registry, "birch_forest", 0.6F, 0.6F, WATER);
        Registry.register(registry, "dark_forest", new Biome(0.7F, 0.8F, WATER, -1, -1, true));
        add(registry, "old_growth_birch_forest", 0.6F, 0.6F, WATER);
        add(registry, "old_growth_pine_taiga", 0.3F, 0.8F, WATER);
        add(registry, "old_growth_spruce_taiga", 0.25F, 0.8F, WATER);
        add(registry, "taiga", 0.25F, 0.8F, WATER);
        add(registry, "snowy_taiga", -0.5F, 0.4F, COLD_WATER);
        add(registry, "savanna", 2.0F, 0.0F, WATER);
        add(registry, "savanna_plateau", 2.0F, 0.0F, WATER);
        add(registry, "windswept_hills", 0.2F, 0.3F, WATER);
        add(registry, "windswept_gravelly_hills", 0.2F, 0.3F, WATER);
        add(registry, "windswept_forest", 0.2F, 0.3F, WATER);
        add(registry, "windswept_savanna", 2.0F, 0.0F, WATER);
        add(registry, "jungle", 0.95F, 0.9F, WATER);
        add(registry, "sparse_jungle", 0.95F, 0.8F, WATER);
        add(registry, "bamboo_jungle", 0.95F, 0.9F, WATER);
        for (String id : new String[]{"badlands", "eroded_badlands", "wooded_badlands"}) {
            Registry.register(registry, id, new Biome(2.0F, 0.0F, WATER, BADLANDS_GRASS, BADLANDS_FOLIAGE, false));
        }
        add(registry, "meadow", 0.5F, 0.8F, 0x0E4ECF);
        Registry.register(registry, "cherry_grove", new Biome(0.5F, 0.8F, 0x5DB7EF, 0xB6DB61, 0xB6DB61, false));
        add(registry, "grove", -0.2F, 0.8F, WATER);
        add(registry, "snowy_slopes", -0.3F, 0.9F, WATER);
        add(registry, "frozen_peaks", -0.7F, 0.9F, WATER);
        add(registry, "jagged_peaks", -0.7F, 0.9F, WATER);
        add(registry, "stony_peaks", 1.0F, 0.3F, WATER);
        add(registry, "river", 0.5F, 0.5F, WATER);
        add(registry, "frozen_river", 0.0F, 0.5F, FROZEN_WATER);
        add(registry, "beach", 0.8F, 0.4F, WATER);
        add(registry, "snowy_beach", 0.05F, 0.3F, COLD_WATER);
        add(registry, "stony_shore", 0.2F, 0.3F, WATER);
        add(registry, "warm_ocean", 0.5F, 0.5F, 0x43D5EE);
        add(registry, "lukewarm_ocean", 0.5F, 0.5F, 0x45ADF2);
        add(registry, "deep_lukewarm_ocean", 0.5F, 0.5F, 0x45ADF2);
        add(registry, "ocean", 0.5F, 0.5F, WATER);
        add(registry, "deep_ocean", 0.5F, 0.5F, WATER);
        add(registry, "cold_ocean", 0.5F, 0.5F, COLD_WATER);
        add(registry, "deep_cold_ocean", 0.5F, 0.5F, COLD_WATER);
        add(registry, "frozen_ocean", 0.0F, 0.5F, FROZEN_WATER);
        add(registry, "deep_frozen_ocean", 0.5F, 0.5F, FROZEN_WATER);
        add(registry, "mushroom_fields", 0.9F, 1.0F, WATER);
        add(registry, "dripstone_caves", 0.8F, 0.4F, WATER);
        add(registry, "lush_caves", 0.5F, 0.5F, WATER);
        add(registry, "deep_dark", 0.8F, 0.4F, WATER);
        for (String id : new String[]{"nether_wastes", "soul_sand_valley", "crimson_forest", "warped_forest", "basalt_deltas"}) {
            add(registry, id, 2.0F, 0.0F, WATER);
        }
        for (String id : new String[]{"the_end", "end_highlands", "end_midlands", "small_end_islands", "end_barrens"}) {
            add(registry, id, 0.5F, 0.5F, WATER);
        }
    }

    private static void add(Registry<Biome> registry, String id, float temperature, float downfall, int water) {
        Registry.register(registry, id, new Biome(temperature, downfall, water, -1, -1, false));
    }
}
