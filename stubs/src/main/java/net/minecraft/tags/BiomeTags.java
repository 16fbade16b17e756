// Stand-in for Minecraft 1.20.1: BiomeTags, the biome tags the mod tests, holding their vanilla biomes (by id).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Biome tags here are filled from the vanilla biome ids written in this class rather than from
 * data packs as in the game.
 */
public final class BiomeTags {
    /** IS_DEEP_OCEAN */
    public static final TagKey<Biome> f_207602_ = create("is_deep_ocean").addIds("deep_lukewarm_ocean", "deep_ocean",
            "deep_cold_ocean", "deep_frozen_ocean");
    /** IS_OCEAN */
    public static final TagKey<Biome> f_207603_ = create("is_ocean").addIds("warm_ocean", "lukewarm_ocean",
            "deep_lukewarm_ocean", "ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean", "frozen_ocean", "deep_frozen_ocean");
    /** IS_BEACH */
    public static final TagKey<Biome> f_207604_ = create("is_beach").addIds("beach", "snowy_beach");
    /** IS_RIVER (read with IS_OCEAN as water: "ocean/river before the land climates") */
    public static final TagKey<Biome> f_207605_ = create("is_river").addIds("river", "frozen_river");
    /** IS_BADLANDS */
    public static final TagKey<Biome> f_207607_ = create("is_badlands").addIds("badlands", "eroded_badlands", "wooded_badlands");
    /** IS_TAIGA */
    public static final TagKey<Biome> f_207609_ = create("is_taiga").addIds("taiga", "snowy_taiga",
            "old_growth_pine_taiga", "old_growth_spruce_taiga");
    /** IS_JUNGLE */
    public static final TagKey<Biome> f_207610_ = create("is_jungle").addIds("jungle", "sparse_jungle", "bamboo_jungle");
    /** IS_FOREST */
    public static final TagKey<Biome> f_207611_ = create("is_forest").addIds("forest", "flower_forest", "birch_forest",
            "old_growth_birch_forest", "dark_forest", "grove");
    /** IS_NETHER */
    public static final TagKey<Biome> f_207612_ = create("is_nether").addIds("nether_wastes", "soul_sand_valley",
            "crimson_forest", "warped_forest", "basalt_deltas");
    /** IS_END */
    public static final TagKey<Biome> f_215818_ = create("is_end").addIds("the_end", "end_highlands", "end_midlands",
            "small_end_islands", "end_barrens");

    private BiomeTags() {}

    private static TagKey<Biome> create(String id) {
        return TagKey.create(Registries.f_256952_, new ResourceLocation(id));
    }
}
