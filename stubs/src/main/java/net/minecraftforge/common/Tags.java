// Stand-in for Forge 47: Tags, the forge:* tags the mod tests, holding their vanilla members (by id).
package net.minecraftforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {}

    public static final class Blocks {
        /**
         * The members are a fixed list of vanilla ids here, whereas in Forge a tag's contents come
         * from the loaded data packs, so other mods can add to it.
         */
        public static final TagKey<Block> ORES = TagKey.create(Registries.f_256747_, new ResourceLocation("forge", "ores"))
                .addIds("coal_ore", "deepslate_coal_ore", "copper_ore", "deepslate_copper_ore", "iron_ore",
                        "deepslate_iron_ore", "gold_ore", "deepslate_gold_ore", "nether_gold_ore", "redstone_ore",
                        "deepslate_redstone_ore", "lapis_ore", "deepslate_lapis_ore", "diamond_ore", "deepslate_diamond_ore",
                        "emerald_ore", "deepslate_emerald_ore", "nether_quartz_ore", "ancient_debris");

        private Blocks() {}
    }

    public static final class Biomes {
        public static final TagKey<Biome> IS_DESERT = create("is_desert").addIds("desert");
        public static final TagKey<Biome> IS_MUSHROOM = create("is_mushroom").addIds("mushroom_fields");
        public static final TagKey<Biome> IS_SNOWY = create("is_snowy").addIds("snowy_plains", "ice_spikes", "snowy_taiga",
                "snowy_beach", "grove", "snowy_slopes", "jagged_peaks", "frozen_peaks", "frozen_river", "frozen_ocean",
                "deep_frozen_ocean");
        public static final TagKey<Biome> IS_SWAMP = create("is_swamp").addIds("swamp", "mangrove_swamp");

        private Biomes() {}

        private static TagKey<Biome> create(String id) {
            return TagKey.create(Registries.f_256952_, new ResourceLocation("forge", id));
        }
    }
}
