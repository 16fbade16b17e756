// Stand-in for Minecraft 1.20.1: the byte tag (NBT booleans are bytes). Immutable; all 256 values are shared instances.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private static final ByteTag[] CACHE = new ByteTag[256];
    static { for (int i = 0; i < 256; i++) CACHE[i] = new ByteTag((byte) (i - 128)); }
    /** The byte 0 (false). */
    public static final ByteTag f_128256_ = CACHE[128];
    /** The byte 1 (true). */
    public static final ByteTag f_128257_ = CACHE[129];

    private final byte data;

    private ByteTag(byte data) { this.data = data; }

    /** The tag holding {@code value}. */
    public static ByteTag m_128266_(byte value) { return CACHE[value + 128]; }

    /** 1 for true, 0 for false. */
    public static ByteTag m_128273_(boolean value) { return value ? f_128257_ : f_128256_; }

    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public ByteTag m_6426_() { return this; }
    @Override public Number m_8103_() { return data; }
    @Override public byte m_7063_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }
    @Override public String toString() { return data + "b"; }
}
