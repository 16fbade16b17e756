// Stand-in for Forge 47: a config spec, the ordered list of defined values with defaults. Values start at their defaults; load applies raw toml values to them.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
    }

    /**
     * Internal: resets every value to its default, then applies the raw toml texts keyed by dotted
     * path. A text that does not parse (or an int out of range) keeps the default.
     */
    public void load(Map<String, String> raw) {
        // A text that does not parse or is out of range leaves the default only in memory here;
        // Forge instead corrects such an entry to its default in the config file it loaded.
        for (ConfigValue<?> v : values) {
            v.reset();
            String text = raw.get(v.path);
            if (text != null) v.load(text);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /** The comment of the next defined value. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /** Opens a section; dots split it into nested sections. */
        public Builder push(String path) {
            for (String p : path.split("\\.")) this.path.add(p);
            return this;
        }

        /** Closes the given number of sections. */
        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalStateException("Cannot pop " + count + " of " + path);
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max)
                throw new IllegalArgumentException("Default " + defaultValue + " of " + path + " outside " + min + ".." + max);
            return add(new IntValue(fullPath(path), defaultValue, min, max, takeComment()));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue, takeComment()));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            String full = fullPath(path);
            return add(new ConfigValue<List<? extends T>>(full, List.copyOf(defaultValue), takeComment(), text -> {
                List<String> items = parseList(text);
                if (items == null || !items.stream().allMatch(elementValidator)) return null;
                @SuppressWarnings("unchecked") List<? extends T> list = (List<? extends T>) List.copyOf(items);
                return list;
            }));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new ArrayList<>(values));
        }

        private String fullPath(String name) {
            String full = path.isEmpty() ? name : String.join(".", path) + "." + name;
            for (ConfigValue<?> v : values)
                if (v.path.equals(full)) throw new IllegalArgumentException("Duplicate config value " + full);
            return full;
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final String comment;
        private final Function<String, T> parser;
        private volatile T value;

        ConfigValue(String path, T defaultValue, String comment, Function<String, T> parser) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.parser = parser;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        void reset() {
            value = defaultValue;
        }

        /** Applies a raw toml value; returns false (keeping the value) when it does not parse. */
        boolean load(String text) {
            T parsed;
            try {
                parsed = parser.apply(text.trim());
            } catch (RuntimeException e) {
                parsed = null;
            }
            if (parsed == null) return false;
            value = parsed;
            return true;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, t -> t.equals("true") ? Boolean.TRUE : t.equals("false") ? Boolean.FALSE : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max, String comment) {
            super(path, defaultValue, comment, t -> {
                int v = Integer.parseInt(t.replace("_", ""));
                return v < min || v > max ? null : v;
            });
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T defaultValue, String comment) {
            super(path, defaultValue, comment, t -> {
                String name = t.startsWith("\"") || t.startsWith("'") ? unquote(t) : t;
                if (name == null) return null;
                for (T c : defaultValue.getDeclaringClass().getEnumConstants())
                    if (c.name().equalsIgnoreCase(name)) return c;
                return null;
            });
        }
    }

    /** A toml string ("basic" with escapes or 'literal'); null when not one quoted string. */
    static String unquote(String t) {
        if (t.length() < 2) return null;
        char q = t.charAt(0);
        if ((q != '"' && q != '\'') || t.charAt(t.length() - 1) != q) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < t.length() - 1; i++) {
            char c = t.charAt(i);
            if (c == q) return null;
            if (c == '\\' && q == '"' && i + 1 < t.length() - 1) {
                char n = t.charAt(++i);
                switch (n) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(t.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> sb.append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A one-level toml array of strings, {@code ["a", "b"]}; null when malformed. */
    static List<String> parseList(String t) {
        // Reads only a flat array of quoted or bare items, with basic escapes; Forge reads the
        // file with NightConfig's full TOML parser.
        if (!t.startsWith("[") || !t.endsWith("]")) return null;
        List<String> out = new ArrayList<>();
        String body = t.substring(1, t.length() - 1).trim();
        int i = 0;
        while (i < body.length()) {
            char c = body.charAt(i);
            if (Character.isWhitespace(c) || c == ',') { i++; continue; }
            int end;
            if (c == '"' || c == '\'') {
                end = i + 1;
                while (end < body.length() && body.charAt(end) != c) end += body.charAt(end) == '\\' && c == '"' ? 2 : 1;
                if (end >= body.length()) return null;
                String s = unquote(body.substring(i, end + 1));
                if (s == null) return null;
                out.add(s);
                end++;
            } else {
                end = body.indexOf(',', i);
                if (end < 0) end = body.length();
                out.add(body.substring(i, end).trim());
            }
            i = end;
            while (i < body.length() && Character.isWhitespace(body.charAt(i))) i++;
            if (i < body.length() && body.charAt(i) != ',') return null;
        }
        return out;
    }
}
