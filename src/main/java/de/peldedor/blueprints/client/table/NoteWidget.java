package de.peldedor.blueprints.client.table;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Word-wrapped, inactive text for the panel's notes and labels, sized by the font
 * against the width it was handed.
 */
final class NoteWidget extends AbstractWidget {
    /**
     * Line height in pixels, used both to size the widget and to draw it.
     */
    private static final int LINE = 10;
    private final int color;

    NoteWidget(int x, int y, int width, Component text) {
        this(x, y, width, text, BlueprintStyle.INK_DIM);
    }

    NoteWidget(int x, int y, int width, Component text, int color) {
        // Height is fixed at construction from the width given; changing the text later does not
        // resize the widget.
        super(x, y, width, height(width, text), text);
        // Inactive, so the note takes no clicks or focus.
        this.f_93623_ = false;
        this.color = color;
    }

    /** The font is the only thing that knows how many lines the string really takes. */
    static int height(int width, Component text) {
        return Minecraft.m_91087_().f_91062_.m_92923_(text, width).size() * LINE;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int ly = m_252907_();
        // Wraps again with the same width, so the lines match the height computed at construction.
        for (FormattedCharSequence line : Minecraft.m_91087_().f_91062_.m_92923_(m_6035_(), this.f_93618_)) {
            g.m_280649_(Minecraft.m_91087_().f_91062_, line, m_252754_(), ly, this.color, false);
            ly += LINE;
        }
    }

    @Override
    public boolean m_5953_(double mx, double my) {
        return false;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
