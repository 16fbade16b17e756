// Stand-in for Minecraft 1.20.1: not a vanilla class; the named values an entity class keeps in its saved data (Variant,
// Color, Age...). Each is defined with a default whose tag type it keeps; loading converts numbers to that type.
package net.minecraft.world.entity;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class SavedFields {
    private final CompoundTag values = new CompoundTag();

    /** Defines a value with its default (and thereby its tag type); returns this. */
    public SavedFields define(String key, Tag initial) {
        values.m_128365_(key, initial.m_6426_());
        return this;
    }

    public SavedFields define(String key, boolean initial) { return define(key, ByteTag.m_128273_(initial)); }

    public SavedFields define(String key, int initial) { return define(key, IntTag.m_128679_(initial)); }

    public SavedFields define(String key, String initial) { return define(key, StringTag.m_129297_(initial)); }

    public boolean has(String key) { return values.m_128441_(key); }

    public Tag get(String key) { return values.m_128423_(key); }

    public int getInt(String key) { return values.m_128451_(key); }

    public boolean getBool(String key) { return values.m_128471_(key); }

    public String getString(String key) { return values.m_128461_(key); }

    /** Sets a defined value, converted to its tag type; an undefined key or a value of another kind is ignored. */
    public void set(String key, Tag value) {
        Tag current = values.m_128423_(key);
        if (current == null || value == null) return;
        Tag converted = convert(value, current.m_7060_());
        if (converted != null) values.m_128365_(key, converted);
    }

    public void set(String key, int value) { set(key, IntTag.m_128679_(value)); }

    public void set(String key, boolean value) { set(key, ByteTag.m_128273_(value)); }

    public void set(String key, String value) { set(key, StringTag.m_129297_(value)); }

    /** Reads every defined value the tag has. */
    public void read(CompoundTag tag) {
        for (String key : values.m_128431_()) if (tag.m_128441_(key)) set(key, tag.m_128423_(key));
    }

    /** Writes every value. */
    public void write(CompoundTag tag) {
        for (String key : values.m_128431_()) tag.m_128365_(key, values.m_128423_(key).m_6426_());
    }

    private static Tag convert(Tag value, byte type) {
        if (value instanceof NumericTag n) {
            return switch (type) {
                case Tag.TAG_BYTE -> ByteTag.m_128266_(n.m_7063_());
                case Tag.TAG_SHORT -> ShortTag.m_129258_((short) n.m_8103_().intValue());
                case Tag.TAG_INT -> IntTag.m_128679_(n.m_8103_().intValue());
                case Tag.TAG_LONG -> LongTag.m_128882_(n.m_7046_());
                case Tag.TAG_FLOAT -> FloatTag.m_128566_(n.m_7057_());
                case Tag.TAG_DOUBLE -> DoubleTag.m_128500_(n.m_7061_());
                default -> null;
            };
        }
        return value.m_7060_() == type ? value.m_6426_() : null;
    }
}
