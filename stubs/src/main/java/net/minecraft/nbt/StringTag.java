// Stand-in for Minecraft 1.20.1: the string tag. Immutable; its text value is the raw string, toString the quoted SNBT form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");
    private final String data;

    private StringTag(String data) { this.data = Objects.requireNonNull(data, "null string in a string tag"); }

    /** The tag holding {@code value}. */
    public static StringTag m_129297_(String value) { return value.isEmpty() ? EMPTY : new StringTag(value); }

    @Override public byte m_7060_() { return TAG_STRING; }
    @Override public StringTag m_6426_() { return this; }
    @Override public String m_7916_() { return data; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override public String toString() { return quote(data); }
    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }
    @Override public int hashCode() { return data.hashCode(); }

    /** SNBT quoting: double quotes unless the text holds one, then single quotes; backslash escapes. */
    static String quote(String s) {
        // With both quote kinds in the text, Minecraft uses single quotes if '"' comes first; this
        // uses double.
        char q = s.indexOf('"') >= 0 && s.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder b = new StringBuilder(s.length() + 2).append(q);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == q) b.append('\\');
            b.append(c);
        }
        return b.append(q).toString();
    }
}
