// Stand-in for Minecraft 1.20.1: one applied status effect: effect, duration in ticks (-1 = infinite) and amplifier (level - 1).
// Saves and loads the {@code ActiveEffects} entry form: Id, forge:id, Amplifier, Duration, Ambient, ShowParticles, ShowIcon.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's, this stub neither ticks down the duration nor saves or loads HiddenEffect
 * and FactorCalculationData.
 */
public class MobEffectInstance {
    private final MobEffect effect;
    private final int duration;
    private final int amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    /** getEffect. */
    public MobEffect m_19544_() { return effect; }

    /** getDuration in ticks; -1 is infinite. */
    public int m_19557_() { return duration; }

    /** getAmplifier: the level minus one. */
    public int m_19564_() { return amplifier; }

    /** isInfiniteDuration. */
    public boolean m_267577_() { return duration == -1; }

    /** save: writes the effect entry into the tag and returns it. */
    public CompoundTag m_19555_(CompoundTag tag) {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        tag.m_128405_("Id", numericId(effect));
        if (id != null) tag.m_128359_("forge:id", id.toString());
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        return tag;
    }

    /** load: the effect entry of a tag, or null when its effect is unknown. */
    @Nullable
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect effect = null;
        if (tag.m_128425_("forge:id", 8)) {
            ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("forge:id"));
            effect = id == null ? null : BuiltInRegistries.f_256974_.m_7745_(id);
        }
        if (effect == null && tag.m_128441_("Id")) effect = byNumericId(tag.m_128451_("Id"));
        if (effect == null) return null;
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean icon = !tag.m_128425_("ShowIcon", 1) ? visible : tag.m_128471_("ShowIcon");
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128445_("Amplifier"),
                tag.m_128471_("Ambient"), visible, icon);
    }

    /** The numeric id of an effect: its position in the registry, counted from 1. */
    public static int numericId(MobEffect effect) {
        List<MobEffect> all = new ArrayList<>(BuiltInRegistries.f_256974_.values());
        return all.indexOf(effect) + 1;
    }

    @Nullable
    private static MobEffect byNumericId(int id) {
        List<MobEffect> all = new ArrayList<>(BuiltInRegistries.f_256974_.values());
        return id >= 1 && id <= all.size() ? all.get(id - 1) : null;
    }

    @Override
    public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
