package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Small custom widgets used by the blueprint table screen: framed ink buttons, cyclers, steppers,
 * toggles, pickers, a slider, a segmented strip and section headers.
 */
public final class BlueprintWidgets {

    /** Smallest scale a label is shrunk to before it gets truncated with an ellipsis. */
    static final float MIN_LABEL_SCALE = 0.72f;

    private BlueprintWidgets() {}

    /**
     * Draws {@code text} horizontally centred in {@code [x0,x1]}, scaling it down so it never overflows.
     */
    public static void fitCentered(GuiGraphics g, Font font, String text, int x0, int x1, int y, int color) {
        // Leaves 2 px of margin on each side.
        int room = x1 - x0 - 4;
        int w = font.m_92895_(text);
        // The scale shrinks to fit, but never below the readable floor. Max of 1 avoids dividing
        // by zero for an empty string.
        float scale = w <= room ? 1f : Math.max(MIN_LABEL_SCALE, room / (float) Math.max(1, w));
        // The width actually drawn is capped at the room, so centring uses the width after
        // truncation as well.
        int shown = (int) Math.min(room, w * scale);
        fitLabel(g, font, text, (x0 + x1 - shown) / 2, y, room, color);
    }

    /** Whether {@code text} would be readable at its {@link #MIN_LABEL_SCALE} floor within {@code maxWidth}. */
    static boolean fits(Font font, String text, int maxWidth) {
        // True when the text, shrunk to the floor scale, is no wider than the strip.
        return font.m_92895_(text) * MIN_LABEL_SCALE <= maxWidth;
    }

    /**
     * Draws {@code text} left-aligned at {@code x} in the {@code [..maxWidth]} strip starting there,
     * scaling it down when it is wider, and truncating it with an ellipsis when even the minimum scale
     * is too wide.
     */
    public static void fitLabel(GuiGraphics g, Font font, String text, int x, int y, int maxWidth, int color) {
        // Strips of 4 px or less, and empty text, draw nothing.
        if (maxWidth <= 4 || text.isEmpty()) return;
        int w = font.m_92895_(text);
        if (w <= maxWidth) {
            g.m_280056_(font, text, x, y, color, false);
            return;
        }
        float scale = Math.max(MIN_LABEL_SCALE, maxWidth / (float) w);
        String shown = text;
        if (w * scale > maxWidth) {  // still too wide at the readable floor: trim the rest
            // The cut is made in unscaled width, room divided by scale, less the ellipsis, so the
            // text plus the ellipsis fills the strip once it is scaled. Example: a room of 72 at
            // 0.72 allows 100 px before scaling.
            shown = font.m_92834_(text, (int) (maxWidth / scale) - font.m_92895_("…")) + "…";
        }
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Scaled text is shorter than 8 px, so shifting it down by half the difference keeps it
        // vertically centred where an unscaled line would sit.
        pose.m_252880_(x, y + (8 - 8 * scale) / 2f, 0);  // keep cap height centred on a full 8 px line
        pose.m_85841_(scale, scale, 1);
        g.m_280056_(font, shown, 0, 0, color, false);
        pose.m_85849_();
    }

    /**
     * Every widget plays this sound at low volume, and only the pitch tells the actions apart.
     */
    static void click(float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(SoundEvents.f_12493_, pitch, 0.35f));
    }

    /** Base for the table's framed buttons: draws the card frame, then the subclass content. */
    abstract static class Ink extends AbstractButton {

        Ink(int x, int y, int w, int h, Component message) {
            super(x, y, w, h, message);
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Inactive buttons draw dim ink, and the highlighted frame shows only while the button
            // is active and hovered.
            int ink = this.f_93623_ ? BlueprintStyle.INK : BlueprintStyle.INK_FAINT;
            boolean hot = this.f_93623_ && this.m_198029_();
            BlueprintStyle.card(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                    hot ? 0x38ffffff : 0x18ffffff, hot ? BlueprintStyle.ACCENT : (this.f_93623_ ? 0x90FFFFFF : 0x40FFFFFF));
            drawContent(g, Minecraft.m_91087_().f_91062_, ink);
        }

        abstract void drawContent(GuiGraphics g, Font font, int ink);

        @Override
        protected void m_168797_(NarrationElementOutput narration) {
            this.m_168802_(narration);
        }
    }

    /** Plain ink button that runs an action when pressed. */
    static final class Button extends Ink {
        private final Runnable action;

        Button(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        @Override
        public void m_5691_() {
            click(1.2f);
            action.run();
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            // Centred label, shrunk to fit when it is wider than the button.
            String text = this.m_6035_().getString();
            // 3 px of padding on each side.
            int room = this.f_93618_ - 6;
            int w = font.m_92895_(text);
            if (w <= room) {
                g.m_280056_(font, text, this.m_252754_() + (this.f_93618_ - w) / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, ink, false);
            } else {
                float scale = Math.max(MIN_LABEL_SCALE, room / (float) w);
                int shownW = (int) Math.min(room, w * scale);
                fitLabel(g, font, text, this.m_252754_() + (this.f_93618_ - shownW) / 2, this.m_252907_() + (this.f_93619_ - 8) / 2, room, ink);
            }
        }
    }

    /** Cycles through a list of values: a click steps forward, a right-click steps back. */
    static final class Cycle<T> extends Ink {
        private final List<T> values;
        private final Supplier<T> get;
        private final Consumer<T> set;
        private final Function<T, Component> name;
        private final Component label;

        Cycle(int x, int y, int w, int h, Component label, List<T> values,
              Supplier<T> get, Consumer<T> set, Function<T, Component> name) {
            super(x, y, w, h, label);
            this.values = values;
            this.get = get;
            this.set = set;
            this.name = name;
            this.label = label;
        }

        @Override
        public void m_5691_() {
            step(1);
        }

        /** Right-click steps backwards, the twin of the forward click. */
        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (this.f_93623_ && this.f_93624_ && button == 1 && this.m_5953_(mx, my)) {
                step(-1);
                return true;
            }
            return super.m_6375_(mx, my, button);
        }

        private void step(int direction) {
            click(direction > 0 ? 1.3f : 1.0f);
            // A current value missing from the list gives index -1; clamping it to 0 makes a
            // forward step land on the second value and a back step wrap to the last.
            int i = Math.max(0, values.indexOf(get.get()));
            // floorMod keeps the index in range when stepping back from 0. An empty list is not
            // guarded and throws here.
            set.accept(values.get(Math.floorMod(i + direction, values.size())));
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            // The label takes at most half the width; the value is truncated to the room left over.
            String labelText = label.getString();
            // The label is capped at half the width less 6 px, so the value always keeps at least
            // half the row.
            int labelW = labelText.isEmpty() ? 0 : Math.min(font.m_92895_(labelText), this.f_93618_ / 2 - 6);
            String inner = name.apply(get.get()).getString();
            // The arrow glyphs' width is set aside first, so the value name is trimmed to what is
            // left between them.
            int room = this.f_93618_ - 8 - (labelW > 0 ? labelW + 6 : 0) - font.m_92895_("◂  ▸");
            if (font.m_92895_(inner) > room) {
                // At least 8 px of the name is always kept, even when the room is smaller or
                // negative.
                inner = font.m_92834_(inner, Math.max(8, room - font.m_92895_("…"))) + "…";
            }
            String s = "◂ " + inner + " ▸";
            // The value is right-aligned 4 px from the edge, and the label gets whatever lies to
            // its left.
            int valueX = this.m_252754_() + this.f_93618_ - 4 - font.m_92895_(s);
            if (labelW > 0) {  // to the value's left, never over it; a label that would not fit shrinks instead
                fitLabel(g, font, labelText, this.m_252754_() + 4, this.m_252907_() + (this.f_93619_ - 8) / 2,
                        valueX - this.m_252754_() - 8, BlueprintStyle.INK_DIM);
            }
            g.m_280056_(font, s, valueX, this.m_252907_() + (this.f_93619_ - 8) / 2, ink, false);
        }
    }

    /**
     * A whole-number field drawn as {@code label  − value +}. Clicking the − or + glyph, or scrolling
     * over the row, steps it by one; holding shift steps by five.
     */
    static final class Stepper extends Ink {
        private final IntSupplier get;
        private final IntConsumer set;
        private final Component label;

        Stepper(int x, int y, int w, int h, Component label,
                IntSupplier get, IntConsumer set) {
            super(x, y, w, h, label);
            this.get = get;
            this.set = set;
            this.label = label;
        }

        @Override
        public void m_5691_() {}  // clicks are handled per glyph in mouseClicked

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (this.f_93623_ && this.f_93624_ && this.m_5953_(mx, my) && button == 0) {
                int right = this.m_252754_() + this.f_93618_;
                // The hit zones match the dividers drawn below: + is the last 14 px, and − is the
                // 14 px from 50 to 36 px from the right edge. Clicks on the value between them
                // change nothing but are still consumed.
                if (mx >= right - 14) change(1);
                else if (mx >= right - 50 && mx < right - 36) change(-1);
                return true;  // swallow the click
            }
            return false;
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            if (this.f_93623_ && this.m_5953_(mx, my)) {
                // Any upward scroll counts as one step, however large the delta.
                change(delta > 0 ? 1 : -1);
                return true;
            }
            return false;
        }

        private void change(int direction) {
            click(direction > 0 ? 1.4f : 1.1f);
            // Shift steps by five. No bounds are applied here, so any limit must be kept by the
            // setter.
            set.accept(get.getAsInt() + direction * (Screen.m_96638_() ? 5 : 1));
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            int ty = this.m_252907_() + (this.f_93619_ - 8) / 2;
            int right = this.m_252754_() + this.f_93618_;
            // 56 px are kept free on the right for the −, value and + column.
            fitLabel(g, font, label.getString(), this.m_252754_() + 4, ty, this.f_93618_ - 56, BlueprintStyle.INK_DIM);
            // A fixed right-hand column keeps −, value and + aligned across rows.
            g.m_280056_(font, "−", right - 46, ty, ink, false);
            String value = Integer.toString(get.getAsInt());
            // The value is centred on a point 25 px from the right edge, between the two dividers.
            g.m_280056_(font, value, right - 25 - font.m_92895_(value) / 2, ty, BlueprintStyle.ACCENT, false);
            g.m_280056_(font, "+", right - 10, ty, ink, false);
            // Two faint dividers mark where a click becomes a step.
            g.m_280509_(right - 36, this.m_252907_() + 2, right - 35, this.m_252907_() + this.f_93619_ - 2, BlueprintStyle.INK_FAINT);
            g.m_280509_(right - 14, this.m_252907_() + 2, right - 13, this.m_252907_() + this.f_93619_ - 2, BlueprintStyle.INK_FAINT);
        }
    }

    /**
     * A named on/off switch drawn as a label and a small switch box. The whole row is the click target.
     */
    static final class Toggle extends Ink {
        private final Supplier<Boolean> get;
        private final Consumer<Boolean> set;
        private final Component label;

        Toggle(int x, int y, int w, int h, Component label, Supplier<Boolean> get, Consumer<Boolean> set) {
            super(x, y, w, h, label);
            this.get = get;
            this.set = set;
            this.label = label;
        }

        @Override
        public void m_5691_() {
            // Picks the pitch from the state before the flip: high when turning on, low when
            // turning off.
            click(get.get() ? 0.9f : 1.5f);  // higher pitch when switching on
            // The state is read again at the moment it is flipped, so the new value is always the
            // opposite of the one stored.
            set.accept(!get.get());
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            int ty = this.m_252907_() + (this.f_93619_ - 8) / 2;
            fitLabel(g, font, label.getString(), this.m_252754_() + 4, ty, this.f_93618_ - 32, BlueprintStyle.INK_DIM);
            // The state is shown as a switch box at the right edge.
            int sx = this.m_252754_() + this.f_93618_ - 24, sy = this.m_252907_() + (this.f_93619_ - 8) / 2;
            boolean on = get.get();
            g.m_280637_(sx, sy, 20, 8, ink);
            g.m_280509_(on ? sx + 11 : sx + 1, sy + 1, on ? sx + 19 : sx + 9, sy + 7,
                    on ? BlueprintStyle.GOOD : BlueprintStyle.INK_FAINT);  // the knob sits right and lit when on, left and faint when off
        }
    }

    /**
     * An item picker: cycles through {@code options} of real items the way {@link Cycle} steps values.
     * An empty stack in the list means "no override" and is shown as {@code emptyName}, so the choice
     * is always nameable instead of rendering nothing.
     */
    static final class ItemPicker extends Ink {
        private final List<ItemStack> options;
        private final Supplier<ItemStack> get;
        private final Consumer<ItemStack> set;
        private final Component label;
        private final Component emptyName;
        private final ItemStack fallback;

        ItemPicker(int x, int y, int w, int h, Component label, List<ItemStack> options,
                   Supplier<ItemStack> get, Consumer<ItemStack> set, Component emptyName) {
            this(x, y, w, h, label, options, get, set, emptyName, ItemStack.f_41583_);
        }

        /**
         * With a {@code fallback}, the picker draws the stack that will actually be used when its own
         * choice is "no override", dimmed — so the value is the real icon, not a word standing in for it.
         */
        ItemPicker(int x, int y, int w, int h, Component label, List<ItemStack> options,
                   Supplier<ItemStack> get, Consumer<ItemStack> set, Component emptyName, ItemStack fallback) {
            super(x, y, w, h, label);
            this.options = options;
            this.get = get;
            this.set = set;
            this.label = label;
            this.emptyName = emptyName;
            this.fallback = fallback;
        }

        @Override
        public void m_5691_() {
            step(1);
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (this.f_93623_ && this.f_93624_ && button == 1 && this.m_5953_(mx, my)) {
                step(-1);
                return true;
            }
            return super.m_6375_(mx, my, button);
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            if (this.f_93623_ && this.m_5953_(mx, my)) {
                // Scrolling up steps backwards here, the opposite of the stepper, where scrolling
                // up raises the value.
                step(delta > 0 ? -1 : 1);
                return true;
            }
            return false;
        }

        private void step(int direction) {
            if (options.isEmpty()) return;
            click(1.25f);
            ItemStack current = get.get();
            // Starting at -1 makes a stack not in the list step forward to the first option, or
            // backward to the last. The loop keeps the last match, so duplicates resolve to the
            // later entry.
            int index = -1;
            for (int i = 0; i < options.size(); i++) {
                if (ItemStack.m_41656_(options.get(i), current)) index = i;
            }
            set.accept(options.get(Math.floorMod(index + direction, options.size())));
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            int ty = this.m_252907_() + (this.f_93619_ - 8) / 2;
            ItemStack stack = get.get();
            // The icon follows the label's length, clamped between 40 px and half the width.
            int labelW = font.m_92895_(label.getString());
            // The icon's x position moves with the label width but is clamped between 40 px in and
            // half the width.
            int iconX = this.m_252754_() + Mth.m_14045_(labelW + 8, 40, this.f_93618_ / 2);
            fitLabel(g, font, label.getString(), this.m_252754_() + 4, ty, iconX - this.m_252754_() - 6, BlueprintStyle.INK_DIM);
            if (!stack.m_41619_()) {
                g.m_280480_(stack, iconX, this.m_252907_() + (this.f_93619_ - 16) / 2);
            } else if (!fallback.m_41619_()) {
                g.m_280480_(fallback, iconX, this.m_252907_() + (this.f_93619_ - 16) / 2);
                g.m_280509_(iconX, this.m_252907_() + (this.f_93619_ - 16) / 2, iconX + 16,
                        this.m_252907_() + (this.f_93619_ - 16) / 2 + 16, 0x700C2B52);  // dims the default icon
            }
            // An empty stack shows the empty name. When a fallback is drawn, the name is dimmed to
            // match the dimmed icon.
            String name = stack.m_41619_() ? emptyName.getString() : stack.m_41786_().getString();
            fitLabel(g, font, name, iconX + 20, ty, this.m_252754_() + this.f_93618_ - (iconX + 20) - 4,
                    stack.m_41619_() && !fallback.m_41619_() ? BlueprintStyle.INK_DIM : ink);
        }
    }

    /**
     * A bounded whole-number slider drawn as a line with a knob. Clicking or dragging sets it from the
     * mouse position; scrolling steps it by a twentieth of the range, or by one while shift is held.
     */
    static final class Slider extends Ink {
        private final IntSupplier get;
        private final IntConsumer set;
        private final Component label;
        private final int min;
        private final int max;
        private final IntFunction<String> format;

        Slider(int x, int y, int w, int h, Component label, int min, int max,
               IntSupplier get, IntConsumer set,
               IntFunction<String> format) {
            super(x, y, w, h, label);
            this.get = get;
            this.set = set;
            this.label = label;
            this.min = min;
            this.max = max;
            this.format = format;
        }

        /**
         * The track takes the right half of the widget less 6 px, and the label and value share
         * the left half.
         */
        private int trackX() {
            return this.m_252754_() + this.f_93618_ / 2;
        }

        private int trackW() {
            return this.f_93618_ / 2 - 6;
        }

        @Override
        public void m_5691_() {}  // dragging does the work

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (this.f_93623_ && this.f_93624_ && this.m_5953_(mx, my) && button == 0) {
                setFromMouse(mx);
                return true;
            }
            return false;
        }

        @Override
        protected void m_7212_(double mx, double my, double dx, double dy) {
            setFromMouse(mx);
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            if (this.f_93623_ && this.m_5953_(mx, my)) {
                int step = Screen.m_96638_() ? 1
                        : Math.max(1, (max - min) / 20);
                apply(get.getAsInt() + (delta > 0 ? step : -step));
                return true;
            }
            return false;
        }

        private void setFromMouse(double mx) {
            // The mouse position is turned into a 0..1 fraction of the track and clamped, so drags
            // past either end stop at min or max. Example: a 40 px track at x 100 with the mouse
            // at 130 gives 0.75.
            double t = Mth.m_14008_((mx - trackX()) / trackW(), 0.0, 1.0);
            // The fraction is mapped onto the range and rounded. Example: 0.75 over min 0 and max
            // 20 gives 15.
            apply(min + (int) Math.round(t * (max - min)));
        }

        private void apply(int value) {
            // Every change, whether from the mouse, a drag or scrolling, is clamped here, so the
            // setter only ever sees values within min..max.
            int clamped = Mth.m_14045_(value, min, max);
            // Nothing is stored and no sound plays when the clamped value equals the current one,
            // so dragging within a single step stays silent.
            if (clamped != get.getAsInt()) {
                // The pitch climbs with the value.
                click(1.0f + 0.6f * (clamped - min) / Math.max(1, max - min));
                set.accept(clamped);
            }
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            int ty = this.m_252907_() + (this.f_93619_ - 8) / 2;
            String value = format.apply(get.getAsInt());
            fitLabel(g, font, label.getString(), this.m_252754_() + 4, ty,
                    trackX() - this.m_252754_() - 12 - font.m_92895_(value), BlueprintStyle.INK_DIM);
            int tx = trackX(), tw = trackW(), cy = this.m_252907_() + this.f_93619_ / 2;
            g.m_280509_(tx, cy, tx + tw, cy + 1, 0x60ffffff);
            // The knob position uses the same fraction as the mouse mapping. Example: value 5 in
            // 0..20 on a 40 px track puts it 10 px in.
            int kx = tx + (int) Math.round((double) (get.getAsInt() - min) / Math.max(1, max - min) * tw);
            g.m_280509_(tx, cy, kx, cy + 1, BlueprintStyle.ACCENT);
            g.m_280509_(kx - 2, cy - 4, kx + 3, cy + 5, this.f_93623_ ? BlueprintStyle.ACCENT : BlueprintStyle.INK_FAINT);
            String s = format.apply(get.getAsInt());
            g.m_280056_(font, s, tx - 4 - font.m_92895_(s), ty, this.f_93623_ ? BlueprintStyle.ACCENT : BlueprintStyle.INK_FAINT, false);
        }
    }

    /**
     * A row of mutually exclusive choices rendered as one segmented strip; clicking a segment selects it
     * and the selected segment is highlighted.
     */
    static final class Segmented<T> extends Ink {
        private final List<T> values;
        private final Supplier<T> get;
        private final Consumer<T> set;
        private final Function<T, Component> name;

        Segmented(int x, int y, int w, int h, List<T> values,
                  Supplier<T> get, Consumer<T> set, Function<T, Component> name) {
            super(x, y, w, h, Component.m_237119_());
            this.values = values;
            this.get = get;
            this.set = set;
            this.name = name;
        }

        @Override
        public void m_5691_() {}  // the segment under the click is chosen in mouseClicked

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (this.f_93623_ && this.f_93624_ && this.m_5953_(mx, my) && button == 0) {
                int[] edges = edges(Minecraft.m_91087_().f_91062_);
                int index = 0;
                while (index < values.size() - 1 && mx >= edges[index + 1]) index++;
                if (!Objects.equals(values.get(index), get.get())) {
                    click(1.1f + index * 0.1f);  // each segment its own pitch
                    set.accept(values.get(index));
                }
                return true;
            }
            return false;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            int n = values.size();
            // Segment widths come from edges(); each segment draws its own card and label.
            int[] e = edges(font);
            for (int i = 0; i < n; i++) {
                // Every segment but the last gives up its rightmost pixel, which leaves a one
                // pixel seam between neighbouring cards.
                int x0 = e[i], x1 = e[i + 1] - (i < n - 1 ? 1 : 0);
                boolean on = Objects.equals(values.get(i), get.get());
                boolean hot = this.f_93623_ && mouseX >= x0 && mouseX < x1
                        && mouseY >= this.m_252907_() && mouseY < this.m_252907_() + this.f_93619_;
                BlueprintStyle.card(g, x0, this.m_252907_(), x1 - x0, this.f_93619_,
                        on ? 0xC0F2C14E : (hot ? 0x38ffffff : 0x18ffffff),
                        on ? BlueprintStyle.ACCENT : 0x70ffffff);
                // A segment shrinks its label to its own width so it never spills into the next segment.
                String full = name.apply(values.get(i)).getString();
                int room = x1 - x0 - 4;
                int color = on ? 0xFF10284A : (this.f_93623_ ? BlueprintStyle.INK : BlueprintStyle.INK_FAINT);
                // The segment floor is 0.65, below the shared label floor, so names squeezed by
                // the proportional fallback still get a chance to fit before being cut.
                float scale = Math.max(0.65000004f,
                        Math.min(1f, room / (float) Math.max(1, font.m_92895_(full))));
                String text = font.m_92834_(full, (int) (room / scale));
                PoseStack pose = g.m_280168_();
                pose.m_85836_();
                // The translate uses the scaled width, so the cut label stays centred in its cell
                // after scaling.
                pose.m_252880_((x0 + x1) / 2f - font.m_92895_(text) * scale / 2f,
                        this.m_252907_() + (this.f_93619_ - 8f * scale) / 2f, 0);
                pose.m_85841_(scale, scale, 1);
                g.m_280056_(font, text, 0, 0, color, false);
                pose.m_85849_();
            }
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            // Unused: renderWidget draws every segment's own content and its background.
        }

        /**
         * Segment boundaries: equal cells when every name fits one; otherwise a blend of equal and
         * name-proportional widths, falling back to purely proportional widths when the blend would
         * squeeze a label below the minimum scale.
         */
        private int[] edges(Font font) {
            // Needs are each name's width plus 8 px of padding. Example: widths 30 and 70 give
            // needs 38 and 78 and a total of 116.
            int n = values.size();
            int[] e = new int[n + 1];
            int[] need = new int[n];
            int total = 0;
            boolean equalFits = true;
            for (int i = 0; i < n; i++) {
                need[i] = font.m_92895_(name.apply(values.get(i)).getString()) + 8;
                total += need[i];
                // Integer division by n, so with a width of 100 and three segments each cell is 33
                // px and a label needing 34 px already breaks the equal layout.
                equalFits &= need[i] <= this.f_93618_ / n;
            }
            for (int i = 0; i <= n; i++) {
                boolean mixed = !equalFits && total > 0;
                if (mixed) {
                    double acc = 0;
                    // Each segment gets half an equal share plus half a share in proportion to its
                    // need. Example: needs 38 and 78 in 100 px give 0.25 + 0.164 = 0.414, so the
                    // first edge sits at 41 px.
                    for (int k = 0; k < i; k++) acc += 0.5 / n + 0.5 * need[k] / total;
                    e[i] = this.m_252754_() + (int) Math.round(acc * this.f_93618_);
                } else e[i] = this.m_252754_() + i * this.f_93618_ / n;
            }
            if (!equalFits && total > 0) {
                boolean mixFits = true;
                // A segment's own label may shrink only to the readable floor, so the blend is
                // kept only if every cell holds its need at that scale.
                for (int i = 0; i < n; i++) mixFits &= e[i + 1] - e[i] >= need[i] * BlueprintWidgets.MIN_LABEL_SCALE;
                if (!mixFits) {  // the blend squeezes a label too far: go fully proportional
                    double acc = 0;
                    // Cumulative shares are rounded at each edge, not per width, so rounding never
                    // adds up into a gap or an overlap between neighbours.
                    for (int i = 0; i <= n; i++) {
                        e[i] = this.m_252754_() + (int) Math.round(acc * this.f_93618_);
                        if (i < n) acc += need[i] / (double) total;
                    }
                }
            }
            // The last edge is pinned to the right border so the strip always ends exactly at the
            // widget's width, whatever rounding did above.
            e[n] = this.m_252754_() + this.f_93618_;
            return e;
        }

    }

    /**
     * A collapsible group header drawn as {@code ▾ TITLE ────── count}; clicking it toggles the group.
     */
    static final class Fold extends Ink {
        private final boolean open;
        private final Runnable toggle;
        private final String count;

        Fold(int x, int y, int w, Component title, int count, boolean open, Runnable toggle) {
            super(x, y, w, 12, title);
            this.open = open;
            this.toggle = toggle;
            // A count of zero or less shows no number at all.
            this.count = count > 0 ? Integer.toString(count) : "";
        }

        @Override
        public void m_5691_() {
            click(open ? 0.9f : 1.3f);
            toggle.run();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            boolean hot = this.m_198029_();
            String text = (open ? "▾ " : "▸ ") + m_6035_().getString().toUpperCase();
            // Trim the title so it leaves room for the count; the rule just disappears when cramped.
            text = font.m_92834_(text, this.f_93618_ - font.m_92895_(this.count) - 12);
            g.m_280056_(font, text, this.m_252754_(), this.m_252907_() + 2, hot ? BlueprintStyle.INK : BlueprintStyle.ACCENT, false);
            int lx = this.m_252754_() + font.m_92895_(text) + 4, rx = this.m_252754_() + this.f_93618_ - font.m_92895_(count) - 4;
            // The rule is drawn only when there is space between the title and the count.
            if (rx > lx) g.m_280509_(lx, this.m_252907_() + 6, rx, this.m_252907_() + 7, 0x50ffffff);
            g.m_280056_(font, count, this.m_252754_() + this.f_93618_ - font.m_92895_(count), this.m_252907_() + 2, BlueprintStyle.INK_DIM, false);
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            // Unused: renderWidget draws the header text and the rule.
        }
    }

    /**
     * A swatch picker: cycles through a list of ids and shows the choice as a colour chip and name.
     */
    static final class SwatchPicker extends Ink {
        private final List<String> ids;
        private final Supplier<String> get;
        private final Consumer<String> set;
        private final Function<String, Integer> color;
        private final Function<String, Component> name;

        SwatchPicker(int x, int y, int w, int h, List<String> ids, Supplier<String> get,
                     Consumer<String> set, Function<String, Integer> color, Function<String, Component> name) {
            super(x, y, w, h, Component.m_237119_());
            this.ids = ids;
            this.get = get;
            this.set = set;
            this.color = color;
            this.name = name;
        }

        @Override
        public void m_5691_() {
            step(1);
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (this.f_93623_ && this.f_93624_ && button == 1 && this.m_5953_(mx, my)) {
                step(-1);
                return true;
            }
            return super.m_6375_(mx, my, button);
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            if (this.f_93623_ && this.m_5953_(mx, my)) {
                // Scrolling up steps backwards, the same way as the item picker.
                step(delta > 0 ? -1 : 1);
                return true;
            }
            return false;
        }

        private void step(int direction) {
            if (ids.isEmpty()) return;
            click(1.2f);
            // indexOf gives -1 for an unknown or null id, so a forward step lands on the first id
            // and a back step on the last.
            int i = ids.indexOf(get.get());
            set.accept(ids.get(Math.floorMod(i + direction, ids.size())));
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            // An outlined colour chip, then "◂ name ▸".
            String current = get.get();
            int sy = this.m_252907_() + 3, sh = this.f_93619_ - 6;
            if (current != null) {
                // The alpha bits are forced to full, so colours without alpha are still drawn
                // opaque.
                g.m_280509_(this.m_252754_() + 4, sy, this.m_252754_() + 4 + sh * 2, sy + sh, 0xff000000 | color.apply(current));
                g.m_280637_(this.m_252754_() + 4, sy, sh * 2, sh, 0xa0ffffff);
            }
            // A null id is drawn with no chip and a dash for its name.
            String text = current == null ? "–" : name.apply(current).getString();
            // Only the left arrow and the name are trimmed, and the right arrow is added
            // afterwards so it always shows.
            String s = font.m_92834_("◂ " + text, this.f_93618_ - sh * 2 - 22) + " ▸";
            g.m_280056_(font, s, this.m_252754_() + 10 + sh * 2, this.m_252907_() + (this.f_93619_ - 8) / 2, ink, false);
        }
    }

    /** A section heading with a rule; inactive and never reported as hovered. */
    static final class Section extends AbstractWidget {
        Section(int x, int y, int w, Component title) {
            super(x, y, w, 12, title);
            // Marked inactive, and with the hover check below always false, so the heading never
            // reacts to the mouse.
            this.f_93623_ = false;
        }

        @Override
        public boolean m_5953_(double mx, double my) {
            return false;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            String text = this.m_6035_().getString().toUpperCase();
            g.m_280056_(font, text, this.m_252754_(), this.m_252907_() + 2, BlueprintStyle.ACCENT, false);
            int lx = this.m_252754_() + font.m_92895_(text) + 4;
            g.m_280509_(lx, this.m_252907_() + 6, this.m_252754_() + this.f_93618_, this.m_252907_() + 7, 0x50ffffff);
        }

        @Override
        protected void m_168797_(NarrationElementOutput narration) {
            this.m_168802_(narration);
        }
    }
}
