// Stand-in for Minecraft 1.20.1: the long tag. Immutable.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Defines no value equals or hashCode, unlike Minecraft's LongTag.
 */
public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }

    /** The tag holding {@code value}. */
    public static LongTag m_128882_(long value) { return new LongTag(value); }

    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public LongTag m_6426_() { return this; }
    @Override public Number m_8103_() { return data; }
    @Override public long m_7046_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public String toString() { return data + "L"; }
}
