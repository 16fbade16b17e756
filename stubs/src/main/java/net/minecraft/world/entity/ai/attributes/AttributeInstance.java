// Stand-in for Minecraft 1.20.1: one attribute's value on an entity: the base value (kept within the attribute's range)
// and, untouched, any modifiers it was loaded with.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;
    /** Modifiers as saved; they are kept and written back but not applied. */
    private ListTag modifiers = new ListTag();

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = attribute.sanitize(base);
    }

    public Attribute attribute() { return attribute; }

    /** getBaseValue. */
    public double m_22115_() { return base; }

    public void setBase(double base) { this.base = attribute.sanitize(base); }

    /** The value: the base, within the attribute's range. */
    public double value() { return attribute.sanitize(base); }

    /** Writes {@code Name}, {@code Base} and the kept {@code Modifiers}. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ResourceLocation id = BuiltInRegistries.f_256951_.m_7981_(attribute);
        tag.m_128359_("Name", String.valueOf(id));
        tag.m_128347_("Base", base);
        if (!modifiers.isEmpty()) tag.m_128365_("Modifiers", modifiers.m_6426_());
        return tag;
    }

    /** Reads {@code Base} and {@code Modifiers}. */
    public void load(CompoundTag tag) {
        setBase(tag.m_128459_("Base"));
        modifiers = tag.m_128437_("Modifiers", 10).m_6426_();
    }
}
