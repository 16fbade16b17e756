// Stand-in for Minecraft 1.20.1: the short tag. Immutable.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    private final short data;

    /**
     * Always a new tag; Minecraft caches those from -128 to 1024.
     */
    private ShortTag(short data) { this.data = data; }

    /** The tag holding {@code value}. */
    public static ShortTag m_129258_(short value) { return new ShortTag(value); }

    @Override public byte m_7060_() { return TAG_SHORT; }
    @Override public ShortTag m_6426_() { return this; }
    @Override public Number m_8103_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public String toString() { return data + "s"; }
}
