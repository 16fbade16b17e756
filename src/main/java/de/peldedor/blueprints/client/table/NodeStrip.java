/*
 * Lays out a horizontal row of node cards inside the bounds set by bounds(), using the list handed
 * to nodes(). The gap, card width and card positions are recomputed from the current width and
 * node count on every call, so nodeAt() and render() always agree on where each card sits. Both
 * bounds and nodes must be set before hit-testing or drawing. render() draws the connectors
 * between neighbouring cards first, then each card with its title and summary lines.
 */
package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.vertex.PoseStack;

import de.peldedor.blueprints.table.TableState;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A row of node cards, joined by connectors with a moving token that shows the
 * direction of flow.
 */
final class NodeStrip {
    int x;
    int y;
    int width;
    int height;

    /**
     * Starts empty, so nodeAt() returns null and render() draws nothing until nodes() is called.
     */
    private List<TableNode> nodes = List.of();

    void bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Stored as handed in; no layout is cached, so the next render or hit-test picks up the new
     * count.
     */
    void nodes(List<TableNode> nodes) {
        this.nodes = nodes;
    }

    /** Tighter gaps once the row holds more than five cards. */
    private int gap() {
        return nodes.size() > 5 ? 10 : 14;
    }

    /** Cards share the width evenly; a lone card is capped at 180 pixels. */
    private int cardWidth() {
        // The max keeps the division below from dividing by zero when the list is empty.
        int n = Math.max(1, nodes.size());
        // Example: width 400 with 3 nodes and a gap of 14 gives (400 - 28) / 3 = 124; integer
        // division leaves any remainder as slack on the right.
        int w = (width - gap() * (n - 1)) / n;
        // With one node and width 400 the share would be 400, so it is cut to 180.
        return nodes.size() == 1 ? Math.min(w, 180) : w;
    }

    private int cardX(int index) {
        return x + index * (cardWidth() + gap());
    }

    /** The node under a pixel, or null. */
    @Nullable
    TableNode nodeAt(double mx, double my) {
        // Every card shares the strip's top and height, so the vertical test is done once before
        // scanning columns.
        if (my < y || my >= y + height) {
            return null;
        }
        for (int i = 0; i < nodes.size(); i++) {
            int cx = cardX(i);
            // A pixel in a gap between cards matches no card and falls through to null.
            if (mx >= cx && mx < cx + cardWidth()) {
                return nodes.get(i);
            }
        }
        return null;
    }

    void render(GuiGraphics g, Font font, TableState state, PathEditor paths,
                TerraformEditor terra, StructureEditor structures,
                TableMode mode, TableNode selected, int mouseX, int mouseY) {
        int cw = cardWidth();
        long time = Util.m_137550_();
        // Stops one short of the last node, giving n - 1 connectors, each from one card's right
        // edge to the next card's left edge.
        for (int i = 0; i < nodes.size() - 1; i++) {
            int from = cardX(i) + cw;
            int to = cardX(i + 1);
            int wy = y + height / 2;
            g.m_280509_(from, wy - 1, to, wy + 1, BlueprintStyle.INK_DIM);
            // A token travelling the gap: the motion is what makes direction legible.
            int dot = from + (int) ((time / 25L + i * 7) % Math.max(1, (to - from)));
            g.m_280509_(dot - 1, wy - 2, dot + 2, wy + 2, BlueprintStyle.ACCENT);
            // A taller block at the receiving end marks which way the flow goes.
            g.m_280509_(to - 3, wy - 3, to, wy + 3, BlueprintStyle.INK);
        }
        // Cards are drawn after the connectors.
        for (int i = 0; i < nodes.size(); i++) {
            TableNode node = nodes.get(i);
            int cx = cardX(i);
            boolean active = node.applies(state, paths);
            boolean hover = mouseX >= cx && mouseX < cx + cw && mouseY >= y && mouseY < y + height;
            // Selection wins over activity: a selected card is always in the accent colour, even
            // when its node does not apply.
            int ink = node == selected ? BlueprintStyle.ACCENT : active ? BlueprintStyle.INK : BlueprintStyle.INK_FAINT;
            g.m_280509_(cx, y, cx + cw, y + height,
                hover || node == selected ? 0xFF1C4F8C : BlueprintStyle.PAPER);
            g.m_280637_(cx, y, cw, height, ink);
            // Keeps the ink's RGB and replaces its alpha with 0x40, giving a faint inner border in
            // the same hue.
            g.m_280637_(cx + 2, y + 2, cw - 4, height - 4, ink & 0xFFFFFF | 0x40000000);
            g.m_280509_(cx + 2, y + 2, cx + cw - 2, y + 14, ink & 0xFFFFFF | 0x30000000);
            String title = node.glyph + " " + node.title().getString().toUpperCase();
            BlueprintWidgets.fitLabel(g, font, title, cx + 5, y + 5, cw - 8, ink);
            // The card's body, smaller, one line per summary entry.
            PoseStack pose = g.m_280168_();
            // Push and pop bracket the 0.8 scale so it affects only this card's body and not the
            // next card.
            pose.m_85836_();
            pose.m_252880_(cx + 5, y + 18, 0);
            pose.m_85841_(0.8F, 0.8F, 1F);
            int ly = 0;
            for (Component line : node.summary(state, paths, terra, structures, mode)) {
                // The width is divided by 0.8 because it is measured in scaled space; a card 124
                // wide allows 114 / 0.8 = 142 scaled units.
                BlueprintWidgets.fitLabel(g, font, line.getString(), 0, ly,
                    (int) ((cw - 10) / 0.8f), active ? BlueprintStyle.INK_DIM : BlueprintStyle.INK_FAINT);
                // Eleven scaled units is about 8.8 screen pixels per line.
                ly += 11;
            }
            pose.m_85849_();
        }
    }

}
