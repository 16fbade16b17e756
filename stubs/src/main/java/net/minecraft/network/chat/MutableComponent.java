// Stand-in for Minecraft 1.20.1: a chat component that can be appended to and styled. Here literal or translatable contents, a style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

public class MutableComponent implements Component {
    static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    @Nullable private final String literal;
    @Nullable private final String key;
    private final Object[] args;
    @Nullable private final String fallback;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** Internal: literal text when {@code key} is null, else a translation key with its arguments. */
    MutableComponent(@Nullable String literal, @Nullable String key, Object[] args, @Nullable String fallback) {
        this.literal = key == null ? Objects.requireNonNullElse(literal, "") : null;
        this.key = key;
        this.args = args;
        this.fallback = fallback;
    }

    /** append(String): appends literal text; returns this. */
    public MutableComponent m_130946_(String text) {
        return m_7220_(Component.m_237113_(text));
    }

    /** append(Component): appends a sibling; returns this. */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** withStyle(ChatFormatting): applies the colour to this component's style; returns this. */
    public MutableComponent m_130940_(ChatFormatting format) {
        // Every format goes through withColor here; in the game bold, italic and the like set
        // their own flag and keep the colour, and RESET clears the style.
        style = style.withColor(format);
        return this;
    }

    /** Internal: replaces the style; returns this. */
    public MutableComponent setStyle(Style style) {
        this.style = style == null ? Style.EMPTY : style;
        return this;
    }

    @Override
    public Style style() {
        return style;
    }

    @Override
    public List<Component> siblings() {
        return siblings;
    }

    /** Internal: the literal text, null for translatable text. */
    @Nullable
    public String literal() {
        return literal;
    }

    /** Internal: the translation key, null for literal text. */
    @Nullable
    public String key() {
        return key;
    }

    /** Internal: the translation arguments. */
    public Object[] args() {
        return args;
    }

    /** Internal: the text shown when the Language lacks the key. */
    @Nullable
    public String fallback() {
        return fallback;
    }

    @Override
    public MutableComponent m_6881_() {
        MutableComponent c = new MutableComponent(literal, key, args, fallback);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        visit(Style.EMPTY, (text, s) -> sb.append(text));
        return sb.toString();
    }

    @Override
    public FormattedCharSequence m_7532_() {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        // The runs stay in logical order here; the game builds this sequence through the Language,
        // which reorders right-to-left text.
        visit(Style.EMPTY, (text, s) -> {
            if (!text.isEmpty()) runs.add(new FormattedCharSequence.Run(text, s));
        });
        List<FormattedCharSequence.Run> fixed = List.copyOf(runs);
        return () -> fixed;
    }

    @Override
    public void visit(Style parent, BiConsumer<String, Style> out) {
        Style own = style.applyTo(parent);
        if (key == null) {
            out.accept(literal, own);
        } else {
            String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
            List<Object> parts = parse(format);
            if (parts == null) {
                out.accept(format, own);
            } else {
                for (Object p : parts) {
                    if (p instanceof Component c) c.visit(own, out);
                    else out.accept(p instanceof String str ? str : String.valueOf(p), own);
                }
            }
        }
        for (Component s : siblings) s.visit(own, out);
    }

    /**
     * Splits a translated format into text pieces and arguments: {@code %s} takes the next
     * argument, {@code %1$s} the first, {@code %%} is a percent sign. Null when the format is
     * invalid (unknown conversion or missing argument): the caller shows it unformatted.
     */
    @Nullable
    private List<Object> parse(String format) {
        List<Object> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(format);
        int pos = 0, next = 0;
        while (m.find()) {
            if (m.start() > pos) parts.add(format.substring(pos, m.start()));
            String type = m.group(2);
            if ("%".equals(type) && m.group(1) == null) {
                parts.add("%");
            } else if ("s".equals(type)) {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (index < 0 || index >= args.length) return null;
                Object a = args[index];
                parts.add(a == null ? "null" : a);
            } else {
                return null;
            }
            pos = m.end();
        }
        if (pos < format.length()) parts.add(format.substring(pos));
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(literal, c.literal) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && Objects.equals(fallback, c.fallback)
                && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(literal, key, Arrays.hashCode(args), fallback, style, siblings);
    }

    @Override
    public String toString() {
        String contents = key == null ? "literal{" + literal + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args)
                + (fallback != null ? ", fallback='" + fallback + "'" : "") + "}";
        return contents + (style.isEmpty() ? "" : "[" + style + "]") + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
