// Stand-in for Minecraft 1.20.1: the SNBT (text NBT) parser. Parses compounds, lists, typed arrays ([B; [I; [L;),
// quoted and unquoted strings, numbers with b/s/L/f/d suffixes and true/false; the inverse of the tags' toString.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class TagParser {
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /** Parses {@code text} as one compound (e.g. {@code {a:1b,b:"x"}}); anything after it is an error. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        CompoundTag tag = p.compound();
        p.skipWs();
        if (p.pos < text.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String what) {
        int from = Math.max(0, pos - 10);
        return new CommandSyntaxException(what + " at position " + pos + ": "
                + (from > 0 ? "..." : "") + text.substring(from, Math.min(pos, text.length())) + "<--[HERE]");
    }

    private void skipWs() { while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++; }

    private boolean peek(char c) { skipWs(); return pos < text.length() && text.charAt(pos) == c; }

    private void expect(char c) throws CommandSyntaxException {
        if (!peek(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private static boolean unquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private Tag value() throws CommandSyntaxException {
        skipWs();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.m_129297_(quoted());
        String s = unquoted();
        if (s.isEmpty()) throw error("Expected value");
        return typed(s);
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            skipWs();
            int start = pos;
            String key = pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'') ? quoted() : unquoted();
            if (key.isEmpty()) { pos = start; throw error("Expected key"); }
            expect(':');
            tag.m_128365_(key, value());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (pos + 1 < text.length() && text.charAt(pos + 1) == ';' && "BIL".indexOf(text.charAt(pos)) >= 0) {
            char kind = text.charAt(pos);
            pos += 2;
            List<Long> values = new ArrayList<>();
            while (!peek(']')) {
                // Any number tag is taken and narrowed to the array's type, so [B;1,2] parses and
                // [B;300] stores 44 (300 minus 256). Minecraft refuses an element whose tag type
                // differs from the array's, so there a byte array needs 1b,2b and an int array
                // plain ints.
                if (!(value() instanceof NumericTag n)) throw error("Expected a number in the array");
                values.add(n.m_7046_());
                if (!peek(',')) break;
                pos++;
            }
            expect(']');
            int n = values.size();
            switch (kind) {
                case 'B': { byte[] a = new byte[n]; for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue(); return new ByteArrayTag(a); }
                case 'I': { int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = values.get(i).intValue(); return new IntArrayTag(a); }
                default: { long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = values.get(i); return new LongArrayTag(a); }
            }
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            int start = pos;
            Tag v = value();
            if (!list.isEmpty() && v.m_7060_() != list.elementType()) { pos = start; throw error("Can't insert a tag of another type into the list"); }
            list.add(v);
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }

    private String quoted() throws CommandSyntaxException {
        char q = text.charAt(pos++);
        StringBuilder b = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == q) return b.toString();
            if (c == '\\') {
                if (pos >= text.length()) break;
                char e = text.charAt(pos++);
                if (e != '\\' && e != q) { pos--; throw error("Invalid escape sequence '\\" + e + "'"); }
                c = e;
            }
            b.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String unquoted() {
        int start = pos;
        while (pos < text.length() && unquotedChar(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    /** An unquoted token: a number by its form, true/false as bytes, else a string. */
    private static Tag typed(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.m_128566_(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.m_128266_(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.m_128882_(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.m_129258_(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.m_128679_(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_NO_SUFFIX.matcher(s).matches()) return DoubleTag.m_128500_(Double.parseDouble(s));
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string
        }
        if (s.equalsIgnoreCase("true")) return ByteTag.f_128257_;
        if (s.equalsIgnoreCase("false")) return ByteTag.f_128256_;
        return StringTag.m_129297_(s);
    }
}
