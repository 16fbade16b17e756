// Stand-in for Minecraft 1.20.1: the float tag. Immutable.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Defines no value equals or hashCode, unlike Minecraft's FloatTag.
 */
public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) { this.data = data; }

    /** The tag holding {@code value}. */
    public static FloatTag m_128566_(float value) { return new FloatTag(value); }

    @Override public byte m_7060_() { return TAG_FLOAT; }
    @Override public FloatTag m_6426_() { return this; }
    @Override public Number m_8103_() { return data; }
    @Override public float m_7057_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override public String toString() { return data + "f"; }
}
