// Stand-in for Minecraft 1.20.1: the list tag. A java.util.List of tags that all share one type (set by the first element).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    /** Type id of the elements; TAG_END while the list has never held one. */
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }

    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    /** The element type id (TAG_END for an empty list). */
    byte elementType() { return list.isEmpty() ? TAG_END : type; }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag remove(int i) { return list.remove(i); }

    @Override
    public Tag set(int i, Tag tag) {
        check(tag);
        return list.set(i, tag);
    }

    @Override
    public void add(int i, Tag tag) {
        check(tag);
        list.add(i, tag);
    }

    /** Every element must have the list's type; an empty list takes the type of its first element. */
    private void check(Tag tag) {
        Objects.requireNonNull(tag, "null tag in a list tag");
        if (list.isEmpty()) type = tag.m_7060_();
        else if (tag.m_7060_() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
    }

    /** The compound at {@code i}, or a new empty one when the element is missing or not a compound. */
    public CompoundTag m_128728_(int i) { return at(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list at {@code i}, or a new empty one. */
    public ListTag m_128744_(int i) { return at(i) instanceof ListTag l ? l : new ListTag(); }

    /** The number at {@code i} as int, 0 when missing or not a number. */
    public int m_128763_(int i) { return at(i) instanceof NumericTag n ? n.m_8103_().intValue() : 0; }

    /** The number at {@code i} as double, 0 when missing or not a number. */
    public double m_128772_(int i) { return at(i) instanceof NumericTag n ? n.m_7061_() : 0; }

    /** The number at {@code i} as float, 0 when missing or not a number. */
    public float m_128775_(int i) { return at(i) instanceof NumericTag n ? n.m_7057_() : 0; }

    /** The element at {@code i} as text: a string's own text, "" when missing. */
    public String m_128778_(int i) { Tag t = at(i); return t == null ? "" : t.m_7916_(); }

    /**
     * The int, double and float getters above convert any numeric tag; the game's list gives 0
     * unless the element is exactly an int, double or float tag.
     */
    private Tag at(int i) { return i >= 0 && i < list.size() ? list.get(i) : null; }

    @Override public byte m_7060_() { return TAG_LIST; }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i));
        return b.append(']').toString();
    }
}
