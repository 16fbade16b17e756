// Stand-in for Minecraft 1.20.1: DefaultAttributes, the attributes (with base values) each living entity type starts with.
// Filled by the vanilla entity content; a type with an entry here is a living type.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.VanillaEntityTypes;

public final class DefaultAttributes {
    private static final Map<EntityType<?>, Map<Attribute, Double>> SUPPLIERS = new ConcurrentHashMap<>();

    private DefaultAttributes() {}

    /** hasSupplier: whether the type is a living type with default attributes. */
    public static boolean m_22301_(EntityType<?> type) {
        VanillaEntityTypes.bootstrap();
        return SUPPLIERS.containsKey(type);
    }

    /** Sets the default attributes (and base values) of a type. */
    public static void put(EntityType<?> type, Map<Attribute, Double> attributes) {
        SUPPLIERS.put(type, new LinkedHashMap<>(attributes));
    }

    /** Gives a new entity of the type its default attributes. */
    public static void fill(EntityType<?> type, AttributeMap map) {
        VanillaEntityTypes.bootstrap();
        Map<Attribute, Double> defaults = SUPPLIERS.get(type);
        if (defaults != null) defaults.forEach(map::add);
    }
}
