// Stand-in for Minecraft 1.20.1: Font, the GUI text font. Here fixed glyph widths (6 px, a few narrow glyphs), 9-pixel lines, width measuring and word wrap; drawing is GuiGraphics' job.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Height of one text line in pixels. */
    public final int lineHeight = 9;

    public Font() {
    }

    /** Advance of one character: 6 px, but 0 for control characters and less for a few narrow glyphs. */
    public int charWidth(int c) {
        if (c < 32 || c == 127) return 0;
        return switch (c) {
            case '!', '.', ',', ':', ';', '|', 'i', '\'' -> 2;
            case 'l', '`' -> 3;
            case ' ', 'I', 't', '[', ']' -> 4;
            case 'f', 'k', '(', ')', '{', '}', '<', '>', '"', '*' -> 5;
            default -> 6;
        };
    }

    /** width(String): the sum of the character advances; 0 for null. */
    public int m_92895_(@Nullable String text) {
        // Unlike Minecraft, which skips § formatting codes, this measures them as text.
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += charWidth(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    /** width(Component): the width of its plain text. */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** width(FormattedCharSequence). */
    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(text.text());
    }

    /** plainSubstrByWidth: the longest start of {@code text} that is at most {@code maxWidth} wide. */
    public String m_92834_(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += charWidth(cp);
            if (w > maxWidth) return text.substring(0, i);
            i += Character.charCount(cp);
        }
        return text;
    }

    /**
     * split: word-wraps {@code text} into lines at most {@code maxWidth} wide, keeping styles. Lines
     * break after spaces (the breaking space is dropped) and at '\n'; a word wider than the line is
     * cut between characters. Empty text gives one empty line.
     */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence.Run> runs = text.m_7532_().runs();
        StringBuilder chars = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        for (FormattedCharSequence.Run r : runs) {
            chars.append(r.text());
            for (int i = 0; i < r.text().length(); i++) styles.add(r.style());
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        String s = chars.toString();
        int start = 0;
        while (true) {
            int nl = s.indexOf('\n', start);
            int end = nl < 0 ? s.length() : nl;
            wrap(s, styles, start, end, maxWidth, lines);
            if (nl < 0) break;
            start = nl + 1;
        }
        return lines;
    }

    private void wrap(String s, List<Style> styles, int start, int end, int maxWidth, List<FormattedCharSequence> out) {
        if (start >= end) {
            out.add(FormattedCharSequence.EMPTY);
            return;
        }
        int lineStart = start;
        while (lineStart < end) {
            int w = 0;
            int i = lineStart;
            int lastSpace = -1;
            while (i < end) {
                // Style is ignored; Minecraft widens each bold character by one pixel.
                int cw = charWidth(s.charAt(i));
                if (w + cw > maxWidth && i > lineStart) break;
                if (s.charAt(i) == ' ') lastSpace = i;
                w += cw;
                i++;
            }
            if (i >= end) {
                out.add(styled(s, styles, lineStart, end));
                return;
            }
            if (s.charAt(i) == ' ') {
                // The line is full just before a space: break there and drop the space.
                out.add(styled(s, styles, lineStart, i));
                lineStart = i + 1;
            } else if (lastSpace > lineStart) {
                out.add(styled(s, styles, lineStart, lastSpace));
                lineStart = lastSpace + 1;
            } else {
                out.add(styled(s, styles, lineStart, i));
                lineStart = i;
            }
        }
    }

    /** The characters [from, to) as styled runs (neighbours with the same style merged). */
    private static FormattedCharSequence styled(String s, List<Style> styles, int from, int to) {
        List<FormattedCharSequence.Run> runs = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style st = styles.get(i);
            int j = i + 1;
            while (j < to && styles.get(j).equals(st)) j++;
            runs.add(new FormattedCharSequence.Run(s.substring(i, j), st));
            i = j;
        }
        List<FormattedCharSequence.Run> fixed = List.copyOf(runs);
        return () -> fixed;
    }
}
