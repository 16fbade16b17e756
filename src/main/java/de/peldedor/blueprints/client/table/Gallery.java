/*
 * Draws and drives a scrollable grid of caller-built cards under a row of filter chips, and turns
 * clicks and wheel input into scroll changes and callbacks. bounds() and cards() store geometry
 * and content, and both re-clamp the scroll offset, because the column count, card size and row
 * count are all derived from w, h and the card count on every call. render() and mouseClicked()
 * must lay out the chips and cards with the same arithmetic, so a hit test lands on what was
 * drawn. Changing the source or the style resets the scroll and reports the new value through the
 * consumers passed to filters(). Picking a card only runs its pick action; any change in selection
 * comes back through the next cards() call.
 */
package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Scrollable, styled card grid with a source filter (PELDEDOR / VANILLA / MODS) and a style selector.
 * Cards are plain records — the caller supplies name/description/thumbnail/selection/click action;
 * hover shows a tooltip with the description, selection gets a gold ring, and the grid reveals the
 * selection on request.
 */
final class Gallery {
    /**
     * drawChips and mouseClicked both walk values() in declaration order, and each chip's
     * translation key is built from the lower-cased constant name.
     */
    enum Source { PELDEDOR, VANILLA, MODS }

    /**
     * A card shows a cached thumbnail only when both thumbKey and blocks are non-null, and
     * otherwise up to four swatch items; an accent of 0 draws no colour bar and a null badge draws
     * nothing.
     */
    record Card(String id, Component name, Component description,
                @Nullable String thumbKey, @Nullable Supplier<List<BlockMesh.Entry>> blocks,
                List<ItemStack> swatches, int accent, boolean selected, Runnable pick,
                @Nullable Component badge) {}

    /**
     * Height of the chip row; the card grid starts 8 pixels below it.
     */
    private static final int CHIP_H = 14;
    /**
     * Spacing used between both columns and rows, and also part of the column-count formula.
     */
    private static final int GAP = 6;

    int x, y, w, h;
    private int scroll;
    /**
     * Total height of all card rows, written only by clampScroll and read by render's scroll bar.
     */
    private int contentHeight;

    private List<Card> cards = List.of();
    private Component empty = Component.m_237119_();

    private Source source = Source.PELDEDOR;
    private List<String> styles = List.of();
    private List<Component> styleNames = List.of();
    /**
     * Indexes both styles and styleNames, so the two lists passed to filters are treated as
     * parallel and must have the same length.
     */
    private int styleIndex;
    private Component chipLabel = Component.m_237115_("table.architectblueprints.gallery.style");
    private Consumer<Source> onSource = s -> {};
    private Consumer<String> onStyle = s -> {};

    void scrollTop() {
        // Zero is always inside the clamped range, so no clampScroll call is needed here.
        scroll = 0;
    }

    boolean isEmpty() {
        return cards.isEmpty();
    }

    void bounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        // Re-clamps because a new width can change the column count and card height, and so the
        // largest valid scroll.
        clampScroll();
    }

    void cards(List<Card> cards, Component empty) {
        this.cards = cards;
        this.empty = empty;
        // A shorter list can make the current scroll exceed the new content height, so it is
        // clamped again.
        clampScroll();
    }

    void filters(Source source, List<String> styleIds, List<Component> names,
                 @Nullable String style, Consumer<Source> onSource, Consumer<String> onStyle) {
        filters(source, Component.m_237115_("table.architectblueprints.gallery.style"),
                styleIds, names, style, onSource, onStyle);
    }

    void filters(Source source, Component label, List<String> styleIds, List<Component> names,
                 @Nullable String style, Consumer<Source> onSource, Consumer<String> onStyle) {
        this.chipLabel = label;
        this.source = source;
        this.styles = styleIds;
        this.styleNames = names;
        // A null style and a style missing from styleIds (indexOf gives -1) both fall back to
        // index 0.
        this.styleIndex = Math.max(0, style == null ? 0 : styleIds.indexOf(style));
        this.onSource = onSource;
        this.onStyle = onStyle;
    }

    /** Warp the scroll so the selected card is in view. */
    void revealSelected() {
        // Only the first selected card is considered; the loop returns as soon as it finds one,
        // even if no scrolling was needed.
        int cols = columns();
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).selected()) {
                int row = i / cols;
                int top = row * (cardH() + GAP);
                // The view moves only when the card's row is at least partly outside the visible
                // strip; the row top then becomes the new scroll, clamped so that rows near the
                // end don't scroll past the content.
                if (top < scroll || top + cardH() > scroll + gridH()) {
                    scroll = top;
                    clampScroll();
                }
                return;
            }
        }
    }

    private int gridY() {
        // The grid begins below the chip row plus a margin, which is CHIP_H + 8 = 22 pixels under
        // the top edge.
        return y + CHIP_H + 8;
    }

    private int gridH() {
        // Visible grid height, which is h minus the 22-pixel chip band minus a 4-pixel bottom
        // margin; for example, h = 200 gives 174.
        return h - (gridY() - y) - 4;
    }

    private int columns() {
        // Fits as many 70-pixel cards plus GAP into w minus the 8-pixel side margins as possible,
        // but never fewer than two; w = 300 gives (292 + 6) / 76 = 3, and w = 100 gives 1, raised
        // to 2.
        return Math.max(2, (w - 8 + GAP) / (70 + GAP));
    }

    private int cardW() {
        int cols = columns();
        // Divides the width left after the margins and the gaps between columns evenly; w = 300
        // with 3 columns gives (292 - 12) / 3 = 93.
        return (w - 8 - (cols - 1) * GAP) / cols;
    }

    private int cardH() {
        // The thumbnail is cw - 6 pixels square, and 14 more pixels hold the name, so a 93-wide
        // card is 101 tall.
        return cardW() - 6 + 14; // square thumbnail + a name line
    }

    private void clampScroll() {
        // Rounds up to whole rows, so 7 cards in 3 columns make 3 rows and, at a card height of
        // 101, a content height of 3 * 107 = 321.
        int rows = (cards.size() + columns() - 1) / Math.max(1, columns());
        contentHeight = rows * (cardH() + GAP);
        // Scroll stays between 0 and contentHeight - gridH, and is pinned at 0 when everything
        // fits; with 321 and 174 the largest offset is 147.
        scroll = Mth.m_14045_(scroll, 0, Math.max(0, contentHeight - gridH()));
    }

    void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        g.m_280509_(x, y, x + w, y + h, 0xF00C2B52);
        BlueprintStyle.paper(g, x, y, w, h, 8);
        g.m_280509_(x, y, x + w, y + h, 0x900C2B52);

        drawChips(g, font, mouseX, mouseY);

        int gy = gridY();
        // The calls at this line and after the loop bracket all card drawing with the grid
        // rectangle.
        g.m_280588_(x, gy, x + w, gy + gridH());
        Card hovered = null;
        int cols = columns();
        int cw = cardW();
        int ch = cardH();
        for (int i = 0; i < cards.size(); i++) {
            // The same position formula is repeated in mouseClicked; both must change together.
            int cx = x + 4 + (i % cols) * (cw + GAP);
            int cy = gy - scroll + (i / cols) * (ch + GAP);
            // Rows entirely above or below the visible strip are skipped before any drawing.
            if (cy + ch < gy || cy > gy + gridH()) {
                continue;
            }
            Card card = cards.get(i);
            // Hover also requires the pointer to be inside the grid strip, so a card's
            // scrolled-out part gives no tooltip.
            boolean hot = mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + ch
                    && mouseY >= gy && mouseY < gy + gridH();
            if (hot) {
                // If cards overlap the pointer, the last one drawn wins; its tooltip is drawn
                // after the grid and the scroll bar so it sits on top.
                hovered = card;
            }
            drawCard(g, font, card, cx, cy, cw, ch, hot);
        }
        g.m_280618_();

        if (cards.isEmpty()) {
            List<FormattedCharSequence> lines = font.m_92923_(empty, w - 40);
            // Each line advances 10 pixels, so lines.size() * 5 is half the block's height and
            // centres it in the grid.
            int ty = gy + gridH() / 2 - lines.size() * 5;
            for (FormattedCharSequence line : lines) {
                g.m_280649_(font, line, x + (w - font.m_92724_(line)) / 2, ty, BlueprintStyle.INK_DIM, false);
                ty += 10;
            }
        }

        if (contentHeight > gridH()) {
            // The thumb is scaled to the visible share of the content, but is never shorter than
            // 12; gridH 174 with content 321 gives 174 * 174 / 321 = 94.
            int barH = Math.max(12, gridH() * gridH() / contentHeight);
            // The thumb travels over the free track in proportion to scroll; the Math.max guard
            // keeps the divisor at least 1.
            int barY = gy + (gridH() - barH) * scroll / Math.max(1, contentHeight - gridH());
            g.m_280509_(x + w - 3, barY, x + w - 1, barY + barH, 0x90FFFFFF);
        }

        if (hovered != null) {
            tooltip(g, font, hovered, mouseX, mouseY);
        }
    }

    private void drawChips(GuiGraphics g, Font font, int mouseX, int mouseY) {
        int cx = x + 4;
        int cy = y + 4;
        for (Source s : Source.values()) {
            Component label = Component.m_237115_("table.architectblueprints.gallery.source."
                    + s.name().toLowerCase(Locale.ROOT));
            // Chip width is text width plus 12 pixels of padding, with 3 pixels between chips;
            // mouseClicked recomputes these same widths.
            int cw = font.m_92852_(label) + 12;
            boolean on = s == source;
            boolean hot = mouseX >= cx && mouseX < cx + cw && mouseY >= cy && mouseY < cy + CHIP_H;
            BlueprintStyle.card(g, cx, cy, cw, CHIP_H, on ? 0xC0F2C14E : hot ? 0x38FFFFFF : 0x18FFFFFF,
                    on ? BlueprintStyle.ACCENT : 0x70FFFFFF);
            g.m_280614_(font, label, cx + 6, cy + 3, on ? 0xFF10284A : BlueprintStyle.INK, false);
            cx += cw + 3;
        }

        if (!styles.isEmpty()) { // style shuffler, right-aligned
            int sx = cx + 6;
            // The style chip takes whatever width is left from 6 pixels past the last source chip
            // to 4 pixels inside the right edge.
            int sw = x + w - 4 - sx;
            // When 40 pixels or less remain, the style chip is not drawn at all.
            if (sw > 40) {
                boolean hot = mouseX >= sx && mouseX < sx + sw && mouseY >= cy && mouseY < cy + CHIP_H;
                BlueprintStyle.card(g, sx, cy, sw, CHIP_H, hot ? 0x38FFFFFF : 0x18FFFFFF,
                        styleIndex > 0 ? BlueprintStyle.ACCENT : 0x70FFFFFF);
                String label = chipLabel.getString();
                g.m_280056_(font, label, sx + 5, cy + 3, BlueprintStyle.INK_DIM, false);
                String value = "◂ " + styleNames.get(styleIndex).getString() + " ▸";
                // The space for the value is the chip width less the label width and 14 pixels of
                // padding; the value is then drawn right-aligned against the chip's right edge.
                int room = sw - font.m_92895_(label) - 14;
                value = font.m_92834_(value, room);
                g.m_280056_(font, value, sx + sw - 5 - font.m_92895_(value), cy + 3,
                        styleIndex > 0 ? BlueprintStyle.ACCENT : BlueprintStyle.INK, false);
            }
        }
    }

    private void drawCard(GuiGraphics g, Font font, Card card, int cx, int cy, int cw, int ch, boolean hot) {
        // border reflects selection and hover
        int border = card.selected() ? BlueprintStyle.ACCENT : hot ? 0xE0FFFFFF : 0x80FFFFFF;
        BlueprintStyle.card(g, cx, cy, cw, ch, card.selected() ? 0x60F2C14E : hot ? 0x40FFFFFF : 0x30102F57, border);
        if (card.selected()) {
            // second ring
            g.m_280637_(cx + 1, cy + 1, cw - 2, ch - 2, BlueprintStyle.ACCENT);
        }
        int thumb = cw - 6;
        int tx = cx + 3;
        // Starting 4 pixels down leaves room for the 2-pixel accent bar drawn from cy + 2 to cy +
        // 4.
        int ty = cy + 4;
        if (card.accent() != 0) { // accent bar
            // The accent is taken as a 24-bit colour; OR-ing in 0xFF000000 makes it fully opaque.
            g.m_280509_(cx + 2, cy + 2, cx + cw - 2, cy + 4, 0xFF000000 | card.accent());
        }
        if (card.thumbKey() != null && card.blocks() != null) {
            // thumbnail from the shared cache; a '?' on failure, animated dots while pending
            ResourceLocation texture = Thumbnails.get(card.thumbKey(), card.blocks());
            if (texture != null) {
                RenderSystem.enableBlend();
                g.m_280411_(texture, tx, ty, thumb, thumb, 0.0F, 0.0F, Thumbnails.SIZE, Thumbnails.SIZE, Thumbnails.SIZE, Thumbnails.SIZE);
                RenderSystem.disableBlend();
            } else if (Thumbnails.failed(card.thumbKey())) {
                g.m_280137_(font, "?", tx + thumb / 2, ty + thumb / 2 - 4, BlueprintStyle.ALERT);
            } else {
                // The dot count cycles through 0, 1, 2 and 3, one step for every 300 units that
                // the timer value advances.
                int dots = (int) (Util.m_137550_() / 300 % 4);
                g.m_280056_(font, ".".repeat(dots), tx + thumb / 2 - 5, ty + thumb / 2 - 4, BlueprintStyle.INK_DIM, false);
            }
        } else {
            int n = Math.min(4, card.swatches().size());
            // Items sit in a 2x2 grid of cells at most 24 pixels wide, and each 16-pixel item is
            // centred in its cell; a thumb of 87 gives cell 24 and a grid offset of (87 - 48) / 2
            // = 19.
            int cell = Math.min(24, thumb / 2 - 2);
            for (int i = 0; i < n; i++) {
                int ix = tx + (thumb - 2 * cell) / 2 + (i % 2) * cell + (cell - 16) / 2;
                int iy = ty + (thumb - 2 * cell) / 2 + (i / 2) * cell + (cell - 16) / 2;
                g.m_280480_(card.swatches().get(i), ix, iy);
            }
        }
        if (card.badge() != null) {
            String badge = card.badge().getString();
            int bw = font.m_92895_(badge);
            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            // The badge is scaled by 0.7, so its right edge lands 4 pixels inside the card, and z
            // = 200 lifts it above the card contents.
            pose.m_252880_(cx + cw - 4 - bw * 0.7F, cy + 6, 200.0F);
            pose.m_85841_(0.7F, 0.7F, 1F);
            g.m_280509_(-2, -1, bw + 2, 9, 0xC00C2B52);
            g.m_280056_(font, badge, 0, 0, BlueprintStyle.GOOD, false);
            pose.m_85849_();
        }
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        float s = 0.75F;
        // The width limit is given in unscaled pixels, (cw - 6) / 0.75, so that after scaling the
        // name fits within cw - 6.
        String name = font.m_92834_(card.name().getString(), (int) ((cw - 6) / s));
        // The name is centred on its scaled width and placed 10 pixels above the card bottom.
        pose.m_252880_(cx + cw / 2F - font.m_92895_(name) * s / 2F, cy + ch - 10, 200.0F);
        pose.m_85841_(s, s, 1F);
        g.m_280056_(font, name, 0, 0, card.selected() ? BlueprintStyle.ACCENT : BlueprintStyle.INK, false);
        pose.m_85849_();
    }

    private void tooltip(GuiGraphics g, Font font, Card card, int mx, int my) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.add(card.name().m_7532_());
        // An empty description leaves the tooltip as the name line alone; a longer one is wrapped
        // at 170 pixels.
        if (!card.description().getString().isEmpty()) {
            lines.addAll(font.m_92923_(card.description(), 170));
        }
        int tw = 0;
        for (FormattedCharSequence l : lines) {
            tw = Math.max(tw, font.m_92724_(l));
        }
        int th = lines.size() * 10 + 6;
        // The tooltip opens 10 pixels down and right of the pointer, but is pulled left and up so
        // it stays inside the gallery's right and bottom edges.
        int tx = Math.min(mx + 10, x + w - tw - 10);
        int ty = Math.min(my + 10, y + h - th - 4);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // z = 400 lifts the tooltip above the badges and names drawn at 200.
        pose.m_252880_(0.0F, 0.0F, 400.0F);
        BlueprintStyle.card(g, tx - 4, ty - 3, tw + 8, th, 0xF0102F57, BlueprintStyle.ACCENT);
        int ly = ty;
        for (int i = 0; i < lines.size(); i++) {
            g.m_280649_(font, lines.get(i), tx, ly, i == 0 ? BlueprintStyle.ACCENT : BlueprintStyle.INK_DIM, false);
            ly += 10;
        }
        pose.m_85849_();
    }

    boolean contains(double mx, double my) {
        // The bounds are half-open: the right and bottom edges are outside.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    boolean mouseClicked(double mx, double my, int button, Font font) {
        if (!contains(mx, my)) {
            return false;
        }
        int cx = x + 4;
        int cy = y + 4;
        // Any click in the chip band is consumed, even if it hits no chip.
        if (my >= cy && my < cy + CHIP_H) {
            for (Source s : Source.values()) {
                Component label = Component.m_237115_("table.architectblueprints.gallery.source."
                        + s.name().toLowerCase(Locale.ROOT));
                int cw = font.m_92852_(label) + 12;
                if (mx >= cx && mx < cx + cw) {
                    // Clicking the source that is already active is consumed without a callback or
                    // a scroll reset.
                    if (s != source) {
                        source = s;
                        scroll = 0;
                        BlueprintWidgets.click(1.2F);
                        onSource.accept(s);
                    }
                    return true;
                }
                cx += cw + 3;
            }
            if (!styles.isEmpty() && mx >= cx + 6 && mx < x + w - 4) {
                // Button 1 steps back through the styles and any other button steps forward;
                // floorMod wraps around, so index 0 stepping back over 3 styles goes to 2.
                int dir = button == 1 ? -1 : 1;
                styleIndex = Math.floorMod(styleIndex + dir, styles.size());
                scroll = 0;
                BlueprintWidgets.click(1.3F);
                onStyle.accept(styles.get(styleIndex));
                return true;
            }
            return true;
        }
        int gy = gridY();
        // Clicks outside the grid strip, and any button but 0 inside it, are swallowed without
        // picking a card.
        if (my < gy || my >= gy + gridH() || button != 0) {
            return true;
        }
        int cols = columns();
        int cw = cardW();
        int ch = cardH();
        for (int i = 0; i < cards.size(); i++) {
            int x0 = x + 4 + (i % cols) * (cw + GAP);
            int y0 = gy - scroll + (i / cols) * (ch + GAP);
            if (mx >= x0 && mx < x0 + cw && my >= y0 && my < y0 + ch) {
                // Pitch rises by 0.1 per column index modulo 5, from 1.0 to 1.4.
                BlueprintWidgets.click(1.0F + (i % 5) * 0.1F);
                cards.get(i).pick().run();
                return true;
            }
        }
        return true;
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        if (!contains(mx, my)) {
            return false;
        }
        // Each unit of wheel delta moves 24 pixels, and a positive delta scrolls toward the top.
        scroll -= (int) (delta * 24);
        clampScroll();
        return true;
    }
}
