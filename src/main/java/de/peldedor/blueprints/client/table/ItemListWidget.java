/*
 * Draws a fixed-height, read-only list of material needs, one row per entry: a shrunken item icon
 * at the left, a count right-aligned at the right edge, and the item name fitted into the space
 * left between them. The countsOnly flag switches both the count text and the colours.
 */
package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.job.JobStatus;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** A tight, non-interactive list of per-material counts — one line per kind. */
final class ItemListWidget extends AbstractWidget {

    static final int ROW = 11;

    private final List<JobStatus.Need> lines;
    /** Right cell shows only the total need, without have / need. */
    private final boolean countsOnly;

    ItemListWidget(int x, int y, int w, List<JobStatus.Need> lines, boolean countsOnly) {
        // The height reserves at least one row, so an empty list is still 11 pixels tall; three
        // needs give 33.
        super(x, y, w, Math.max(1, lines.size()) * ROW, Component.m_237119_());
        this.lines = lines;
        this.countsOnly = countsOnly;
        this.f_93623_ = false;
    }

    /** The height a list of {@code lines} rows needs. */
    static int height(int lines) {
        // This matches the constructor's height, so callers can lay out space before they build
        // the widget.
        return Math.max(1, lines) * ROW;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        var font = Minecraft.m_91087_().f_91062_;
        int y = m_252907_();
        for (JobStatus.Need n : lines) {
            var pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(m_252754_(), y, 0);
            // Scaling by 0.625 draws a 16-pixel item icon at 10 pixels, so it fits inside an
            // 11-pixel row.
            pose.m_85841_(0.625F, 0.625F, 1.0F);
            g.m_280480_(new ItemStack(n.item()), 0, 0);
            pose.m_85849_();
            String count =
                    countsOnly ? String.valueOf(n.need()) + '×' : n.have() + " / " + n.need();
            int cw = font.m_92895_(count);
            int color =
                    countsOnly ? BlueprintStyle.INK_DIM
                            : n.lacking() > 0 ? BlueprintStyle.ALERT : BlueprintStyle.GOOD;
            // The count's measured width is subtracted so that its right edge meets the widget's
            // right edge.
            g.m_280056_(font, count, m_252754_() + f_93618_ - cw, y + 1, color, false);
            BlueprintWidgets.fitLabel(
                    g,
                    font,
                    n.item().m_41466_().getString(),
                    m_252754_() + 13,
                    y + 1,
                    f_93618_ - cw - 17,
                    n.lacking() > 0 && !countsOnly ? BlueprintStyle.INK : BlueprintStyle.INK_DIM);
            y += ROW;
        }
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    @Override
    protected void m_168797_(NarrationElementOutput narration) {}
}
