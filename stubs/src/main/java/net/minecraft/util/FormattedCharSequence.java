// Stand-in for Minecraft 1.20.1: text in visual order, as styled runs (Font split lines, Component visual order). Here a list of runs with plain helpers.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Style;

/**
 * Minecraft's version has one method, accept, feeding a sink code point by code point, not runs().
 */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = List::of;

    /** A piece of text with one style. */
    record Run(String text, Style style) {
    }

    /** The styled runs in visual order. */
    List<Run> runs();

    /** The plain text of all runs. */
    default String text() {
        StringBuilder sb = new StringBuilder();
        for (Run r : runs()) sb.append(r.text());
        return sb.toString();
    }

    default int length() {
        int n = 0;
        for (Run r : runs()) n += r.text().length();
        return n;
    }

    /** The characters [start, end) of this sequence, keeping their styles. */
    default FormattedCharSequence sub(int start, int end) {
        List<Run> out = new ArrayList<>();
        int pos = 0;
        for (Run r : runs()) {
            int a = Math.max(start, pos), b = Math.min(end, pos + r.text().length());
            if (a < b) out.add(new Run(r.text().substring(a - pos, b - pos), r.style()));
            pos += r.text().length();
        }
        List<Run> fixed = List.copyOf(out);
        return () -> fixed;
    }

    static FormattedCharSequence of(String text, Style style) {
        List<Run> runs = text.isEmpty() ? List.of() : List.of(new Run(text, style));
        return () -> runs;
    }

    static FormattedCharSequence of(String text) {
        return of(text, Style.EMPTY);
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<Run> runs = new ArrayList<>();
        for (FormattedCharSequence p : parts) runs.addAll(p.runs());
        List<Run> fixed = List.copyOf(runs);
        return () -> fixed;
    }
}
