// Stand-in for Minecraft 1.20.1: the int tag. Immutable.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Defines no value equals or hashCode, unlike Minecraft's IntTag.
 */
public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }

    /** The tag holding {@code value}. */
    public static IntTag m_128679_(int value) { return new IntTag(value); }

    @Override public byte m_7060_() { return TAG_INT; }
    @Override public IntTag m_6426_() { return this; }
    @Override public Number m_8103_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
    @Override public String toString() { return Integer.toString(data); }
}
