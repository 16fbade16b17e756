// Stand-in for Minecraft 1.20.1: EditBox, a one-line text field. Real editing: value, max length, cursor and selection, insert/delete, filter and responder, typing and editing keys while focused; drawing plain.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    /** Internal: the text that Ctrl+C / Ctrl+X put away and Ctrl+V inserts. */
    public static String clipboard = "";

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    /** Index of the first character shown (the field scrolls to keep the cursor in view). */
    private int displayPos;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;
    private int frame;
    private Predicate<String> filter = Objects::nonNull;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder: called with the new value after every change. */
    public void m_94151_(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    /** Internal: setFilter; a change the filter rejects is not made. */
    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    /** setValue: cut to the max length, cursor to the end, no selection. */
    public void m_94144_(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorTo(value.length(), false);
        onValueChange();
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setMaxLength: a longer value is cut. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
        setCursorPosition(cursorPos);
        setHighlightPos(highlightPos);
    }

    /** Internal: the max length. */
    public int getMaxLength() {
        return maxLength;
    }

    /** setBordered: whether the field draws its frame (the text is then inset by 4 px). */
    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    /** setTextColor */
    public void m_94202_(int color) {
        this.textColor = color;
    }

    /** tick: advances the cursor blink. */
    public void m_94120_() {
        frame++;
    }

    /** Internal: the cursor index. */
    public int getCursorPosition() {
        return cursorPos;
    }

    /** Internal: the other end of the selection (equal to the cursor when nothing is selected). */
    public int getHighlightPos() {
        return highlightPos;
    }

    /** Internal: the selected text. */
    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Internal: puts the cursor at {@code pos} (clamped), keeping the selection end. */
    public void setCursorPosition(int pos) {
        cursorPos = clamp(pos);
        scrollTo(cursorPos);
    }

    /** Internal: sets the selection end. */
    public void setHighlightPos(int pos) {
        highlightPos = clamp(pos);
    }

    /** Internal: moves the cursor to {@code pos}; without {@code select} the selection collapses to it. */
    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
    }

    /** Internal: moves the cursor by {@code delta} characters. */
    public void moveCursor(int delta, boolean select) {
        // Steps by chars here; Minecraft steps by code points, so a surrogate pair moves as one.
        moveCursorTo(cursorPos + delta, select);
    }

    /** Internal: replaces the selection (or inserts at the cursor) with the allowed characters of {@code text}, within the max length. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) sb.append(c);
        String add = sb.toString();
        int room = maxLength - value.length() + (end - start);
        if (add.length() > room) add = add.substring(0, Math.max(0, room));
        String next = value.substring(0, start) + add + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start + add.length(), false);
        onValueChange();
    }

    /** Internal: deletes {@code n} characters after (n > 0) or before (n < 0) the cursor, or the selection if there is one. */
    public void deleteChars(int n) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int other = clamp(cursorPos + n);
        int start = Math.min(other, cursorPos), end = Math.max(other, cursorPos);
        if (start == end) return;
        String next = value.substring(0, start) + value.substring(end);
        if (!filter.test(next)) return;
        value = next;
        moveCursorTo(start, false);
        onValueChange();
    }

    /** Internal: deletes to the start of the {@code n}th word after (n > 0) or before (n < 0) the cursor, or the selection. */
    public void deleteWords(int n) {
        if (highlightPos != cursorPos) insertText("");
        else deleteChars(getWordPosition(n) - cursorPos);
    }

    /** Internal: the index {@code n} words after (n > 0) or before (n < 0) the cursor; words are split at spaces. */
    public int getWordPosition(int n) {
        int pos = cursorPos;
        int len = value.length();
        for (int i = 0; i < Math.abs(n); i++) {
            if (n > 0) {
                while (pos < len && value.charAt(pos) != ' ') pos++;
                while (pos < len && value.charAt(pos) == ' ') pos++;
            } else {
                while (pos > 0 && value.charAt(pos - 1) == ' ') pos--;
                while (pos > 0 && value.charAt(pos - 1) != ' ') pos--;
            }
        }
        return pos;
    }

    /** Internal: typing reaches the field only while it is active, visible and focused. */
    public boolean canConsumeInput() {
        return f_93623_ && f_93624_ && m_93696_();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !allowed(codePoint)) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }

    /**
     * keyPressed: Backspace/Delete (a word with Ctrl), Left/Right (a word with Ctrl), Home/End, Shift
     * extending the selection, Ctrl+A/C/V/X. Other keys are not taken.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 || Screen.m_96638_();
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0 || Screen.m_96637_();
        if (ctrl) {
            switch (keyCode) {
                case GLFW.GLFW_KEY_A -> {
                    moveCursorTo(value.length(), false);
                    setHighlightPos(0);
                    return true;
                }
                case GLFW.GLFW_KEY_C -> {
                    // Copies to a static field here, unlike Minecraft, which uses the system
                    // clipboard.
                    clipboard = getHighlighted();
                    return true;
                }
                case GLFW.GLFW_KEY_V -> {
                    insertText(clipboard);
                    return true;
                }
                case GLFW.GLFW_KEY_X -> {
                    clipboard = getHighlighted();
                    insertText("");
                    return true;
                }
                default -> {
                }
            }
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (ctrl) deleteWords(-1);
                else deleteChars(-1);
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (ctrl) deleteWords(1);
                else deleteChars(1);
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (ctrl) moveCursorTo(getWordPosition(-1), shift);
                else moveCursor(-1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (ctrl) moveCursorTo(getWordPosition(1), shift);
                else moveCursor(1, shift);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorTo(0, shift);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorTo(value.length(), shift);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** A click puts the cursor at the clicked character (Shift extends the selection). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        int rel = (int) Math.floor(mouseX) - innerX();
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        moveCursorTo(displayPos + font.m_92834_(shown, rel).length(), Screen.m_96638_());
    }

    /** renderWidget: frame (when bordered), the visible text and, while focused, the cursor. Plain drawing. */
    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        if (bordered) {
            g.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        }
        int tx = innerX();
        int ty = bordered ? y + (f_93619_ - 8) / 2 : y;
        String shown = font.m_92834_(value.substring(displayPos), innerWidth());
        g.m_280056_(font, shown, tx, ty, textColor, true);
        // No selection highlight is drawn here, unlike Minecraft, which shades the selected text.
        if (m_93696_() && frame / 6 % 2 == 0) {
            int cx = tx + font.m_92895_(value.substring(displayPos, Math.max(displayPos, cursorPos)));
            g.m_280509_(cx, ty - 1, cx + 1, ty + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Plain "message: value" here; Minecraft narrates a translated edit-box line holding both.
        output.add(NarratedElementType.TITLE, Component.m_237113_(m_6035_().getString() + ": " + value));
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private int innerX() {
        return bordered ? m_252754_() + 4 : m_252754_();
    }

    private int innerWidth() {
        return bordered ? f_93618_ - 8 : f_93618_;
    }

    private int clamp(int pos) {
        return Math.max(0, Math.min(value.length(), pos));
    }

    /** Keeps {@code pos} inside the shown part of the text. */
    private void scrollTo(int pos) {
        displayPos = Math.min(displayPos, value.length());
        if (pos < displayPos) displayPos = pos;
        while (displayPos < pos && font.m_92895_(value.substring(displayPos, pos)) > innerWidth()) displayPos++;
    }

    private static boolean allowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }
}
