// Stand-in for Minecraft 1.20.1: internal, not a vanilla class: the host's built-in world-gen content, built in code and
// registered the first time a world-gen registry, a biome's features or the template manager is read:
// feature type minecraft:small_tree; configured and placed feature minecraft:small_oak (also in the plains vegetation);
// processor list and pool minecraft:empty; template minecraft:hamlet/small_house; pool minecraft:hamlet/houses (holds the
// house); jigsaw structure minecraft:hamlet (start pool hamlet/houses); piece structure minecraft:watchtower.
package net.minecraft.world.level.levelgen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.SmallTreeFeature;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.structures.WatchtowerStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class WorldGenContent {
    public static final ResourceLocation SMALL_TREE = new ResourceLocation("small_tree");
    public static final ResourceLocation SMALL_OAK = new ResourceLocation("small_oak");
    public static final ResourceLocation EMPTY = new ResourceLocation("empty");
    public static final ResourceLocation SMALL_HOUSE = new ResourceLocation("hamlet/small_house");
    public static final ResourceLocation HOUSES = new ResourceLocation("hamlet/houses");
    public static final ResourceLocation HAMLET = new ResourceLocation("hamlet");
    public static final ResourceLocation WATCHTOWER = new ResourceLocation("watchtower");
    /** The name and target of the house's side jigsaw blocks. */
    public static final String HOUSE_SIDE = "minecraft:house_side";

    private static volatile boolean done;
    private static boolean started;

    private WorldGenContent() {}

    /** Registers the content once; a call made while it is being registered returns at once. */
    public static void bootstrap() {
        if (done) return;
        synchronized (WorldGenContent.class) {
            if (started) return;
            started = true;
            register();
            done = true;
        }
    }

    private static void register() {
        Registry<Biome> biomes = Registry.getOrCreate(Registries.f_256952_);
        Biomes.bootstrap(biomes);
        Holder<Biome> plains = biomes.m_246971_(Biomes.f_48202_);

        SmallTreeFeature tree = Registry.register(BuiltInRegistries.f_256810_, SMALL_TREE, new SmallTreeFeature());
        Holder<ConfiguredFeature<?, ?>> oak = Registry.getOrCreate(Registries.f_256911_).add(SMALL_OAK,
                new ConfiguredFeature<>(tree, new SmallTreeFeature.Config(Blocks.f_49999_.m_49966_(),
                        Blocks.f_50050_.m_49966_(), 4, 6)));
        Holder<PlacedFeature> placedOak = Registry.getOrCreate(Registries.f_256988_).add(SMALL_OAK, new PlacedFeature(oak,
                List.of(CountPlacement.of(2), InSquarePlacement.spread(), HeightmapPlacement.onHeightmap(Heightmap.Types.WORLD_SURFACE_WG))));
        BiomeGenerationSettings.set(plains.m_203334_(),
                BiomeGenerationSettings.of(GenerationStep.Decoration.VEGETAL_DECORATION, List.of(placedOak)));

        Holder<StructureProcessorList> noProcessors = Registry.getOrCreate(Registries.f_257011_)
                .add(EMPTY, new StructureProcessorList(List.of()));
        StructureTemplateManager.registerBuiltIn(SMALL_HOUSE, WorldGenContent::smallHouse);

        Registry<StructureTemplatePool> pools = Registry.getOrCreate(Registries.f_256948_);
        Holder<StructureTemplatePool> emptyPool = lazy(pools, EMPTY);
        pools.add(EMPTY, new StructureTemplatePool(emptyPool, List.of()));
        Holder<StructureTemplatePool> houses = pools.add(HOUSES, new StructureTemplatePool(emptyPool, List.of(
                Map.entry(StructurePoolElement.single(SMALL_HOUSE, noProcessors, StructureTemplatePool.Projection.RIGID), 1))));

        Registry<Structure> structures = Registry.getOrCreate(Registries.f_256944_);
        Structure.StructureSettings settings = new Structure.StructureSettings(HolderSet.direct(List.of(plains)),
                GenerationStep.Decoration.SURFACE_STRUCTURES, TerrainAdjustment.BEARD_THIN);
        structures.add(HAMLET, new JigsawStructure(settings, houses, 3, -1, Optional.of(Heightmap.Types.WORLD_SURFACE_WG),
                80, false));
        structures.add(WATCHTOWER, new WatchtowerStructure(settings));
    }

    /** A holder that looks its value up by id when read (a pool can name itself as its fallback). */
    private static <T> Holder<T> lazy(Registry<T> registry, ResourceLocation id) {
        ResourceKey<T> key = ResourceKey.m_135785_(registry.key(), id);
        return new Holder<>() {
            @Override public T m_203334_() { return registry.m_7745_(id); }
            @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
            @Override public String toString() { return "Reference{" + key + "}"; }
        };
    }

    /**
     * The small house, 7x6x7, made as structure NBT and loaded: cobblestone floor, plank walls on log corners, a door and
     * windows in front (z 0), a chest with a loot table and a wall torch inside, a stair gable roof along x, and a jigsaw
     * block in each side wall (x 0 facing west, x 6 facing east) that joins another house and becomes planks.
     */
    public static StructureTemplate smallHouse() {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        Map<BlockPos, CompoundTag> data = new LinkedHashMap<>();
        BlockState planks = Blocks.byPath("oak_planks").m_49966_();
        for (int x = 0; x <= 6; x++) for (int z = 0; z <= 6; z++) blocks.put(new BlockPos(x, 0, z), Blocks.f_50652_.m_49966_());
        for (int y = 1; y <= 3; y++) for (int x = 0; x <= 6; x++) for (int z = 0; z <= 6; z++) {
            boolean edgeX = x == 0 || x == 6, edgeZ = z == 0 || z == 6;
            blocks.put(new BlockPos(x, y, z), edgeX && edgeZ ? Blocks.f_49999_.m_49966_()
                    : edgeX || edgeZ ? planks : Blocks.f_50016_.m_49966_());
        }
        BlockState door = Blocks.byPath("oak_door").m_49966_().m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .m_61124_(BlockStateProperties.DOOR_HINGE, DoorHingeSide.LEFT);
        blocks.put(new BlockPos(3, 1, 0), door.m_61124_(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));
        blocks.put(new BlockPos(3, 2, 0), door.m_61124_(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER));
        blocks.put(new BlockPos(1, 2, 0), Blocks.f_50058_.m_49966_());
        blocks.put(new BlockPos(5, 2, 0), Blocks.f_50058_.m_49966_());
        blocks.put(new BlockPos(3, 2, 6), Blocks.f_50058_.m_49966_());
        blocks.put(new BlockPos(3, 2, 5), Blocks.f_50082_.m_49966_().m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        BlockPos chest = new BlockPos(5, 1, 5);
        blocks.put(chest, Blocks.byPath("chest").m_49966_().m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST));
        CompoundTag chestData = new CompoundTag();
        chestData.m_128359_("id", "minecraft:chest");
        chestData.m_128359_("LootTable", "minecraft:chests/hamlet_house");
        data.put(chest, chestData);
        for (Direction side : new Direction[] {Direction.WEST, Direction.EAST}) {
            BlockPos p = new BlockPos(side == Direction.WEST ? 0 : 6, 1, 3);
            blocks.put(p, Blocks.f_50678_.m_49966_().m_61124_(JigsawBlock.ORIENTATION, JigsawBlock.Orientation.of(side, Direction.UP)));
            CompoundTag jigsaw = new CompoundTag();
            jigsaw.m_128359_("id", "minecraft:jigsaw");
            jigsaw.m_128359_("name", HOUSE_SIDE);
            jigsaw.m_128359_("target", HOUSE_SIDE);
            jigsaw.m_128359_("pool", HOUSES.toString());
            jigsaw.m_128359_("final_state", "minecraft:oak_planks");
            jigsaw.m_128359_("joint", "rollable");
            data.put(p, jigsaw);
        }
        BlockState stairs = Blocks.f_50086_.m_49966_();
        for (int x = 0; x <= 6; x++) {
            blocks.put(new BlockPos(x, 4, 0), stairs.m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
            blocks.put(new BlockPos(x, 4, 6), stairs.m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            for (int z = 1; z <= 5; z++) blocks.put(new BlockPos(x, 4, z), planks);
            blocks.put(new BlockPos(x, 5, 1), stairs.m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH));
            blocks.put(new BlockPos(x, 5, 5), stairs.m_61124_(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
            for (int z = 2; z <= 4; z++) blocks.put(new BlockPos(x, 5, z), planks);
        }
        Map<BlockState, Integer> ids = new LinkedHashMap<>();
        ListTag palette = new ListTag(), list = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            int id = ids.computeIfAbsent(e.getValue(), s -> {
                palette.add(NbtUtils.m_129202_(s));
                return palette.size() - 1;
            });
            CompoundTag b = new CompoundTag();
            b.m_128365_("pos", ints(e.getKey().m_123341_(), e.getKey().m_123342_(), e.getKey().m_123343_()));
            b.m_128405_("state", id);
            if (data.containsKey(e.getKey())) b.m_128365_("nbt", data.get(e.getKey()));
            list.add(b);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("size", ints(7, 6, 7));
        tag.m_128365_("palette", palette);
        tag.m_128365_("blocks", list);
        tag.m_128365_("entities", new ListTag());
        StructureTemplate template = new StructureTemplate();
        template.m_246595_(BuiltInRegistries.f_256975_.m_255303_(), tag);
        return template;
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int v : values) list.add(IntTag.m_128679_(v));
        return list;
    }
}
