// Stand-in for Minecraft 1.20.1: a status effect type (speed, poison...): its colour and translated name.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class MobEffect {
    private final int color;

    /**
     * Minecraft's constructor also takes a MobEffectCategory.
     */
    public MobEffect(int color) {
        this.color = color;
    }

    /** getColor: the particle colour, 0xRRGGBB. */
    public int m_19484_() { return color; }

    /** getDescriptionId: {@code effect.<namespace>.<path>}. */
    public String descriptionId() {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
        return id == null ? "effect.unregistered" : "effect." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getDisplayName. */
    public Component m_19482_() { return Component.m_237115_(descriptionId()); }

    @Override
    public String toString() { return "MobEffect[" + BuiltInRegistries.f_256974_.m_7981_(this) + "]"; }
}
