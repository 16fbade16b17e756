// Stand-in for Minecraft 1.20.1: the vanilla blocks, registered under their vanilla ids in the block registry.
// Holds every block the mod names (SRG constants below) and the building-block families the mod derives ids from
// (wood and stone sets: stairs, slabs, walls, fences, gates, doors, trapdoors, signs; dyed sets; plants).
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.material.MapColor;

/**
 * Holds only a subset of the vanilla 1.20.1 blocks, built by a few shared helpers. Many blocks
 * that vanilla gives their own classes are plain Block instances here that carry only the matching
 * state properties; examples are walls, fences, buttons, pressure plates, grass block, furnace and
 * kelp.
 */
public final class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final EnumProperty<StructureMode> STRUCTURE_MODE = EnumProperty.create("mode", StructureMode.class);
    private static final DirectionProperty VERTICAL_DIRECTION = DirectionProperty.create("vertical_direction", Direction.UP, Direction.DOWN);

    /** AIR (first, so its state has id 0) */
    public static final Block f_50016_ = reg("air", new Block(p(MapColor.f_283808_).air()));

    static {
        registerAll();
    }

    /** STONE */ public static final Block f_50069_ = get("stone");
    /** ANDESITE */ public static final Block f_50334_ = get("andesite");
    /** POLISHED_ANDESITE */ public static final Block f_50387_ = get("polished_andesite");
    /** GRASS_BLOCK */ public static final Block f_50440_ = get("grass_block");
    /** DIRT */ public static final Block f_50493_ = get("dirt");
    /** COARSE_DIRT */ public static final Block f_50546_ = get("coarse_dirt");
    /** PODZOL */ public static final Block f_50599_ = get("podzol");
    /** COBBLESTONE */ public static final Block f_50652_ = get("cobblestone");
    /** SPRUCE_PLANKS */ public static final Block f_50741_ = get("spruce_planks");
    /** DARK_OAK_PLANKS */ public static final Block f_50745_ = get("dark_oak_planks");
    /** BEDROCK */ public static final Block f_50752_ = get("bedrock");
    /** WATER */ public static final Block f_49990_ = get("water");
    /** LAVA */ public static final Block f_49991_ = get("lava");
    /** SAND */ public static final Block f_49992_ = get("sand");
    /** RED_SAND */ public static final Block f_49993_ = get("red_sand");
    /** GRAVEL */ public static final Block f_49994_ = get("gravel");
    /** OAK_LOG */ public static final Block f_49999_ = get("oak_log");
    /** SPRUCE_LOG */ public static final Block f_50000_ = get("spruce_log");
    /** BIRCH_LOG */ public static final Block f_50001_ = get("birch_log");
    /** JUNGLE_LOG */ public static final Block f_50002_ = get("jungle_log");
    /** DARK_OAK_LOG */ public static final Block f_50004_ = get("dark_oak_log");
    /** STRIPPED_DARK_OAK_LOG */ public static final Block f_50009_ = get("stripped_dark_oak_log");
    /** OAK_LEAVES */ public static final Block f_50050_ = get("oak_leaves");
    /** SPRUCE_LEAVES */ public static final Block f_50051_ = get("spruce_leaves");
    /** BIRCH_LEAVES */ public static final Block f_50052_ = get("birch_leaves");
    /** JUNGLE_LEAVES */ public static final Block f_50053_ = get("jungle_leaves");
    /** GLASS */ public static final Block f_50058_ = get("glass");
    /** SANDSTONE */ public static final Block f_50062_ = get("sandstone");
    /** COBWEB */ public static final Block f_50033_ = get("cobweb");
    /** GRASS (the short plant) */ public static final Block f_50034_ = get("grass");
    /** FERN */ public static final Block f_50035_ = get("fern");
    /** DEAD_BUSH */ public static final Block f_50036_ = get("dead_bush");
    /** SEAGRASS */ public static final Block f_50037_ = get("seagrass");
    /** TALL_SEAGRASS */ public static final Block f_50038_ = get("tall_seagrass");
    /** LILY_OF_THE_VALLEY */ public static final Block f_50071_ = get("lily_of_the_valley");
    /** DANDELION */ public static final Block f_50111_ = get("dandelion");
    /** POPPY */ public static final Block f_50112_ = get("poppy");
    /** BLUE_ORCHID */ public static final Block f_50113_ = get("blue_orchid");
    /** ALLIUM */ public static final Block f_50114_ = get("allium");
    /** AZURE_BLUET */ public static final Block f_50115_ = get("azure_bluet");
    /** RED_TULIP */ public static final Block f_50116_ = get("red_tulip");
    /** ORANGE_TULIP */ public static final Block f_50117_ = get("orange_tulip");
    /** WHITE_TULIP */ public static final Block f_50118_ = get("white_tulip");
    /** PINK_TULIP */ public static final Block f_50119_ = get("pink_tulip");
    /** OXEYE_DAISY */ public static final Block f_50120_ = get("oxeye_daisy");
    /** CORNFLOWER */ public static final Block f_50121_ = get("cornflower");
    /** MOSSY_COBBLESTONE */ public static final Block f_50079_ = get("mossy_cobblestone");
    /** TORCH */ public static final Block f_50081_ = get("torch");
    /** WALL_TORCH */ public static final Block f_50082_ = get("wall_torch");
    /** OAK_STAIRS */ public static final Block f_50086_ = get("oak_stairs");
    /** WHEAT */ public static final Block f_50092_ = get("wheat");
    /** FARMLAND */ public static final Block f_50093_ = get("farmland");
    /** OAK_SIGN */ public static final Block f_50095_ = get("oak_sign");
    /** SNOW (layers) */ public static final Block f_50125_ = get("snow");
    /** SNOW_BLOCK */ public static final Block f_50127_ = get("snow_block");
    /** CLAY */ public static final Block f_50129_ = get("clay");
    /** SUGAR_CANE */ public static final Block f_50130_ = get("sugar_cane");
    /** OAK_FENCE */ public static final Block f_50132_ = get("oak_fence");
    /** NETHERRACK */ public static final Block f_50134_ = get("netherrack");
    /** SOUL_SAND */ public static final Block f_50135_ = get("soul_sand");
    /** SOUL_SOIL */ public static final Block f_50136_ = get("soul_soil");
    /** BASALT */ public static final Block f_50137_ = get("basalt");
    /** OAK_WALL_SIGN */ public static final Block f_50158_ = get("oak_wall_sign");
    /** BROWN_MUSHROOM_BLOCK */ public static final Block f_50180_ = get("brown_mushroom_block");
    /** RED_MUSHROOM_BLOCK */ public static final Block f_50181_ = get("red_mushroom_block");
    /** MUSHROOM_STEM */ public static final Block f_50182_ = get("mushroom_stem");
    /** IRON_BARS */ public static final Block f_50183_ = get("iron_bars");
    /** VINE */ public static final Block f_50191_ = get("vine");
    /** OAK_FENCE_GATE */ public static final Block f_50192_ = get("oak_fence_gate");
    /** STONE_BRICK_STAIRS */ public static final Block f_50194_ = get("stone_brick_stairs");
    /** MYCELIUM */ public static final Block f_50195_ = get("mycelium");
    /** LILY_PAD */ public static final Block f_50196_ = get("lily_pad");
    /** OAK_TRAPDOOR */ public static final Block f_50216_ = get("oak_trapdoor");
    /** STONE_BRICKS */ public static final Block f_50222_ = get("stone_bricks");
    /** END_STONE */ public static final Block f_50259_ = get("end_stone");
    /** SPRUCE_STAIRS */ public static final Block f_50269_ = get("spruce_stairs");
    /** TERRACOTTA */ public static final Block f_50352_ = get("terracotta");
    /** TALL_GRASS */ public static final Block f_50359_ = get("tall_grass");
    /** LARGE_FERN */ public static final Block f_50360_ = get("large_fern");
    /** SEA_LANTERN */ public static final Block f_50386_ = get("sea_lantern");
    /** RED_SANDSTONE */ public static final Block f_50394_ = get("red_sandstone");
    /** STONE_SLAB */ public static final Block f_50404_ = get("stone_slab");
    /** MAGMA_BLOCK */ public static final Block f_50450_ = get("magma_block");
    /** STRUCTURE_VOID */ public static final Block f_50454_ = get("structure_void");
    /** SMOOTH_STONE */ public static final Block f_50470_ = get("smooth_stone");
    /** SPRUCE_FENCE */ public static final Block f_50479_ = get("spruce_fence");
    /** DARK_OAK_FENCE */ public static final Block f_50483_ = get("dark_oak_fence");
    /** END_ROD */ public static final Block f_50489_ = get("end_rod");
    /** LIGHT_GRAY_CONCRETE_POWDER */ public static final Block f_50514_ = get("light_gray_concrete_powder");
    /** KELP */ public static final Block f_50575_ = get("kelp");
    /** KELP_PLANT */ public static final Block f_50576_ = get("kelp_plant");
    /** STONE_BRICK_WALL */ public static final Block f_50609_ = get("stone_brick_wall");
    /** BUBBLE_COLUMN */ public static final Block f_50628_ = get("bubble_column");
    /** STONE_STAIRS */ public static final Block f_50635_ = get("stone_stairs");
    /** CRIMSON_ROOTS */ public static final Block f_50654_ = get("crimson_roots");
    /** STRUCTURE_BLOCK */ public static final Block f_50677_ = get("structure_block");
    /** JIGSAW */ public static final Block f_50678_ = get("jigsaw");
    /** LANTERN */ public static final Block f_50681_ = get("lantern");
    /** SOUL_LANTERN */ public static final Block f_50682_ = get("soul_lantern");
    /** WARPED_NYLIUM */ public static final Block f_50690_ = get("warped_nylium");
    /** WARPED_FUNGUS */ public static final Block f_50691_ = get("warped_fungus");
    /** WARPED_ROOTS */ public static final Block f_50693_ = get("warped_roots");
    /** CRIMSON_NYLIUM */ public static final Block f_50699_ = get("crimson_nylium");
    /** CRIMSON_FUNGUS */ public static final Block f_50700_ = get("crimson_fungus");
    /** BLACKSTONE */ public static final Block f_50730_ = get("blackstone");
    /** AZALEA_LEAVES */ public static final Block f_152470_ = get("azalea_leaves");
    /** DIRT_PATH */ public static final Block f_152481_ = get("dirt_path");
    /** AMETHYST_BLOCK */ public static final Block f_152490_ = get("amethyst_block");
    /** BUDDING_AMETHYST */ public static final Block f_152491_ = get("budding_amethyst");
    /** CALCITE */ public static final Block f_152497_ = get("calcite");
    /** DRIPSTONE_BLOCK */ public static final Block f_152537_ = get("dripstone_block");
    /** FLOWERING_AZALEA */ public static final Block f_152542_ = get("flowering_azalea");
    /** MOSS_CARPET */ public static final Block f_152543_ = get("moss_carpet");
    /** MOSS_BLOCK */ public static final Block f_152544_ = get("moss_block");
    /** ROOTED_DIRT */ public static final Block f_152549_ = get("rooted_dirt");
    /** DEEPSLATE */ public static final Block f_152550_ = get("deepslate");
    /** SMOOTH_BASALT */ public static final Block f_152597_ = get("smooth_basalt");
    /** STRIPPED_MANGROVE_LOG */ public static final Block f_220835_ = get("stripped_mangrove_log");
    /** MANGROVE_FENCE */ public static final Block f_220852_ = get("mangrove_fence");
    /** MUD */ public static final Block f_220864_ = get("mud");
    /** OCHRE_FROGLIGHT */ public static final Block f_220865_ = get("ochre_froglight");
    /** CHERRY_LEAVES */ public static final Block f_271115_ = get("cherry_leaves");
    /** CHERRY_LOG */ public static final Block f_271170_ = get("cherry_log");

    private Blocks() {}

    /** Makes sure every vanilla block is registered (loads this class). */
    public static void bootstrap() {}

    /** The vanilla block registered here under {@code minecraft:<path>}, or null (internal). */
    public static Block byPath(String path) {
        // Only ids that registerAll registers are found. Vanilla ids it skips, such as
        // diamond_ore, give null here, although the vanilla block registry holds them.
        synchronized (BY_ID) {
            return BY_ID.get(path);
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Registration

    private static <T extends Block> T reg(String id, T block) {
        synchronized (BY_ID) {
            if (BY_ID.putIfAbsent(id, block) != null) throw new IllegalStateException("block registered twice: " + id);
        }
        return Registry.register(BuiltInRegistries.f_256975_, id, block);
    }

    private static Block get(String id) {
        Block b = byPath(id);
        if (b == null) throw new IllegalStateException("no vanilla block " + id);
        return b;
    }

    private static void setDefault(Block block, BlockState state) { block.m_49959_(state); }

    private static BlockBehaviour.Properties p(MapColor color) { return BlockBehaviour.Properties.m_284310_().m_284180_(color); }

    /**
     * Every block made through stone() or stoneSet() gets the value 1.5 here. Vanilla uses other
     * hardness values for several of them: cobblestone and bricks 2.0, end stone 3.0, sandstone
     * and quartz block 0.8, terracotta 1.25, cobbled deepslate 3.5 and obsidian 50.
     */
    private static BlockBehaviour.Properties stoneP(MapColor color) { return p(color).m_60999_().m_60978_(1.5F); }

    private static BlockBehaviour.Properties woodP(MapColor color) { return p(color).m_60978_(2.0F); }

    private static BlockBehaviour.Properties plantP() { return p(MapColor.PLANT).noCollision(); }

    private static Block simple(String id, BlockBehaviour.Properties props) { return reg(id, new Block(props)); }

    private static Block stone(String id, MapColor color) { return simple(id, stoneP(color)); }

    private static Block pillar(String id, BlockBehaviour.Properties props) { return reg(id, new RotatedPillarBlock(props)); }

    private static StairBlock stairs(String id, Block base) {
        return reg(id, new StairBlock(base.m_49966_(), base.properties().copy().partial()));
    }

    private static SlabBlock slab(String id, Block base) {
        return reg(id, new SlabBlock(base.properties().copy().partial()
                .solidWhen(s -> s.m_61143_(SlabBlock.f_56353_) == SlabType.DOUBLE)));
    }

    /**
     * Vanilla walls are WallBlock instances; here a wall is a plain Block that only carries the
     * wall state properties, with up set true in its default state.
     */
    private static Block wall(String id, Block base) {
        Block b = simple(id, base.properties().copy().partial().states(BlockStateProperties.UP, BlockStateProperties.NORTH_WALL,
                BlockStateProperties.EAST_WALL, BlockStateProperties.SOUTH_WALL, BlockStateProperties.WEST_WALL,
                BlockStateProperties.WATERLOGGED));
        setDefault(b, b.m_49966_().m_61124_(BlockStateProperties.UP, true));
        return b;
    }

    /**
     * Vanilla fences, including the nether brick fence, are FenceBlock instances; here a fence is
     * a plain Block with only the four side and waterlogged properties.
     */
    private static Block fence(String id, Block base) {
        return simple(id, base.properties().copy().partial().states(BlockStateProperties.NORTH, BlockStateProperties.EAST,
                BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.WATERLOGGED));
    }

    private static FenceGateBlock fenceGate(String id, Block base) {
        return reg(id, new FenceGateBlock(base.properties().copy().partial().solidWhen(s -> !s.m_61143_(FenceGateBlock.OPEN))));
    }

    private static DoorBlock door(String id, Block base) { return reg(id, new DoorBlock(base.properties().copy().partial())); }

    private static TrapDoorBlock trapdoor(String id, Block base) {
        return reg(id, new TrapDoorBlock(base.properties().copy().partial().solidWhen(s -> s.m_61143_(TrapDoorBlock.f_57514_))));
    }

    /**
     * Vanilla buttons are ButtonBlock instances; here a button is a plain Block that only has the
     * face, facing and powered properties.
     */
    private static Block button(String id, Block base) {
        Block b = simple(id, base.properties().copy().noCollision().states(BlockStateProperties.ATTACH_FACE,
                BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED));
        setDefault(b, b.m_49966_().m_61124_(BlockStateProperties.ATTACH_FACE, AttachFace.WALL));
        return b;
    }

    /**
     * Vanilla pressure plates are PressurePlateBlock instances; here a pressure plate is a plain
     * Block with only the powered property.
     */
    private static Block pressurePlate(String id, Block base) {
        return simple(id, base.properties().copy().noCollision().states(BlockStateProperties.POWERED));
    }

    private static Block sign(String id, Block base) {
        return reg(id, new SimpleEntityBlock("sign", base.properties().copy().noCollision().render(RenderShape.INVISIBLE)
                .states(BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED)));
    }

    private static Block wallSign(String id, Block base) {
        return reg(id, new WallSignBlock(base.properties().copy().noCollision().noItem().render(RenderShape.INVISIBLE)));
    }

    private static LeavesBlock leaves(String id, MapColor color) { return reg(id, new LeavesBlock(p(color).m_60978_(0.2F))); }

    private static BushBlock bush(String id) { return reg(id, new BushBlock(plantP())); }

    private static BushBlock replaceablePlant(String id) { return reg(id, new BushBlock(plantP().replaceable())); }

    private static Block sapling(String id) { return reg(id, new BushBlock(plantP().states(BlockStateProperties.STAGE))); }

    private static DoublePlantBlock tallPlant(String id, boolean replaceable) {
        BlockBehaviour.Properties props = plantP();
        if (replaceable) props.replaceable();
        return reg(id, new DoublePlantBlock(props));
    }

    private static Block potted(String id, Block content) {
        return reg(id, new FlowerPotBlock(content, p(MapColor.f_283808_).partial().noItem().solid(false)));
    }

    private static Block horizontal(String id, BlockBehaviour.Properties props) {
        return simple(id, props.states(BlockStateProperties.HORIZONTAL_FACING));
    }

    private static Block entity(String kind, String id, BlockBehaviour.Properties props) {
        return reg(id, new SimpleEntityBlock(kind, props));
    }

    /** A full block with stairs, slab and (optionally) wall of the same material. */
    private static Block stoneSet(String id, String root, MapColor color, boolean wall) {
        Block base = stone(id, color);
        stairs(root + "_stairs", base);
        slab(root + "_slab", base);
        if (wall) wall(root + "_wall", base);
        return base;
    }

    private static void woodSet(String wood, MapColor color, MapColor barkColor, boolean nether) {
        String log = nether ? "_stem" : "_log", bark = nether ? "_hyphae" : "_wood";
        BlockBehaviour.Properties wp = woodP(color);
        Block planks = simple(wood + "_planks", wp);
        if (!wood.equals("bamboo")) {
            pillar(wood + log, woodP(barkColor));
            pillar("stripped_" + wood + log, woodP(color));
            pillar(wood + bark, woodP(barkColor));
            pillar("stripped_" + wood + bark, woodP(color));
        } else {
            pillar("bamboo_block", woodP(MapColor.COLOR_YELLOW));
            pillar("stripped_bamboo_block", woodP(MapColor.COLOR_YELLOW));
            Block mosaic = simple("bamboo_mosaic", woodP(MapColor.COLOR_YELLOW));
            stairs("bamboo_mosaic_stairs", mosaic);
            slab("bamboo_mosaic_slab", mosaic);
        }
        stairs(wood + "_stairs", planks);
        slab(wood + "_slab", planks);
        fence(wood + "_fence", planks);
        fenceGate(wood + "_fence_gate", planks);
        door(wood + "_door", planks);
        trapdoor(wood + "_trapdoor", planks);
        button(wood + "_button", planks);
        pressurePlate(wood + "_pressure_plate", planks);
        sign(wood + "_sign", planks);
        wallSign(wood + "_wall_sign", planks);
    }

    private static DyeColor dye(String name) {
        for (DyeColor c : DyeColor.values()) if (c.name().equalsIgnoreCase(name)) return c;
        return null;
    }

    private static void registerAll() {
        // ---- ground and stone ----
        Block stone = stoneSet("stone", "stone", MapColor.STONE, false);
        button("stone_button", stone);
        pressurePlate("stone_pressure_plate", stone);
        stoneSet("granite", "granite", MapColor.DIRT, true);
        stoneSet("polished_granite", "polished_granite", MapColor.DIRT, false);
        stoneSet("diorite", "diorite", MapColor.QUARTZ, true);
        stoneSet("polished_diorite", "polished_diorite", MapColor.QUARTZ, false);
        stoneSet("andesite", "andesite", MapColor.STONE, true);
        stoneSet("polished_andesite", "polished_andesite", MapColor.STONE, false);
        // Vanilla registers grass_block as a GrassBlock; here it is a plain Block that has only
        // the snowy property.
        reg("grass_block", new Block(p(MapColor.GRASS).m_60978_(0.6F).states(BlockStateProperties.SNOWY)));
        simple("dirt", p(MapColor.DIRT).m_60978_(0.5F));
        simple("coarse_dirt", p(MapColor.DIRT).m_60978_(0.5F));
        simple("podzol", p(MapColor.PODZOL).m_60978_(0.5F).states(BlockStateProperties.SNOWY));
        simple("rooted_dirt", p(MapColor.DIRT).m_60978_(0.5F));
        simple("mycelium", p(MapColor.COLOR_LIGHT_GRAY).m_60978_(0.6F).states(BlockStateProperties.SNOWY));
        // Vanilla uses DirtPathBlock for dirt_path and FarmBlock for farmland; both are plain
        // Block instances here.
        simple("dirt_path", p(MapColor.DIRT).m_60978_(0.65F).partial());
        simple("farmland", p(MapColor.DIRT).m_60978_(0.6F).partial().states(BlockStateProperties.MOISTURE));
        simple("mud", p(MapColor.TERRACOTTA_PURPLE).m_60978_(0.5F).partial());
        simple("packed_mud", p(MapColor.DIRT).m_60978_(1.0F));
        stoneSet("mud_bricks", "mud_brick", MapColor.TERRACOTTA_PURPLE, true);
        simple("clay", p(MapColor.CLAY).m_60978_(0.6F));
        stoneSet("cobblestone", "cobblestone", MapColor.STONE, true);
        stoneSet("mossy_cobblestone", "mossy_cobblestone", MapColor.STONE, true);
        simple("bedrock", p(MapColor.STONE).strength(-1.0F, 3600000.0F));
        simple("sand", p(MapColor.SAND).m_60978_(0.5F));
        simple("red_sand", p(MapColor.COLOR_ORANGE).m_60978_(0.5F));
        simple("gravel", p(MapColor.STONE).m_60978_(0.6F));
        // Vanilla iron and coal ore are DropExperienceBlock instances with strength 3.0; here they
        // are plain stone-style blocks given 1.5.
        stone("iron_ore", MapColor.STONE);
        stone("coal_ore", MapColor.STONE);
        stoneSet("sandstone", "sandstone", MapColor.SAND, true);
        stone("chiseled_sandstone", MapColor.SAND);
        slab("cut_sandstone_slab", stone("cut_sandstone", MapColor.SAND));
        stoneSet("smooth_sandstone", "smooth_sandstone", MapColor.SAND, false);
        stoneSet("red_sandstone", "red_sandstone", MapColor.COLOR_ORANGE, true);
        stone("chiseled_red_sandstone", MapColor.COLOR_ORANGE);
        slab("cut_red_sandstone_slab", stone("cut_red_sandstone", MapColor.COLOR_ORANGE));
        stoneSet("smooth_red_sandstone", "smooth_red_sandstone", MapColor.COLOR_ORANGE, false);
        slab("smooth_stone_slab", stone("smooth_stone", MapColor.STONE));
        stoneSet("stone_bricks", "stone_brick", MapColor.STONE, true);
        stoneSet("mossy_stone_bricks", "mossy_stone_brick", MapColor.STONE, true);
        stone("cracked_stone_bricks", MapColor.STONE);
        stone("chiseled_stone_bricks", MapColor.STONE);
        stoneSet("bricks", "brick", MapColor.COLOR_RED, true);
        pillar("deepslate", stoneP(MapColor.DEEPSLATE).m_60978_(3.0F));
        stoneSet("cobbled_deepslate", "cobbled_deepslate", MapColor.DEEPSLATE, true);
        stoneSet("polished_deepslate", "polished_deepslate", MapColor.DEEPSLATE, true);
        stoneSet("deepslate_bricks", "deepslate_brick", MapColor.DEEPSLATE, true);
        stoneSet("deepslate_tiles", "deepslate_tile", MapColor.DEEPSLATE, true);
        stone("cracked_deepslate_bricks", MapColor.DEEPSLATE);
        stone("cracked_deepslate_tiles", MapColor.DEEPSLATE);
        stone("chiseled_deepslate", MapColor.DEEPSLATE);
        stone("tuff", MapColor.COLOR_LIGHT_GRAY);
        stone("calcite", MapColor.TERRACOTTA_WHITE);
        stone("dripstone_block", MapColor.TERRACOTTA_ORANGE);
        reg("pointed_dripstone", new Block(stoneP(MapColor.TERRACOTTA_ORANGE).partial().solid(false)
                .states(VERTICAL_DIRECTION, BlockStateProperties.WATERLOGGED)));
        stone("amethyst_block", MapColor.dye(10));
        stone("budding_amethyst", MapColor.dye(10));
        stone("smooth_basalt", MapColor.COLOR_BLACK);
        stone("obsidian", MapColor.COLOR_BLACK);
        stoneSet("quartz_block", "quartz", MapColor.QUARTZ, false);
        stoneSet("smooth_quartz", "smooth_quartz", MapColor.QUARTZ, false);
        pillar("quartz_pillar", stoneP(MapColor.QUARTZ));
        stone("quartz_bricks", MapColor.QUARTZ);
        stone("chiseled_quartz_block", MapColor.QUARTZ);
        stoneSet("prismarine", "prismarine", MapColor.dye(9), true);
        stoneSet("prismarine_bricks", "prismarine_brick", MapColor.dye(9), false);
        stoneSet("dark_prismarine", "dark_prismarine", MapColor.dye(9), false);
        stone("purpur_block", MapColor.dye(2));
        pillar("purpur_pillar", stoneP(MapColor.dye(2)));
        stairs("purpur_stairs", get("purpur_block"));
        slab("purpur_slab", get("purpur_block"));
        stone("end_stone", MapColor.SAND);
        stoneSet("end_stone_bricks", "end_stone_brick", MapColor.SAND, true);
        stone("terracotta", MapColor.COLOR_ORANGE);
        simple("snow_block", p(MapColor.SNOW).m_60978_(0.2F));
        reg("snow", new SnowLayerBlock(p(MapColor.SNOW).m_60978_(0.1F).replaceable().partial()
                .solidWhen(s -> s.m_61143_(SnowLayerBlock.LAYERS) >= 7)));
        simple("ice", p(MapColor.ICE).m_60978_(0.5F));
        simple("packed_ice", p(MapColor.ICE).m_60978_(0.5F));
        simple("blue_ice", p(MapColor.ICE).m_60978_(2.8F));
        simple("glowstone", p(MapColor.SAND).m_60978_(0.3F).light(15));
        simple("sea_lantern", p(MapColor.QUARTZ).m_60978_(0.3F).light(15));
        simple("shroomlight", p(MapColor.COLOR_RED).m_60978_(1.0F).light(15));
        simple("ochre_froglight", p(MapColor.SAND).m_60978_(0.3F).light(15));
        simple("verdant_froglight", p(MapColor.GRASS).m_60978_(0.3F).light(15));
        simple("pearlescent_froglight", p(MapColor.dye(6)).m_60978_(0.3F).light(15));
        // Vanilla uses MagmaBlock for magma_block and SoulSandBlock for soul_sand; both are plain
        // Block instances here.
        simple("magma_block", stoneP(MapColor.NETHER).m_60978_(0.5F).light(3));
        simple("bone_block", stoneP(MapColor.SAND).m_60978_(2.0F).states(BlockStateProperties.AXIS));
        setDefault(get("bone_block"), get("bone_block").m_49966_().m_61124_(BlockStateProperties.AXIS, Direction.Axis.Y));
        pillar("hay_block", p(MapColor.COLOR_YELLOW).m_60978_(0.5F));
        simple("cobweb", p(MapColor.WOOL).noCollision().m_60978_(4.0F));
        simple("sponge", p(MapColor.COLOR_YELLOW).m_60978_(0.6F));

        // ---- nether and end ----
        simple("netherrack", stoneP(MapColor.NETHER).m_60978_(0.4F));
        simple("soul_sand", p(MapColor.COLOR_BROWN).m_60978_(0.5F).partial());
        simple("soul_soil", p(MapColor.COLOR_BROWN).m_60978_(0.5F));
        pillar("basalt", stoneP(MapColor.COLOR_BLACK).m_60978_(1.25F));
        pillar("polished_basalt", stoneP(MapColor.COLOR_BLACK).m_60978_(1.25F));
        simple("crimson_nylium", stoneP(MapColor.CRIMSON_NYLIUM).m_60978_(0.4F));
        simple("warped_nylium", stoneP(MapColor.WARPED_NYLIUM).m_60978_(0.4F));
        bush("crimson_fungus");
        bush("warped_fungus");
        replaceablePlant("crimson_roots");
        replaceablePlant("warped_roots");
        replaceablePlant("nether_sprouts");
        simple("nether_wart_block", p(MapColor.COLOR_RED).m_60978_(1.0F));
        simple("warped_wart_block", p(MapColor.WARPED_NYLIUM).m_60978_(1.0F));
        Block netherBricks = stoneSet("nether_bricks", "nether_brick", MapColor.NETHER, true);
        fence("nether_brick_fence", netherBricks);
        stone("cracked_nether_bricks", MapColor.NETHER);
        stone("chiseled_nether_bricks", MapColor.NETHER);
        stoneSet("red_nether_bricks", "red_nether_brick", MapColor.NETHER, true);
        stoneSet("blackstone", "blackstone", MapColor.COLOR_BLACK, true);
        Block polishedBlackstone = stoneSet("polished_blackstone", "polished_blackstone", MapColor.COLOR_BLACK, true);
        button("polished_blackstone_button", polishedBlackstone);
        pressurePlate("polished_blackstone_pressure_plate", polishedBlackstone);
        stoneSet("polished_blackstone_bricks", "polished_blackstone_brick", MapColor.COLOR_BLACK, true);
        stone("cracked_polished_blackstone_bricks", MapColor.COLOR_BLACK);
        stone("chiseled_polished_blackstone", MapColor.COLOR_BLACK);
        stone("gilded_blackstone", MapColor.COLOR_BLACK);

        // ---- fluids and technical blocks ----
        reg("water", new LiquidBlock("water", p(MapColor.WATER).noCollision().replaceable().noItem()
                .render(RenderShape.INVISIBLE).strength(100.0F, 100.0F)));
        reg("lava", new LiquidBlock("lava", p(MapColor.FIRE).noCollision().replaceable().noItem()
                .render(RenderShape.INVISIBLE).strength(100.0F, 100.0F).light(15)));
        reg("bubble_column", new BubbleColumnBlock(p(MapColor.WATER).noCollision().replaceable().noItem().alwaysWater()
                .render(RenderShape.INVISIBLE)));
        simple("cave_air", p(MapColor.f_283808_).air());
        simple("void_air", p(MapColor.f_283808_).air());
        simple("structure_void", p(MapColor.f_283808_).noCollision().replaceable().render(RenderShape.INVISIBLE));
        simple("barrier", p(MapColor.f_283808_).strength(-1.0F, 3600000.8F).render(RenderShape.INVISIBLE));
        Block structure = entity("structure_block", "structure_block",
                p(MapColor.COLOR_LIGHT_GRAY).strength(-1.0F, 3600000.0F).states(STRUCTURE_MODE));
        setDefault(structure, structure.m_49966_().m_61124_(STRUCTURE_MODE, StructureMode.LOAD));
        reg("jigsaw", new JigsawBlock(p(MapColor.COLOR_LIGHT_GRAY).strength(-1.0F, 3600000.0F)));

        // ---- wood ----
        woodSet("oak", MapColor.WOOD, MapColor.WOOD, false);
        woodSet("spruce", MapColor.PODZOL, MapColor.COLOR_BROWN, false);
        woodSet("birch", MapColor.SAND, MapColor.QUARTZ, false);
        woodSet("jungle", MapColor.DIRT, MapColor.PODZOL, false);
        woodSet("acacia", MapColor.COLOR_ORANGE, MapColor.STONE, false);
        woodSet("dark_oak", MapColor.COLOR_BROWN, MapColor.COLOR_BROWN, false);
        woodSet("mangrove", MapColor.COLOR_RED, MapColor.PODZOL, false);
        woodSet("cherry", MapColor.TERRACOTTA_WHITE, MapColor.COLOR_BLACK, false);
        woodSet("bamboo", MapColor.COLOR_YELLOW, MapColor.COLOR_YELLOW, false);
        woodSet("crimson", MapColor.CRIMSON_STEM, MapColor.CRIMSON_STEM, true);
        woodSet("warped", MapColor.WARPED_STEM, MapColor.WARPED_STEM, true);
        for (String w : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove"}) {
            leaves(w + "_leaves", MapColor.PLANT);
        }
        leaves("cherry_leaves", MapColor.dye(6));
        leaves("azalea_leaves", MapColor.PLANT);
        leaves("flowering_azalea_leaves", MapColor.PLANT);
        for (String w : new String[] {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "cherry"}) sapling(w + "_sapling");
        reg("bamboo", new BambooStalkBlock(p(MapColor.PLANT).m_60978_(1.0F).partial().solid(false)));
        simple("bookshelf", woodP(MapColor.WOOD).m_60978_(1.5F));
        simple("crafting_table", woodP(MapColor.WOOD).m_60978_(2.5F));
        entity("chest", "chest", woodP(MapColor.WOOD).m_60978_(2.5F).partial().solid(false).render(RenderShape.ENTITYBLOCK_ANIMATED)
                .states(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.CHEST_TYPE, BlockStateProperties.WATERLOGGED));
        Block barrel = entity("barrel", "barrel", woodP(MapColor.WOOD).m_60978_(2.5F)
                .states(BlockStateProperties.FACING, BlockStateProperties.OPEN));
        setDefault(barrel, barrel.m_49966_().m_61124_(BlockStateProperties.FACING, Direction.NORTH));
        // Vanilla furnace is a FurnaceBlock, which has a block entity; here it is a plain Block
        // that only carries the facing and lit properties.
        horizontal("furnace", stoneP(MapColor.STONE).m_60978_(3.5F).states(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT));
        reg("ladder", new LadderBlock(p(MapColor.f_283808_).m_60978_(0.4F).partial()));
        reg("lever", new LeverBlock(p(MapColor.f_283808_).noCollision().m_60978_(0.5F)));
        reg("tripwire_hook", new TripWireHookBlock(p(MapColor.f_283808_).noCollision()));

        // ---- lights, bars, glass ----
        reg("torch", new TorchBlock(p(MapColor.f_283808_).noCollision().light(14)));
        reg("wall_torch", new WallTorchBlock(p(MapColor.f_283808_).noCollision().noItem().light(14)));
        reg("soul_torch", new TorchBlock(p(MapColor.f_283808_).noCollision().light(10)));
        reg("soul_wall_torch", new WallTorchBlock(p(MapColor.f_283808_).noCollision().noItem().light(10)));
        reg("redstone_torch", new TorchBlock(p(MapColor.f_283808_).noCollision().light(7).states(BlockStateProperties.LIT)));
        reg("redstone_wall_torch", new WallTorchBlock(p(MapColor.f_283808_).noCollision().noItem().light(7)
                .states(BlockStateProperties.LIT)));
        setDefault(get("redstone_torch"), get("redstone_torch").m_49966_().m_61124_(BlockStateProperties.LIT, true));
        setDefault(get("redstone_wall_torch"), get("redstone_wall_torch").m_49966_().m_61124_(BlockStateProperties.LIT, true));
        reg("lantern", new LanternBlock(p(MapColor.f_283906_).m_60978_(3.5F).partial().solid(false).light(15)));
        reg("soul_lantern", new LanternBlock(p(MapColor.f_283906_).m_60978_(3.5F).partial().solid(false).light(10)));
        // Vanilla uses EndRodBlock for end_rod and LightningRodBlock for lightning_rod; both are
        // plain Block instances here.
        Block endRod = simple("end_rod", p(MapColor.f_283808_).partial().light(14).states(BlockStateProperties.FACING));
        setDefault(endRod, endRod.m_49966_().m_61124_(BlockStateProperties.FACING, Direction.UP));
        Block lightningRod = simple("lightning_rod", p(MapColor.COLOR_ORANGE).m_60978_(3.0F).partial()
                .states(BlockStateProperties.FACING, BlockStateProperties.POWERED, BlockStateProperties.WATERLOGGED));
        setDefault(lightningRod, lightningRod.m_49966_().m_61124_(BlockStateProperties.FACING, Direction.UP));
        simple("chain", p(MapColor.f_283808_).m_60978_(5.0F).partial().solid(false)
                .states(BlockStateProperties.AXIS, BlockStateProperties.WATERLOGGED));
        setDefault(get("chain"), get("chain").m_49966_().m_61124_(BlockStateProperties.AXIS, Direction.Axis.Y));
        simple("redstone_lamp", p(MapColor.COLOR_ORANGE).m_60978_(0.3F).states(BlockStateProperties.LIT)
                .m_60953_(s -> s.m_61143_(BlockStateProperties.LIT) ? 15 : 0));
        horizontal("carved_pumpkin", p(MapColor.COLOR_ORANGE).m_60978_(1.0F));
        horizontal("jack_o_lantern", p(MapColor.COLOR_ORANGE).m_60978_(1.0F).light(15));
        simple("pumpkin", p(MapColor.COLOR_ORANGE).m_60978_(1.0F));
        simple("melon", p(MapColor.dye(5)).m_60978_(1.0F));
        reg("iron_bars", new IronBarsBlock(p(MapColor.f_283808_).m_60999_().m_60978_(5.0F).partial()));
        simple("iron_block", stoneP(MapColor.f_283906_).m_60978_(5.0F));
        reg("iron_door", new DoorBlock(stoneP(MapColor.f_283906_).m_60978_(5.0F).partial()));
        reg("iron_trapdoor", new TrapDoorBlock(stoneP(MapColor.f_283906_).m_60978_(5.0F).partial()
                .solidWhen(s -> s.m_61143_(TrapDoorBlock.f_57514_))));
        simple("glass", p(MapColor.f_283808_).m_60978_(0.3F));
        simple("tinted_glass", p(MapColor.COLOR_LIGHT_GRAY).m_60978_(0.3F));
        reg("glass_pane", new IronBarsBlock(p(MapColor.f_283808_).m_60978_(0.3F).partial()));
        entity("bell", "bell", p(MapColor.COLOR_YELLOW).m_60978_(5.0F).partial().solid(false)
                .states(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED));
        entity("skull", "player_head", p(MapColor.f_283808_).m_60978_(1.0F).partial().solid(false)
                .states(BlockStateProperties.ROTATION_16, BlockStateProperties.POWERED));
        entity("skull", "creeper_head", p(MapColor.f_283808_).m_60978_(1.0F).partial().solid(false)
                .states(BlockStateProperties.ROTATION_16, BlockStateProperties.POWERED));

        // ---- dyed sets ----
        for (int i = 0; i < COLORS.length; i++) {
            String c = COLORS[i];
            MapColor mc = MapColor.dye(i);
            simple(c + "_wool", p(mc).m_60978_(0.8F));
            reg(c + "_carpet", new WoolCarpetBlock(dye(c), p(mc).m_60978_(0.1F).partial().solid(false)));
            simple(c + "_concrete", stoneP(mc).m_60978_(1.8F));
            simple(c + "_concrete_powder", p(mc).m_60978_(0.5F));
            simple(c + "_terracotta", stoneP(mc).m_60978_(1.25F));
            horizontal(c + "_glazed_terracotta", stoneP(mc).m_60978_(1.4F));
            simple(c + "_stained_glass", p(mc).m_60978_(0.3F));
            reg(c + "_stained_glass_pane", new IronBarsBlock(p(mc).m_60978_(0.3F).partial()));
            entity("bed", c + "_bed", p(mc).m_60978_(0.2F).partial().solid(false).render(RenderShape.ENTITYBLOCK_ANIMATED)
                    .states(BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.BED_PART, BlockStateProperties.OCCUPIED));
            Block bed = get(c + "_bed");
            setDefault(bed, bed.m_49966_().m_61124_(BlockStateProperties.BED_PART, BedPart.FOOT));
        }
        simple("moss_block", p(MapColor.PLANT).m_60978_(0.1F));
        simple("moss_carpet", p(MapColor.PLANT).m_60978_(0.1F).partial().solid(false));

        // ---- plants ----
        replaceablePlant("grass");
        replaceablePlant("fern");
        replaceablePlant("dead_bush");
        for (String f : new String[] {"dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
                "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose"}) bush(f);
        bush("brown_mushroom");
        bush("red_mushroom");
        reg("azalea", new BushBlock(p(MapColor.PLANT).partial().solid(false)));
        reg("flowering_azalea", new BushBlock(p(MapColor.PLANT).partial().solid(false)));
        reg("sweet_berry_bush", new BushBlock(plantP().noItem().states(BlockStateProperties.AGE_3)));
        tallPlant("tall_grass", true);
        tallPlant("large_fern", true);
        tallPlant("sunflower", false);
        tallPlant("lilac", false);
        tallPlant("rose_bush", false);
        tallPlant("peony", false);
        reg("seagrass", new BushBlock(plantP().replaceable().alwaysWater()));
        reg("tall_seagrass", new DoublePlantBlock(plantP().replaceable().alwaysWater().noItem()));
        // Vanilla uses KelpBlock for kelp and KelpPlantBlock for kelp_plant; both are plain Block
        // instances here.
        reg("kelp", new Block(plantP().alwaysWater().states(BlockStateProperties.AGE_25)));
        reg("kelp_plant", new Block(plantP().alwaysWater().noItem()));
        reg("lily_pad", new BushBlock(p(MapColor.PLANT).partial().solid(false)));
        reg("vine", new VineBlock(plantP().replaceable()));
        reg("sugar_cane", new SugarCaneBlock(plantP()));
        reg("cactus", new CactusBlock(p(MapColor.PLANT).m_60978_(0.4F).partial()));
        reg("wheat", new CropBlock(plantP().noItem()));
        reg("carrots", new CropBlock(plantP().noItem()));
        reg("potatoes", new CropBlock(plantP().noItem()));
        for (String b : new String[] {"brown_mushroom_block", "red_mushroom_block", "mushroom_stem"}) {
            // Vanilla colors mushroom_stem with MapColor.WOOL, but this test gives it DIRT because
            // its id does not start with "red". Vanilla also makes all three of these blocks
            // HugeMushroomBlock instances rather than plain Block.
            Block m = simple(b, woodP(b.startsWith("red") ? MapColor.COLOR_RED : MapColor.DIRT).m_60978_(0.2F)
                    .states(BlockStateProperties.UP, BlockStateProperties.DOWN, BlockStateProperties.NORTH,
                            BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST));
            BlockState all = m.m_49966_();
            for (Property<?> prop : all.getProperties()) all = all.setRaw(prop, true);
            setDefault(m, all);
        }

        // ---- pots ----
        reg("flower_pot", new FlowerPotBlock(f_50016_, p(MapColor.f_283808_).partial().solid(false)));
        for (String c : new String[] {"dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip",
                "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "fern",
                "dead_bush", "cactus", "bamboo", "brown_mushroom", "red_mushroom", "crimson_fungus", "warped_fungus",
                "crimson_roots", "warped_roots", "azalea", "flowering_azalea", "oak_sapling", "spruce_sapling",
                "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling"}) {
            potted("potted_" + c, get(c));
        }
    }
}
