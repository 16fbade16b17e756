// Stand-in for Minecraft 1.20.1: BlockTags, the block tags the mod tests, holding their vanilla members (by block id).
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Block tags here are filled from vanilla block ids written in this class, with nested tags joined
 * through addTag, rather than loaded from data packs as in the game. The each helper builds ids by
 * pattern, names outer and patterns inner, so each(WOODS, "%s_sign", "%s_wall_sign") gives
 * oak_sign, oak_wall_sign, spruce_sign, spruce_wall_sign and so on.
 */
public final class BlockTags {
    static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry", "bamboo", "crimson", "warped"};
    static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    /** BANNERS */
    public static final TagKey<Block> f_13028_ = create("banners").addIds(each(COLORS, "%s_banner", "%s_wall_banner"));
    /** SAND */
    public static final TagKey<Block> f_13029_ = create("sand").addIds("sand", "red_sand", "suspicious_sand");
    /** RAILS */
    public static final TagKey<Block> f_13034_ = create("rails").addIds("rail", "powered_rail", "detector_rail", "activator_rail");
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = create("leaves").addIds("oak_leaves", "spruce_leaves", "birch_leaves",
            "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves", "cherry_leaves", "azalea_leaves",
            "flowering_azalea_leaves");
    /** FENCES */
    public static final TagKey<Block> f_13039_ = create("fences").addIds(each(WOODS, "%s_fence")).addIds("nether_brick_fence");
    /** SMALL_FLOWERS (not named by the mod; part of FLOWERS) */
    static final TagKey<Block> SMALL_FLOWERS = create("small_flowers").addIds("dandelion", "poppy", "blue_orchid", "allium",
            "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
            "lily_of_the_valley", "wither_rose", "torchflower");
    /** FLOWERS */
    public static final TagKey<Block> f_13041_ = create("flowers").addTag(SMALL_FLOWERS).addIds("sunflower", "lilac", "peony",
            "rose_bush", "pitcher_plant", "flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule",
            "cherry_leaves", "pink_petals", "chorus_flower", "spore_blossom");
    /** FLOWER_POTS */
    public static final TagKey<Block> f_13045_ = create("flower_pots").addIds("flower_pot").addIds(each(new String[]{
            "oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling",
            "cherry_sapling", "mangrove_propagule", "fern", "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet",
            "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley",
            "wither_rose", "torchflower", "red_mushroom", "brown_mushroom", "dead_bush", "cactus", "bamboo",
            "crimson_fungus", "warped_fungus", "crimson_roots", "warped_roots", "azalea_bush", "flowering_azalea_bush"},
            "potted_%s"));
    /** ICE */
    public static final TagKey<Block> f_13047_ = create("ice").addIds("ice", "packed_ice", "blue_ice", "frosted_ice");
    /** FENCE_GATES */
    public static final TagKey<Block> f_13055_ = create("fence_gates").addIds(each(WOODS, "%s_fence_gate"));
    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld").addIds("stone", "granite", "diorite",
            "andesite", "tuff", "deepslate");
    /** BASE_STONE_NETHER */
    public static final TagKey<Block> f_13062_ = create("base_stone_nether").addIds("netherrack", "basalt", "blackstone");
    /** SIGNS (standing and wall signs) */
    public static final TagKey<Block> f_13067_ = create("signs").addIds(each(WOODS, "%s_sign", "%s_wall_sign"));
    /** NYLIUM */
    public static final TagKey<Block> f_13077_ = create("nylium").addIds("crimson_nylium", "warped_nylium");
    /** BUTTONS */
    public static final TagKey<Block> f_13093_ = create("buttons").addIds(each(WOODS, "%s_button"))
            .addIds("stone_button", "polished_blackstone_button");
    /** DOORS */
    public static final TagKey<Block> f_13103_ = create("doors").addIds(each(WOODS, "%s_door")).addIds("iron_door");
    /** SAPLINGS */
    public static final TagKey<Block> f_13104_ = create("saplings").addIds("oak_sapling", "spruce_sapling", "birch_sapling",
            "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling", "azalea", "flowering_azalea",
            "mangrove_propagule");
    /** LOGS */
    public static final TagKey<Block> f_13106_ = create("logs")
            .addIds(each(new String[]{"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"},
                    "%s_log", "%s_wood", "stripped_%s_log", "stripped_%s_wood"))
            .addIds(each(new String[]{"crimson", "warped"}, "%s_stem", "%s_hyphae", "stripped_%s_stem", "stripped_%s_hyphae"));
    /** CANDLES */
    public static final TagKey<Block> f_144265_ = create("candles").addIds("candle").addIds(each(COLORS, "%s_candle"));
    /** DIRT */
    public static final TagKey<Block> f_144274_ = create("dirt").addIds("dirt", "grass_block", "podzol", "coarse_dirt",
            "mycelium", "rooted_dirt", "moss_block", "mud", "muddy_mangrove_roots");
    /** MOSS_REPLACEABLE: overworld stone, dirt and cave vines */
    public static final TagKey<Block> f_144266_ = create("moss_replaceable").addTag(f_13061_).addTag(f_144274_)
            .addIds("cave_vines", "cave_vines_plant");
    /** LUSH_GROUND_REPLACEABLE: moss-replaceable blocks plus clay, gravel and sand */
    public static final TagKey<Block> f_144267_ = create("lush_ground_replaceable").addTag(f_144266_)
            .addIds("clay", "gravel", "sand");
    /** SNOW */
    public static final TagKey<Block> f_144279_ = create("snow").addIds("snow", "snow_block", "powder_snow");
    /** TERRACOTTA */
    public static final TagKey<Block> f_198156_ = create("terracotta").addIds("terracotta").addIds(each(COLORS, "%s_terracotta"));
    /** WOOL_CARPETS */
    public static final TagKey<Block> f_215838_ = create("wool_carpets").addIds(each(COLORS, "%s_carpet"));

    private BlockTags() {}

    private static TagKey<Block> create(String id) {
        return TagKey.create(Registries.f_256747_, new ResourceLocation(id));
    }

    /** Every pattern filled with every name. */
    static String[] each(String[] names, String... patterns) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            for (String p : patterns) out.add(p.replace("%s", n));
        }
        return out.toArray(new String[0]);
    }
}
