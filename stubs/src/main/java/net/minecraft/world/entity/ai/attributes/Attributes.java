// Stand-in for Minecraft 1.20.1: the vanilla attributes the mod names, registered under their vanilla ids with their ranges.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = register("generic.max_health", 20.0, 1.0, 1024.0);
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = register("generic.follow_range", 32.0, 0.0, 2048.0);
    /** KNOCKBACK_RESISTANCE */
    public static final Attribute f_22278_ = register("generic.knockback_resistance", 0.0, 0.0, 1.0);
    /** MOVEMENT_SPEED */
    public static final Attribute f_22279_ = register("generic.movement_speed", 0.7, 0.0, 1024.0);
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = register("generic.attack_damage", 2.0, 0.0, 2048.0);
    /** ARMOR */
    public static final Attribute f_22284_ = register("generic.armor", 0.0, 0.0, 30.0);
    /** JUMP_STRENGTH (horses) */
    public static final Attribute f_22288_ = register("horse.jump_strength", 0.7, 0.0, 2.0);

    private Attributes() {}

    private static Attribute register(String id, double def, double min, double max) {
        return Registry.register(BuiltInRegistries.f_256951_, id, new RangedAttribute("attribute.name." + id, def, min, max));
    }

    /** Makes sure the attributes above are registered. */
    public static void bootstrap() {}
}
