// Stand-in for Minecraft 1.20.1: the compound tag. A map from names to tags (insertion order kept) with typed getters
// that fall back to 0 / "" / empty values, value equality, and the SNBT form as toString.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public final class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    private final Map<String, Tag> tags;

    /**
     * Keeps insertion order, unlike the game's compound, which is backed by a HashMap and so has
     * no fixed key order.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    // ---- put

    /** Stores {@code tag} under {@code key}; returns the tag it replaced, or null. */
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, Objects.requireNonNull(tag, "null tag for " + key)); }

    public void m_128344_(String key, byte value) { tags.put(key, ByteTag.m_128266_(value)); }
    public void m_128405_(String key, int value) { tags.put(key, IntTag.m_128679_(value)); }
    public void m_128356_(String key, long value) { tags.put(key, LongTag.m_128882_(value)); }
    public void m_128347_(String key, double value) { tags.put(key, DoubleTag.m_128500_(value)); }
    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); }
    /** Stored as the byte 1 or 0. */
    public void m_128379_(String key, boolean value) { tags.put(key, ByteTag.m_128273_(value)); }
    public void m_128382_(String key, byte[] value) { tags.put(key, new ByteArrayTag(value)); }
    public void m_128385_(String key, int[] value) { tags.put(key, new IntArrayTag(value)); }
    public void m_128388_(String key, long[] value) { tags.put(key, new LongArrayTag(value)); }

    /** Stores the UUID as an int array of four ints (most significant first). */
    public void m_128362_(String key, UUID value) {
        long m = value.getMostSignificantBits(), l = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l}));
    }

    // ---- get

    /** The tag under {@code key}, or null. */
    public Tag m_128423_(String key) { return tags.get(key); }

    /** Whether {@code key} is present. */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** Whether {@code key} holds a tag of the given type id. */
    public boolean m_128425_(String key, int type) { Tag t = tags.get(key); return t != null && t.m_7060_() == type; }

    /** Whether {@code key} holds a UUID (an int array of length 4). */
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.getAsIntArray().length == 4; }

    /** The UUID stored under {@code key}; fails when there is none (check with {@link #m_128403_}). */
    public UUID m_128342_(String key) {
        if (!(tags.get(key) instanceof IntArrayTag a) || a.getAsIntArray().length != 4)
            throw new IllegalArgumentException("no UUID under " + key);
        int[] v = a.getAsIntArray();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7063_(); }
    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_8103_().intValue(); }
    public long m_128454_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7046_(); }
    public double m_128459_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7061_(); }
    /** True when the number under {@code key} is not 0 (as a byte); false when missing. */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    /** The string under {@code key}, "" when missing or not a string. */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }

    public byte[] m_128463_(String key) { return tags.get(key) instanceof ByteArrayTag a ? a.getAsByteArray() : new byte[0]; }
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag a ? a.getAsLongArray() : new long[0]; }

    /** The compound under {@code key} (live), or a new empty one that is not stored. */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /**
     * The list under {@code key} (live) when its elements have type {@code type} or it is empty; otherwise a new
     * empty list that is not stored.
     */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type)) return l;
        return new ListTag();
    }

    // ---- whole map

    /** The live key set. */
    public Set<String> m_128431_() { return tags.keySet(); }

    public boolean m_128456_() { return tags.isEmpty(); }

    public void m_128473_(String key) { tags.remove(key); }

    /** Merges {@code other} into this (copies; nested compounds merge key by key); returns this. */
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(e.getKey(), v.m_6426_());
        }
        return this;
    }

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        // Keys are written in insertion order here; the game's SNBT form sorts the keys first, so
        // the two strings can differ.
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            String k = e.getKey();
            b.append(SIMPLE_KEY.matcher(k).matches() ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
