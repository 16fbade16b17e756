// Stand-in for Minecraft 1.20.1: the vanilla status effects, registered under their vanilla ids (the designer lists them all).
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class MobEffects {
    /** MOVEMENT_SPEED */
    public static final MobEffect f_19596_ = register("speed", 0x33EBFF);

    static {
        // Minecraft's MobEffects has a public field for every effect, but this stub gives only
        // speed one; the rest exist only as registry entries.
        String[] ids = {"slowness", "haste", "mining_fatigue", "strength", "instant_health", "instant_damage", "jump_boost",
                "nausea", "regeneration", "resistance", "fire_resistance", "water_breathing", "invisibility", "blindness",
                "night_vision", "hunger", "weakness", "poison", "wither", "health_boost", "absorption", "saturation",
                "glowing", "levitation", "luck", "unluck", "slow_falling", "conduit_power", "dolphins_grace", "bad_omen",
                "hero_of_the_village", "darkness"};
        int[] colors = {0x8BAFE0, 0xD9C043, 0x4A4217, 0xFFC700, 0xF82423, 0xA9656A, 0xFDFF84, 0x551D4A, 0xCD5CAB,
                0x9146F0, 0xFF9900, 0x98DAC0, 0xF6F6F6, 0x1F1F23, 0xC2FF66, 0x587653, 0x484D48, 0x87A363, 0x736156,
                0xF87D23, 0x2552A5, 0xF82423, 0x94A061, 0xCEFFFF, 0x59C106, 0xC0A44D, 0xF3CFB9, 0x1DC2D1, 0x88A3BE,
                0x0B6138, 0x44FF44, 0x292721};
        for (int i = 0; i < ids.length; i++) register(ids[i], colors[i]);
    }

    private MobEffects() {}

    private static MobEffect register(String id, int color) {
        return Registry.register(BuiltInRegistries.f_256974_, id, new MobEffect(color));
    }

    /** Makes sure the effects above are registered. */
    public static void bootstrap() {}
}
