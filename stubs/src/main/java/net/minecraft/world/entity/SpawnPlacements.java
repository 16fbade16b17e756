// Stand-in for Minecraft 1.20.1: SpawnPlacements, where each entity type may spawn (on the ground, in water, in lava).
// Filled by the vanilla entity content; types without an entry have no restriction.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SpawnPlacements {
    /** The kind of place a type spawns in. */
    public enum Type { ON_GROUND, IN_WATER, IN_LAVA, NO_RESTRICTIONS }

    /**
     * A repeated type overwrites here; Minecraft throws.
     */
    private static final Map<EntityType<?>, Type> TYPES = new ConcurrentHashMap<>();

    private SpawnPlacements() {}

    /** getPlacementType. */
    public static Type m_21752_(EntityType<?> type) {
        VanillaEntityTypes.bootstrap();
        return TYPES.getOrDefault(type, Type.NO_RESTRICTIONS);
    }

    /** Sets the placement type of an entity type. */
    public static void register(EntityType<?> type, Type placement) { TYPES.put(type, placement); }
}
