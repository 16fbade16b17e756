// Stand-in for Minecraft 1.20.1: SpawnEggItem, the egg item of a mob type (registered as <type>_spawn_egg by the entity
// content). Keeps the type -> egg mapping.
package net.minecraft.world.item;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_TYPE = new ConcurrentHashMap<>();

    private final EntityType<?> type;
    private final int backgroundColor, highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.type = type;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        BY_TYPE.put(type, this);
    }

    /** The entity type this egg spawns. */
    public EntityType<?> type() { return type; }

    /** The egg's colour: layer 0 the background, 1 the spots. */
    public int color(int layer) { return layer == 0 ? backgroundColor : highlightColor; }

    /** The egg of a type, or null when it has none. */
    @Nullable
    public static SpawnEggItem byType(@Nullable EntityType<?> type) { return type == null ? null : BY_TYPE.get(type); }
}
