// Stand-in for Minecraft 1.20.1: the style of a piece of chat text. Here it keeps the text colour.
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/**
 * Only the colour is kept; the game's Style also holds bold, italic, underline, font, click and
 * hover events.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null);

    @Nullable private final Integer color;
    /** The colour as written in JSON: a formatting name ("gold") or "#RRGGBB". */
    @Nullable private final String colorName;

    private Style(@Nullable Integer color, @Nullable String colorName) {
        this.color = color;
        this.colorName = colorName;
    }

    /** The RGB colour, null when the text takes its parent's (or the caller's) colour. */
    @Nullable
    public Integer getColor() {
        return color;
    }

    @Nullable
    public String getColorName() {
        return colorName;
    }

    public boolean isEmpty() {
        return color == null;
    }

    public Style withColor(@Nullable ChatFormatting f) {
        return f == null ? new Style(null, null) : new Style(f.getColor(), f.getName());
    }

    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, String.format("#%06X", rgb & 0xFFFFFF));
    }

    /** Parses a JSON colour: a formatting name or "#RRGGBB"; null when unknown. */
    public Style withColorName(@Nullable String name) {
        if (name == null) return withColor((ChatFormatting) null);
        ChatFormatting f = ChatFormatting.getByName(name);
        if (f != null) return withColor(f);
        if (name.startsWith("#")) {
            try {
                return withColor(Integer.parseInt(name.substring(1), 16));
            } catch (NumberFormatException ignored) {
            }
        }
        return this;
    }

    /** This style over a parent: unset values come from the parent. */
    public Style applyTo(Style parent) {
        return color != null ? this : parent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(color);
    }

    @Override
    public String toString() {
        return "Style{color=" + colorName + "}";
    }
}
