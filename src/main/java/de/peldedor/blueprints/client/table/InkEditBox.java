/*
 * Text field that draws its own box behind the text: the stored outer rectangle gets a fill and an
 * outline whose colours depend on m_93696_(), and the inherited field then renders inside it.
 */
package de.peldedor.blueprints.client.table;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * An {@link EditBox} drawn on a translucent box with an outline that is highlighted when focused,
 * instead of the vanilla border.
 */
final class InkEditBox extends EditBox {
    private final int boxX;
    private final int boxY;
    private final int boxWidth;
    private final int boxHeight;

    InkEditBox(int x, int y, int width, int height, Component message) {
        // The field is inset 4 pixels on each side and is 8 pixels tall, centred vertically; a
        // height of 20 puts it 6 pixels down.
        super(Minecraft.m_91087_().f_91062_, x + 4, y + (height - 8) / 2, width - 8, 8, message);
        m_94182_(false);
        m_94202_(BlueprintStyle.INK);
        boxX = x;
        boxY = y;
        boxWidth = width;
        boxHeight = height;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280509_(boxX, boxY, boxX + boxWidth, boxY + boxHeight, m_93696_() ? 0x50FFFFFF : 0x30FFFFFF);
        g.m_280637_(boxX, boxY, boxWidth, boxHeight, m_93696_() ? BlueprintStyle.ACCENT : BlueprintStyle.INK);
        // The box is drawn before the inherited rendering so the text appears on top of it.
        super.m_87963_(g, mouseX, mouseY, partialTick);
    }
}
