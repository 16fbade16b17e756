// Stand-in for Minecraft 1.20.1: Items, the vanilla items the mod names (under their vanilla ids), plus a BlockItem for every vanilla block that has an item form.
package net.minecraft.world.item;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Holds only a subset of vanilla item constants; Minecraft declares a field for every item, while
 * here block items for other vanilla blocks are added by sync() from the block registry.
 */
public final class Items {
    /** Vanilla blocks that have no item of their own (fluids, wall-mounted and potted variants, crops, technical blocks). */
    private static final Set<String> NO_ITEM = Set.of("air", "cave_air", "void_air", "water", "lava", "fire", "soul_fire",
            "bubble_column", "moving_piston", "piston_head", "nether_portal", "end_portal", "end_gateway", "frosted_ice",
            "tall_seagrass", "kelp_plant", "bamboo_sapling", "cocoa", "sweet_berry_bush", "redstone_wire", "tripwire",
            "pumpkin_stem", "melon_stem", "attached_pumpkin_stem", "attached_melon_stem", "wheat", "carrots", "potatoes",
            "beetroots", "torchflower_crop", "pitcher_crop", "weeping_vines_plant", "twisting_vines_plant", "cave_vines",
            "cave_vines_plant", "big_dripleaf_stem", "powder_snow", "water_cauldron", "lava_cauldron",
            "powder_snow_cauldron");

    // No initializers: sync() can run (from the constants below) before this class's initializer reaches these lines.
    private static volatile int syncedBlocks;
    private static boolean syncing;

    static {
        // The block items need the blocks: load Blocks (which registers them) first.
        try {
            Class.forName("net.minecraft.world.level.block.Blocks", true, Items.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AIR */
    public static final Item f_41852_ = item("air", 64);

    public static final Item f_41830_ = block("sand");
    public static final Item f_41832_ = block("gravel");
    public static final Item f_41834_ = block("iron_ore");
    public static final Item f_41837_ = block("oak_log");
    public static final Item f_41865_ = block("fern");
    public static final Item f_41904_ = block("glass");
    public static final Item f_41905_ = block("stone");
    public static final Item f_41909_ = block("sugar_cane");
    public static final Item f_41911_ = block("bamboo");
    public static final Item f_41940_ = block("poppy");
    public static final Item f_41980_ = block("ice");
    public static final Item f_41981_ = block("snow_block");
    public static final Item f_41983_ = block("clay");
    public static final Item f_41994_ = block("smooth_stone");
    public static final Item f_41995_ = block("bricks");
    public static final Item f_41998_ = block("mossy_cobblestone");
    public static final Item f_42000_ = block("torch");
    public static final Item f_42018_ = block("stone_bricks");
    public static final Item f_42038_ = block("oak_fence");
    public static final Item f_42047_ = block("carved_pumpkin");
    public static final Item f_42092_ = block("stone_brick_stairs");
    public static final Item f_42093_ = block("mycelium");
    public static final Item f_42094_ = block("lily_pad");
    public static final Item f_42127_ = block("barrier");
    public static final Item f_42130_ = block("white_carpet");
    public static final Item f_42131_ = block("orange_carpet");
    public static final Item f_42132_ = block("magenta_carpet");
    public static final Item f_42133_ = block("light_blue_carpet");
    public static final Item f_42134_ = block("yellow_carpet");
    public static final Item f_42135_ = block("lime_carpet");
    public static final Item f_42136_ = block("pink_carpet");
    public static final Item f_42137_ = block("gray_carpet");
    public static final Item f_42138_ = block("light_gray_carpet");
    public static final Item f_42139_ = block("cyan_carpet");
    public static final Item f_42140_ = block("purple_carpet");
    public static final Item f_42141_ = block("blue_carpet");
    public static final Item f_42142_ = block("brown_carpet");
    public static final Item f_42143_ = block("green_carpet");
    public static final Item f_42197_ = block("red_carpet");
    public static final Item f_42198_ = block("black_carpet");
    public static final Item f_42170_ = block("andesite");
    public static final Item f_42210_ = block("tall_grass");
    public static final Item f_42276_ = block("grass_block");
    public static final Item f_42329_ = block("dirt");
    public static final Item f_42352_ = block("structure_block");
    public static final Item f_42353_ = block("jigsaw");
    public static final Item f_42354_ = item("turtle_helmet", 1);
    public static final Item f_42382_ = block("coarse_dirt");
    public static final Item f_42383_ = item("iron_sword", 1);
    public static final Item f_42384_ = item("iron_shovel", 1);
    public static final Item f_42385_ = item("iron_pickaxe", 1);
    public static final Item f_42386_ = item("iron_axe", 1);
    public static final Item f_42388_ = item("diamond_sword", 1);
    public static final Item f_42393_ = item("netherite_sword", 1);
    public static final Item f_42407_ = item("leather_helmet", 1);
    public static final Item f_42408_ = item("leather_chestplate", 1);
    public static final Item f_42410_ = item("apple", 64);
    public static final Item f_42411_ = item("bow", 1);
    public static final Item f_42420_ = item("wooden_sword", 1);
    public static final Item f_42425_ = item("stone_sword", 1);
    public static final Item f_42430_ = item("golden_sword", 1);
    public static final Item f_42433_ = item("golden_axe", 1);
    public static final Item f_42435_ = block("podzol");
    public static final Item f_42447_ = item("water_bucket", 1);
    public static final Item f_42450_ = item("saddle", 1);
    public static final Item f_42462_ = item("leather_leggings", 1);
    public static final Item f_42463_ = item("leather_boots", 1);
    public static final Item f_42464_ = item("chainmail_helmet", 1);
    public static final Item f_42465_ = item("chainmail_chestplate", 1);
    public static final Item f_42466_ = item("chainmail_leggings", 1);
    public static final Item f_42467_ = item("chainmail_boots", 1);
    public static final Item f_42468_ = item("iron_helmet", 1);
    public static final Item f_42469_ = item("iron_chestplate", 1);
    public static final Item f_42470_ = item("iron_leggings", 1);
    public static final Item f_42471_ = item("iron_boots", 1);
    public static final Item f_42472_ = item("diamond_helmet", 1);
    public static final Item f_42473_ = item("diamond_chestplate", 1);
    public static final Item f_42474_ = item("diamond_leggings", 1);
    public static final Item f_42475_ = item("diamond_boots", 1);
    public static final Item f_42476_ = item("golden_helmet", 1);
    public static final Item f_42477_ = item("golden_chestplate", 1);
    public static final Item f_42478_ = item("golden_leggings", 1);
    public static final Item f_42479_ = item("golden_boots", 1);
    public static final Item f_42480_ = item("netherite_helmet", 1);
    public static final Item f_42481_ = item("netherite_chestplate", 1);
    public static final Item f_42482_ = item("netherite_leggings", 1);
    public static final Item f_42483_ = item("netherite_boots", 1);
    public static final Item f_42517_ = item("book", 64);
    public static final Item f_42522_ = item("compass", 64);
    public static final Item f_42523_ = item("fishing_rod", 1);
    public static final Item f_42524_ = item("clock", 64);
    public static final Item f_42573_ = item("filled_map", 64);
    public static final Item f_42594_ = block("cobblestone");
    public static final Item f_42618_ = block("flower_pot");
    public static final Item f_42651_ = item("iron_horse_armor", 1);
    public static final Item f_42652_ = item("golden_horse_armor", 1);
    public static final Item f_42653_ = item("diamond_horse_armor", 1);
    public static final Item f_42654_ = item("leather_horse_armor", 1);
    public static final Item f_42680_ = block("player_head");
    public static final Item f_42682_ = block("creeper_head");
    public static final Item f_42713_ = item("trident", 1);
    public static final Item f_42717_ = item("crossbow", 1);
    public static final Item f_42740_ = item("shield", 1);
    public static final Item f_42741_ = item("elytra", 1);
    public static final Item f_42747_ = item("totem_of_undying", 1);
    public static final Item f_42777_ = block("bell");
    public static final Item f_42778_ = block("lantern");
    public static final Item f_42799_ = block("oak_sapling");
    public static final Item f_151032_ = block("deepslate");
    public static final Item f_151035_ = block("cobbled_deepslate");
    public static final Item f_151086_ = block("pointed_dripstone");
    public static final Item f_151087_ = block("dripstone_block");

    private Items() {}

    /** Registers a plain item. */
    private static Item item(String id, int stackSize) {
        // Air is registered as a plain Item here, whereas Minecraft makes it an AirItem bound to
        // the air block.
        return Registry.register(BuiltInRegistries.f_257033_, id, new Item(new Item.Properties().m_41487_(stackSize)));
    }

    /** The block item of a vanilla block; a plain block is registered first when Blocks has none under that id. */
    private static Item block(String path) {
        ResourceLocation id = new ResourceLocation(path);
        sync();
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        if (item instanceof BlockItem) return item;
        Block block = BuiltInRegistries.f_256975_.m_7745_(id);
        // A bare default block is created when the block registry lacks the id; Minecraft's Items
        // takes every block from Blocks and never creates one.
        if (block == null) block = Registry.register(BuiltInRegistries.f_256975_, id, new Block(BlockBehaviour.Properties.m_284310_()));
        return Registry.register(BuiltInRegistries.f_257033_, id, new BlockItem(block, new Item.Properties()));
    }

    /** Whether a vanilla block id has an item form. */
    private static boolean hasItem(String path) {
        // Minecraft lists each block item explicitly; here the id alone decides, through NO_ITEM
        // and the potted_, wall_ and candle_cake patterns.
        return !NO_ITEM.contains(path) && !path.startsWith("potted_") && !path.contains("wall_") && !path.endsWith("candle_cake");
    }

    /** Registers a BlockItem (same id) for every vanilla block registered since the last call that has an item form and none yet. */
    public static void sync() {
        // Minecraft has no such method; a pass runs only when the block registry's size differs
        // from the last pass, and the syncing flag makes a nested call return at once, such as the
        // one Item.BY_BLOCK.containsKey makes inside this loop.
        Registry<Block> blocks = BuiltInRegistries.f_256975_;
        if (blocks.m_13562_() == syncedBlocks) return;
        synchronized (Items.class) {
            if (syncing) return;
            syncing = true;
            try {
                int size = blocks.m_13562_();
                for (Holder.Reference<Block> ref : blocks.holders().toList()) {
                    ResourceLocation id = ref.key().m_135782_();
                    Block block = ref.m_203334_();
                    if (!ResourceLocation.DEFAULT_NAMESPACE.equals(id.m_135827_()) || !block.hasItemForm() || !hasItem(id.m_135815_())
                            || Item.BY_BLOCK.containsKey(block) || BuiltInRegistries.f_257033_.containsKey(id)) continue;
                    Registry.register(BuiltInRegistries.f_257033_, id, new BlockItem(block, new Item.Properties()));
                }
                syncedBlocks = size;
            } finally {
                syncing = false;
            }
        }
    }
}
