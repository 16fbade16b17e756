package de.peldedor.blueprints.spawn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What may be spawned, in which browser category, and which item pays for it.
 */
public final class EntityCatalog {

    public enum Category {
        ANIMALS, WATER, MONSTERS, VILLAGE, BOSSES, DECO
    }

    /** Decorations: offered even without attributes. */
    public static final Set<String> DECO = Set.of("minecraft:armor_stand", "minecraft:item_frame",
            "minecraft:glow_item_frame", "minecraft:painting", "minecraft:end_crystal");
    /** Decorations that hang on a surface. */
    public static final Set<String> HANGING = Set.of(
            "minecraft:item_frame", "minecraft:glow_item_frame", "minecraft:painting");
    /** Single, special mobs of their own. */
    public static final Set<String> BOSSES = Set.of(
            "minecraft:wither", "minecraft:ender_dragon", "minecraft:warden", "minecraft:elder_guardian");
    /** Mobs that live in villages. */
    public static final Set<String> VILLAGE = Set.of(
            "minecraft:villager", "minecraft:wandering_trader", "minecraft:trader_llama",
            "minecraft:iron_golem", "minecraft:snow_golem", "minecraft:cat");
    /** Never offered. */
    public static final Set<String> NEVER = Set.of(
            "minecraft:player", "minecraft:giant", "minecraft:illusioner");

    private EntityCatalog() {}

    public static ResourceLocation id(EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        // An entity type missing from the registry reads as minecraft:pig, so callers never get a
        // null id.
        return id == null ? new ResourceLocation("minecraft", "pig") : id;
    }

    /**
     * Whether {@code type} may be offered at all: summonable, not in {@link #NEVER}, and either a decoration
     * or a type with default attributes.
     */
    public static boolean spawnable(EntityType<?> type) {
        String id = id(type).toString();
        // NEVER wins over everything, and a type that cannot be summoned is refused even when it
        // is a decoration.
        if (NEVER.contains(id) || !type.m_20654_()) return false;
        // Decorations lack default attributes, so they are let through by id; every other type
        // needs attributes.
        return DECO.contains(id) || DefaultAttributes.m_22301_(type);
    }

    public static Category category(EntityType<?> type) {
        String id = id(type).toString();
        // The order of checks sets precedence: decoration, then boss, then village, then the mob
        // category.
        if (DECO.contains(id)) return Category.DECO;
        if (BOSSES.contains(id)) return Category.BOSSES;
        if (VILLAGE.contains(id)) return Category.VILLAGE;
        MobCategory c = type.m_20674_();
        return switch (c) {
            case MONSTER -> Category.MONSTERS;
            // All water mob categories share one browser tab; any category not listed here,
            // ambient included, falls into ANIMALS.
            case WATER_CREATURE, WATER_AMBIENT, UNDERGROUND_WATER_CREATURE, AXOLOTLS -> Category.WATER;
            default -> Category.ANIMALS;
        };
    }

    public static boolean isHanging(EntityType<?> type) {
        return HANGING.contains(id(type).toString());
    }

    /** Everything on offer: vanilla first, then modded, alphabetically within each. */
    public static List<EntityType<?>> all() {
        List<EntityType<?>> list = new ArrayList<>();
        for (EntityType<?> t : ForgeRegistries.ENTITY_TYPES.getValues()) {
            if (spawnable(t)) list.add(t);
        }
        // The key is false for vanilla, and false sorts before true, so minecraft ids come first;
        // ties then sort by the full id string.
        list.sort(Comparator.<EntityType<?>, Boolean>comparing(t -> !id(t).m_135827_().equals("minecraft"))
                .thenComparing(t -> id(t).toString()));
        return list;
    }

    /**
     * The item that pays for one of {@code type}: its spawn egg when it has one, otherwise a same-named item
     * (item frame → {@code minecraft:item_frame}, end crystal → {@code minecraft:end_crystal}, …).
     */
    @Nullable
    public static Item costItem(EntityType<?> type) {
        Item egg = ForgeSpawnEggItem.fromEntityType(type);
        if (egg != null) return egg;

        Item same = ForgeRegistries.ITEMS.getValue(id(type));
        // The registry lookup may hand back the air item for an unknown id, which counts as no
        // cost item.
        return same == null || same == Items.f_41852_ ? null : same;
    }

    /** The {@link #costItem} stack for the picker — empty stack when no item pays for it. */
    public static ItemStack icon(EntityType<?> type) {
        Item item = costItem(type);
        // Callers get the shared empty stack, not null, when nothing pays for the type.
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }
}
