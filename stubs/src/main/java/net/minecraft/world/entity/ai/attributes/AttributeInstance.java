// Stand-in for Minecraft 1.20.1: AttributeInstance, one attribute's value on an entity. Placeholder until the part that uses it fills it in: keeps the base value.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute attribute() { return attribute; }

    /** getBaseValue. */
    public double m_22115_() { return base; }

    public void setBase(double base) { this.base = base; }
}
