// Stand-in for Minecraft 1.20.1: the long array tag. Holds the array it was given.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Implements only Tag, while Minecraft's LongArrayTag is also a list of LongTag elements.
 */
public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] getAsLongArray() { return data; }

    @Override public byte m_7060_() { return TAG_LONG_ARRAY; }
    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append('L');
        return b.append(']').toString();
    }
}
