// Stand-in for Minecraft 1.20.1: the double tag. Immutable.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Defines no value equals or hashCode, unlike Minecraft's DoubleTag.
 */
public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) { this.data = data; }

    /** The tag holding {@code value}. */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public DoubleTag m_6426_() { return this; }
    @Override public Number m_8103_() { return data; }
    @Override public double m_7061_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }
    @Override public String toString() { return data + "d"; }
}
