// Stand-in for Minecraft 1.20.1: the chat formatting codes. Here the colours the mod gives its messages.
package net.minecraft;

import java.util.Locale;
import javax.annotation.Nullable;

public enum ChatFormatting {
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    YELLOW('e', 0xFFFF55);

    private final char code;
    private final int color;

    ChatFormatting(char code, int color) {
        this.code = code;
        this.color = color;
    }

    /** The lower-case name used in JSON text ("gold"). */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The RGB colour. */
    public int getColor() {
        return color;
    }

    public char getCode() {
        return code;
    }

    @Nullable
    public static ChatFormatting getByName(@Nullable String name) {
        if (name == null) return null;
        // Only lower-cased here; the game also drops non-letters before matching.
        for (ChatFormatting f : values()) if (f.getName().equals(name.toLowerCase(Locale.ROOT))) return f;
        return null;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
