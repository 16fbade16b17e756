// Stand-in for Minecraft 1.20.1: Registries, the keys of the registries the mod reaches (and those the built-in registries need).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds only some of the registry keys that Minecraft's Registries declares, so a registry without
 * a key here cannot be reached through this class.
 */
public final class Registries {
    /** BLOCK */
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    /** BIOME */
    public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome");
    /** DIMENSION: the keys of levels. */
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
    /** STRUCTURE */
    public static final ResourceKey<Registry<Structure>> f_256944_ = key("worldgen/structure");
    /** PLACED_FEATURE */
    public static final ResourceKey<Registry<PlacedFeature>> f_256988_ = key("worldgen/placed_feature");
    /** CONFIGURED_FEATURE */
    public static final ResourceKey<Registry<ConfiguredFeature<?, ?>>> f_256911_ = key("worldgen/configured_feature");
    /** TEMPLATE_POOL */
    public static final ResourceKey<Registry<StructureTemplatePool>> f_256948_ = key("worldgen/template_pool");
    /** PROCESSOR_LIST */
    public static final ResourceKey<Registry<StructureProcessorList>> f_257011_ = key("worldgen/processor_list");

    public static final ResourceKey<Registry<Item>> ITEM = key("item");
    public static final ResourceKey<Registry<Fluid>> FLUID = key("fluid");
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = key("entity_type");
    public static final ResourceKey<Registry<Attribute>> ATTRIBUTE = key("attribute");
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = key("mob_effect");
    public static final ResourceKey<Registry<Feature<?>>> FEATURE = key("worldgen/feature");
    public static final ResourceKey<Registry<CatVariant>> CAT_VARIANT = key("cat_variant");
    public static final ResourceKey<Registry<FrogVariant>> FROG_VARIANT = key("frog_variant");
    public static final ResourceKey<Registry<VillagerType>> VILLAGER_TYPE = key("villager_type");
    public static final ResourceKey<Registry<VillagerProfession>> VILLAGER_PROFESSION = key("villager_profession");
    public static final ResourceKey<Registry<PaintingVariant>> PAINTING_VARIANT = key("painting_variant");

    private Registries() {}

    private static <T> ResourceKey<Registry<T>> key(String id) {
        return ResourceKey.createRegistryKey(new ResourceLocation(id));
    }
}
