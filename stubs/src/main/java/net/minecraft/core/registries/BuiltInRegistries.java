// Stand-in for Minecraft 1.20.1: BuiltInRegistries, the code-filled registries. BLOCK is filled by Blocks, ITEM by Items (lazily, on first read); the entity ones by VanillaEntityTypes (on first read); the world-gen ones (FEATURE and the world-gen registries) by WorldGenContent (on first read).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.VanillaEntityTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = Registry.getOrCreate(Registries.f_256747_);
    /** ITEM */
    public static final Registry<Item> f_257033_ = Registry.getOrCreate(Registries.ITEM);
    /** ATTRIBUTE */
    public static final Registry<Attribute> f_256951_ = Registry.getOrCreate(Registries.ATTRIBUTE);
    /** MOB_EFFECT */
    public static final Registry<MobEffect> f_256974_ = Registry.getOrCreate(Registries.MOB_EFFECT);
    /** FEATURE (feature types) */
    public static final Registry<Feature<?>> f_256810_ = Registry.getOrCreate(Registries.FEATURE);
    /** CAT_VARIANT */
    public static final Registry<CatVariant> f_256754_ = Registry.getOrCreate(Registries.CAT_VARIANT);
    /** FROG_VARIANT */
    public static final Registry<FrogVariant> f_256770_ = Registry.getOrCreate(Registries.FROG_VARIANT);
    /** VILLAGER_TYPE */
    public static final Registry<VillagerType> f_256934_ = Registry.getOrCreate(Registries.VILLAGER_TYPE);
    /** VILLAGER_PROFESSION */
    public static final Registry<VillagerProfession> f_256735_ = Registry.getOrCreate(Registries.VILLAGER_PROFESSION);
    /** PAINTING_VARIANT */
    public static final Registry<PaintingVariant> f_257051_ = Registry.getOrCreate(Registries.PAINTING_VARIANT);

    public static final Registry<Fluid> FLUID = Registry.getOrCreate(Registries.FLUID);
    public static final Registry<EntityType<?>> ENTITY_TYPE = Registry.getOrCreate(Registries.ENTITY_TYPE);

    static {
        // Items registers the vanilla items (and a block item per vanilla block) the first time ITEM is read.
        // The entity content (types, spawn eggs, attributes, effects, variants) registers itself the first time one of
        // its registries (or ITEM, for the eggs) is read.
        f_257033_.onRead(() -> {
            // The game fills these registries in Bootstrap and then freezes them; this stub fills
            // each one only when it is first read.
            Items.sync();
            VanillaEntityTypes.bootstrap();
        });
        for (Registry<?> r : new Registry<?>[] {ENTITY_TYPE, f_256951_, f_256974_, f_256754_, f_256770_, f_256934_, f_256735_, f_257051_}) {
            r.onRead(VanillaEntityTypes::bootstrap);
        }
        // Blocks registers the vanilla blocks the first time BLOCK is read.
        f_256975_.onRead(Blocks::bootstrap);
        // The world-gen registries get the host's built-in world-gen content the first time one is read.
        f_256810_.onRead(net.minecraft.world.level.levelgen.WorldGenContent::bootstrap);
        // The game's BuiltInRegistries has no configured feature, placed feature, structure,
        // template pool or processor list registry; those are data-driven there.
        Registry.getOrCreate(Registries.f_256911_).onRead(net.minecraft.world.level.levelgen.WorldGenContent::bootstrap);
        Registry.getOrCreate(Registries.f_256988_).onRead(net.minecraft.world.level.levelgen.WorldGenContent::bootstrap);
        Registry.getOrCreate(Registries.f_256944_).onRead(net.minecraft.world.level.levelgen.WorldGenContent::bootstrap);
        Registry.getOrCreate(Registries.f_256948_).onRead(net.minecraft.world.level.levelgen.WorldGenContent::bootstrap);
        Registry.getOrCreate(Registries.f_257011_).onRead(net.minecraft.world.level.levelgen.WorldGenContent::bootstrap);
    }

    private BuiltInRegistries() {}

    /** Makes sure the registries above exist. */
    public static void bootstrap() {}
}
