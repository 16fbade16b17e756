// Stand-in for Minecraft 1.20.1: the NBT tag interface. Every tag type here implements it: type id, text form, deep copy, binary payload.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    /** The type id (one of the TAG_* constants). */
    byte m_7060_();

    /** A deep copy. */
    Tag m_6426_();

    /** The text value: a string tag's own text, the SNBT form ({@link #toString()}) for every other tag. */
    default String m_7916_() { return toString(); }

    /** Writes the payload (no type byte, no name) in the binary NBT form. */
    void write(DataOutput out) throws IOException;
}
