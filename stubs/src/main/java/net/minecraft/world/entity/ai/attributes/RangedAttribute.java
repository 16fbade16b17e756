// Stand-in for Minecraft 1.20.1: an attribute with a lowest and highest value; values are clamped into that range.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min, max;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        if (min > max || defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Bad range for " + descriptionId);
        this.min = min;
        this.max = max;
    }

    /** getMinValue. */
    public double m_147361_() { return min; }

    /** getMaxValue. */
    public double m_147362_() { return max; }

    @Override
    public double sanitize(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }
}
