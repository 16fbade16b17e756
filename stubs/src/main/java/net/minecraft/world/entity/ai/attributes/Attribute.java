// Stand-in for Minecraft 1.20.1: an entity attribute (max health, speed...): its translation key and default value.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    /** getDefaultValue. */
    public double m_22082_() { return defaultValue; }

    /** The value kept within the attribute's own bounds (none here; RangedAttribute clamps). */
    public double sanitize(double value) { return value; }

    public String descriptionId() { return descriptionId; }

    @Override
    public String toString() { return "Attribute[" + descriptionId + "]"; }
}
