/*
 * Provides the themed controls used by the spawn screen: a shared card-drawing base for
 * button-like widgets, with push buttons, value cyclers, toggles, sliders, integer steppers, item
 * pickers and segmented selectors built on it, plus headings, wrapped labels and a bordered text
 * box. The value controls keep no value of their own. They read it through a supplier on every
 * draw and input event and write it through a consumer, so the screen owns the state and each
 * control shows the latest value. Input handlers give feedback through click, with a pitch that
 * varies by direction or value.
 */
package de.peldedor.blueprints.client.spawn;

import de.peldedor.blueprints.client.table.BlueprintStyle;
import de.peldedor.blueprints.client.table.BlueprintWidgets;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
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
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Themed editing controls for the spawn screen, drawn as {@link BlueprintStyle} cards.
 * Most value controls also react to Shift+wheel while hovered.
 */
final class SpawnWidgets {
    /**
     * Never instantiated; the class only groups the nested widgets and the static click helper.
     */
    private SpawnWidgets() {}

    /**
     * Plays the UI button click at the given pitch and volume 0.35 through the game's sound
     * manager; callers pick the pitch to signal direction, e.g. 1.3 forward and 1.0 backward in
     * Cycle.
     */
    static void click(float pitch) {
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(SoundEvents.f_12493_, pitch, 0.35f));
    }

    /**
     * Base for the card-styled controls: every frame it draws the card from the active and hover
     * state, then hands the inner area to drawContent with the ink colour it chose. Pressing does
     * nothing unless a subclass overrides the press or the mouse handling.
     */
    abstract static class Ink extends AbstractButton {
        Ink(int x, int y, int w, int h, Component message) {
            super(x, y, w, h, message);
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Inactive controls draw their content in faint ink.
            int ink = this.f_93623_ ? BlueprintStyle.INK : BlueprintStyle.INK_FAINT;
            // Hot needs both active and hovered, so a disabled control never gets the accent
            // border or the brighter fill.
            boolean hot = this.f_93623_ && this.m_198029_();
            BlueprintStyle.card(g, this.m_252754_(), this.m_252907_(), this.f_93618_, this.f_93619_,
                    hot ? 0x38FFFFFF : 0x18FFFFFF,
                    hot ? BlueprintStyle.ACCENT : (this.f_93623_ ? 0x90FFFFFF : 0x40FFFFFF));
            // The card is drawn first, so subclass content always lands on top of it.
            drawContent(g, Minecraft.m_91087_().f_91062_, ink);
        }

        /**
         * Called once per render with the ink from the base class; it must stay inside the widget
         * bounds.
         */
        abstract void drawContent(GuiGraphics g, Font font, int ink);

        /**
         * Left empty so that a subclass which handles input only through mouse overrides does
         * nothing when pressed.
         */
        @Override
        public void m_5691_() {}

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            // Narrates the default button text built from the message.
            m_168802_(output);
        }
    }

    /**
     * Push button that plays a click and runs its action; the highlight flag switches it to a
     * filled accent style.
     */
    static final class Button extends Ink {
        private final Runnable action;
        /**
         * Set from outside; it only shows while the button is active, and a disabled highlighted
         * button draws like a plain one.
         */
        boolean highlight;

        Button(int x, int y, int w, int h, Component label, Runnable action) {
            super(x, y, w, h, label);
            this.action = action;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The highlighted branch draws its own card and dark centred text and returns early,
            // so the base render and drawContent are skipped for that frame.
            if (highlight && this.f_93623_) {
                boolean hot = m_198029_();
                BlueprintStyle.card(g, m_252754_(), m_252907_(), this.f_93618_, this.f_93619_,
                        hot ? 0xE0F2C14E : 0xC0F2C14E, BlueprintStyle.ACCENT);
                Font font = Minecraft.m_91087_().f_91062_;
                // (h - 8) / 2 centres the 8 px text line vertically; a 20 px button puts the text
                // at y + 6.
                BlueprintWidgets.fitCentered(g, font, m_6035_().getString(),
                        m_252754_(), m_252754_() + f_93618_,
                        m_252907_() + (f_93619_ - 8) / 2, 0xFF10284A);
                return;
            }
            super.m_87963_(g, mouseX, mouseY, partialTick);
        }

        @Override
        public void m_5691_() {
            // The click plays before the action runs.
            click(1.2f);
            action.run();
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            BlueprintWidgets.fitCentered(g, font, m_6035_().getString(),
                    m_252754_(), m_252754_() + f_93618_, m_252907_() + (f_93619_ - 8) / 2, ink);
        }
    }

    /**
     * Steps through a fixed list: left click or press moves forward, right click moves back, and
     * Shift+wheel moves either way. It draws the label on the left and a right-aligned "◂ value ▸"
     * with an optional colour swatch in front of it.
     */
    static final class Cycle<T> extends Ink {
        private final List<T> values;
        private final Supplier<T> get;
        private final Consumer<T> set;
        private final Function<T, Component> name;
        /**
         * A swatch of null or 0 means no swatch is drawn and no space is reserved for one.
         */
        private final Function<T, Integer> swatch;

        Cycle(int x, int y, int w, int h, Component label, List<T> values,
              Supplier<T> get, Consumer<T> set, Function<T, Component> name, Function<T, Integer> swatch) {
            super(x, y, w, h, label);
            this.values = values;
            this.get = get;
            this.set = set;
            this.name = name;
            this.swatch = swatch;
        }

        @Override
        public void m_5691_() {
            step(1);
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            // Right button 1 is handled here for stepping back; other buttons fall through to the
            // base handling, where a left click ends in the press and steps forward.
            if (this.f_93623_ && this.f_93624_ && button == 1 && m_5953_(mx, my)) {
                step(-1);
                return true;
            }
            return super.m_6375_(mx, my, button);
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            if (this.f_93623_ && this.f_93624_ && m_5953_(mx, my) && Screen.m_96638_()) {
                // Wheel up, a positive delta, moves back through the list and wheel down moves
                // forward.
                step(delta > 0 ? -1 : 1);
                return true;
            }
            // Without Shift held the wheel event is reported as unhandled.
            return false;
        }

        /**
         * Wraps around with floorMod: with 4 values at index 3, forward gives floorMod(4, 4) = 0.
         * If the current value is not in the list, indexOf gives -1, so forward picks index 0 and
         * back picks floorMod(-2, 4) = 2. An empty list returns before the sound plays.
         */
        private void step(int direction) {
            if (values.isEmpty()) return;
            click(direction > 0 ? 1.3f : 1.0f);
            int i = values.indexOf(get.get());
            set.accept(values.get(Math.floorMod(i + direction, values.size())));
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            String labelText = m_6035_().getString();
            // The label is capped at half the width minus 6 and takes no space when empty; with w
            // = 160 a 100 px label is cut to 74 px.
            int labelW = labelText.isEmpty() ? 0 : Math.min(font.m_92895_(labelText), f_93618_ / 2 - 6);
            T value = get.get();
            // A null value shows "?" and skips the name and swatch functions.
            String inner = value == null ? "?" : name.apply(value).getString();
            Integer color = value == null ? null : swatch.apply(value);
            // 10 px is reserved for the swatch: an 8 px square plus a 2 px gap before the value
            // text.
            int sw = color == null || color == 0 ? 0 : 10;

            // Truncate the value name so it never runs into the label or the swatch.
            int room = f_93618_ - 8 - (labelW > 0 ? labelW + 6 : 0) - font.m_92895_("\u25C2  \u25B8") - sw;
            // The room left after the 8 px padding, the label plus its 6 px gap, the arrow glyphs
            // and the swatch. Truncation keeps at least 8 px of text even when the room is
            // negative, so the value can then overlap the label.
            if (font.m_92895_(inner) > room) {
                inner = font.m_92834_(inner, Math.max(8, room - font.m_92895_("\u2026"))) + "\u2026";
            }
            String text = "\u25C2 " + inner + " \u25B8";
            // Right-aligned with a 4 px inset; the label is then limited to the space before the
            // swatch minus 8 px.
            int valueX = m_252754_() + f_93618_ - 4 - font.m_92895_(text);
            int ty = m_252907_() + (f_93619_ - 8) / 2;
            if (labelW > 0) {
                BlueprintWidgets.fitLabel(g, font, labelText,
                        m_252754_() + 4, ty, valueX - sw - m_252754_() - 8, BlueprintStyle.INK_DIM);
            }
            if (sw > 0) {
                // The swatch spans valueX - 10 to valueX - 2, leaving a 2 px gap before the value
                // text, and gets a light outline of the same 8 px size.
                g.m_280509_(valueX - sw, ty, valueX - 2, ty + 8, color);
                g.m_280637_(valueX - sw, ty, sw - 2, 8, 0xA0FFFFFF);
            }
            g.m_280056_(font, text, valueX, ty, ink, false);
        }
    }

    /**
     * On/off switch: a press flips the boolean, and it draws the label on the left and a 20×8
     * switch 24 px from the right edge.
     */
    static final class Toggle extends Ink {
        private final Supplier<Boolean> get;
        private final Consumer<Boolean> set;

        Toggle(int x, int y, int w, int h, Component label, Supplier<Boolean> get, Consumer<Boolean> set) {
            super(x, y, w, h, label);
            this.get = get;
            this.set = set;
        }

        @Override
        public void m_5691_() {
            // The pitch is chosen from the state before the flip: turning off plays 0.9 and
            // turning on plays 1.5.
            click(get.get() ? 0.9f : 1.5f);
            set.accept(!get.get());
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            int ty = m_252907_() + (f_93619_ - 8) / 2;
            // The label gets the width minus 32, which leaves the switch area clear.
            BlueprintWidgets.fitLabel(g, font, m_6035_().getString(),
                    m_252754_() + 4, ty, f_93618_ - 32, BlueprintStyle.INK_DIM);
            int sx = m_252754_() + f_93618_ - 24;
            boolean on = get.get();
            g.m_280637_(sx, ty, 20, 8, ink);
            // The 8×6 knob sits in the left half (sx + 1 to sx + 9) when off and in the right half
            // (sx + 11 to sx + 19) when on.
            g.m_280509_(on ? sx + 11 : sx + 1, ty + 1, on ? sx + 19 : sx + 9, ty + 7,
                    on ? BlueprintStyle.GOOD : BlueprintStyle.INK_FAINT);
        }
    }

    /**
     * Horizontal slider. A click or drag maps the pointer's x on the track into [min, max], and
     * Shift+wheel adds or removes one step. Every change is snapped to the step grid and clamped
     * by apply.
     */
    static final class Slider extends Ink {
        private final DoubleSupplier get;
        private final DoubleConsumer set;
        private final double min;
        private final double max;
        private final double step;
        private final Function<Double, String> format;

        Slider(int x, int y, int w, int h, Component label, double min, double max, double step,
               DoubleSupplier get, DoubleConsumer set, Function<Double, String> format) {
            super(x, y, w, h, label);
            this.get = get;
            this.set = set;
            this.min = min;
            this.max = max;
            // A step of zero or less becomes 1, so snapping never divides by zero.
            this.step = step <= 0 ? 1 : step;
            this.format = format;
        }

        /** The track starts at 11/20 of the row, leaving the left part to the label and value. */
        private int trackX() {
            return m_252754_() + (f_93618_ * 11) / 20;
        }

        /**
         * The track ends 6 px before the right edge; with x = 0 and w = 200 the track starts at
         * 110 and is 84 px wide.
         */
        private int trackW() {
            return m_252754_() + f_93618_ - 6 - trackX();
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            // Only the left button is taken. Returning true reports the click as handled, and the
            // drag events that follow arrive at the drag override below.
            if (this.f_93623_ && this.f_93624_ && m_5953_(mx, my) && button == 0) {
                setFromMouse(mx);
                return true;
            }
            return false;
        }

        @Override
        protected void m_7212_(double mx, double my, double dx, double dy) {
            // Only the x position counts; a pointer past either end of the track clamps to min or
            // max.
            setFromMouse(mx);
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            if (this.f_93623_ && this.f_93624_ && m_5953_(mx, my) && Screen.m_96638_()) {
                apply(get.getAsDouble() + (delta > 0 ? step : -step));
                return true;
            }
            return false;
        }

        private void setFromMouse(double mx) {
            // Converts the pointer to a clamped fraction of the track; Math.max guards a
            // zero-width track. With trackX 110, trackW 84 and mx 152, t = 0.5, which gives 5 for
            // a 0..10 range.
            double t = Mth.m_14008_((mx - trackX()) / Math.max(1, trackW()), 0.0, 1.0);
            apply(min + t * (max - min));
        }

        private void apply(double value) {
            // Snaps onto a grid anchored at min: with min 0 and step 0.5, a value of 3.3 gives
            // round(6.6) = 7, so 3.5. A snapped value past max is clamped back to max.
            double v = Mth.m_14008_(min + Math.round((value - min) / step) * step, min, max);
            // The value is written and the click plays only on a real change, so dragging within
            // one step stays silent and makes no writes.
            if (Math.abs(v - get.getAsDouble()) > 1.0e-9) {
                // The pitch rises from 1.0 at min to 1.6 at max; the 1e-9 floor avoids dividing by
                // zero when min equals max.
                click(1.0f + 0.6f * (float) ((v - min) / Math.max(1.0e-9, max - min)));
                set.accept(v);
            }
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            int ty = m_252907_() + (f_93619_ - 8) / 2;
            double value = get.getAsDouble();
            String text = format.apply(value);
            int tx = trackX();
            int tw = trackW();
            BlueprintWidgets.fitLabel(g, font, m_6035_().getString(),
                    m_252754_() + 4, ty, tx - m_252754_() - 10 - font.m_92895_(text), BlueprintStyle.INK_DIM);
            int cy = m_252907_() + f_93619_ / 2;
            g.m_280509_(tx, cy, tx + tw, cy + 1, 0x60FFFFFF);
            // The knob's x comes from the value's clamped fraction of the range, so out-of-range
            // values are drawn at the ends.
            int kx = tx + (int) Math.round(Mth.m_14008_((value - min) / Math.max(1.0e-9, max - min), 0.0, 1.0) * tw);
            g.m_280509_(tx, cy, kx, cy + 1, BlueprintStyle.ACCENT);
            // The knob is a 5×9 block centred on kx and on the track line.
            g.m_280509_(kx - 2, cy - 4, kx + 3, cy + 5, f_93623_ ? BlueprintStyle.ACCENT : BlueprintStyle.INK_FAINT);
            g.m_280056_(font, text, tx - 4 - font.m_92895_(text), ty,
                    f_93623_ ? BlueprintStyle.ACCENT : BlueprintStyle.INK_FAINT, false);
        }
    }

    /**
     * Integer stepper with a minus zone, a centred value and a plus zone at the right. It changes
     * by 1, or by 5 while Shift is held, and sets no bounds itself; the set consumer gets the raw
     * sum.
     */
    static final class Stepper extends Ink {
        private final IntSupplier get;
        private final IntConsumer set;
        private final IntFunction<String> format;

        Stepper(int x, int y, int w, int h, Component label, IntSupplier get, IntConsumer set,
                IntFunction<String> format) {
            super(x, y, w, h, label);
            this.get = get;
            this.set = set;
            this.format = format;
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            // Hit zones measured from the right edge: plus is the last 14 px and minus runs from
            // right - 54 to right - 40. With x = 0 and w = 120 that is 106..120 and 66..80. Any
            // other left click inside the control is consumed with no change.
            if (this.f_93623_ && this.f_93624_ && m_5953_(mx, my) && button == 0) {
                int right = m_252754_() + f_93618_;
                if (mx >= right - 14) {
                    change(1);
                } else if (mx >= right - 54 && mx < right - 40) {
                    change(-1);
                }
                return true;
            }
            return false;
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            if (this.f_93623_ && this.f_93624_ && m_5953_(mx, my) && Screen.m_96638_()) {
                // The wheel needs Shift, and change also checks Shift, so wheel steps are always
                // 5.
                change(delta > 0 ? 1 : -1);
                return true;
            }
            return false;
        }

        private void change(int direction) {
            click(direction > 0 ? 1.4f : 1.1f);
            // Shift is read at the moment of the call, so a plain click steps by 1 and a
            // Shift-click steps by 5.
            set.accept(get.getAsInt() + direction * (Screen.m_96638_() ? 5 : 1));
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            int ty = m_252907_() + (f_93619_ - 8) / 2;
            int right = m_252754_() + f_93618_;
            BlueprintWidgets.fitLabel(g, font, m_6035_().getString(),
                    m_252754_() + 4, ty, f_93618_ - 60, BlueprintStyle.INK_DIM);
            // The minus glyph at right - 50 sits in the minus zone; the two dividers at right - 40
            // and right - 14 frame the value.
            g.m_280056_(font, "\u2212", right - 50, ty, ink, false);
            String value = format.apply(get.getAsInt());
            // The value is centred on right - 27, midway between the two dividers.
            g.m_280056_(font, value, right - 27 - font.m_92895_(value) / 2, ty, BlueprintStyle.ACCENT, false);
            g.m_280056_(font, "+", right - 10, ty, ink, false);
            g.m_280509_(right - 40, m_252907_() + 2, right - 39, m_252907_() + f_93619_ - 2, BlueprintStyle.INK_FAINT);
            g.m_280509_(right - 14, m_252907_() + 2, right - 13, m_252907_() + f_93619_ - 2, BlueprintStyle.INK_FAINT);
        }
    }

    /** Cycles through a fixed list of stacks; an empty stack is shown with {@code emptyName}. */
    static final class ItemPicker extends Ink {
        /**
         * The options may include an empty stack, which counts as a match for any empty current
         * stack.
         */
        private final List<ItemStack> options;
        private final Supplier<ItemStack> get;
        private final Consumer<ItemStack> set;
        private final Component emptyName;

        ItemPicker(int x, int y, int w, int h, Component label,
                   List<ItemStack> options,
                   Supplier<ItemStack> get,
                   Consumer<ItemStack> set, Component emptyName) {
            super(x, y, w, h, label);
            this.options = options;
            this.get = get;
            this.set = set;
            this.emptyName = emptyName;
        }

        @Override
        public void m_5691_() {
            step(1);
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (this.f_93623_ && this.f_93624_ && button == 1 && m_5953_(mx, my)) {
                step(-1);
                return true;
            }
            return super.m_6375_(mx, my, button);
        }

        @Override
        public boolean m_6050_(double mx, double my, double delta) {
            if (this.f_93623_ && this.f_93624_ && m_5953_(mx, my) && Screen.m_96638_()) {
                step(delta > 0 ? -1 : 1);
                return true;
            }
            return false;
        }

        /**
         * Finds the current stack by same item and tags, or by both being empty. If nothing
         * matches, the index stays -1, so forward picks the first option. It stores a copy of the
         * chosen option, so later changes to the stored stack leave the list entry as it was.
         */
        private void step(int direction) {
            if (options.isEmpty()) return;
            // One pitch is used for both directions, unlike Cycle.
            click(1.25f);
            ItemStack current = get.get();
            int index = -1;
            for (int i = 0; i < options.size(); i++) {
                if (ItemStack.m_150942_(options.get(i), current)
                        || (options.get(i).m_41619_() && current.m_41619_())) { index = i; break; }
            }
            set.accept(options.get(Math.floorMod(index + direction, options.size())).m_41777_());
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {
            int ty = m_252907_() + (f_93619_ - 8) / 2;
            ItemStack stack = get.get();
            // Size the label to the label, but never so far it eats the row: 36 px minimum, half-row max.
            int iconX = m_252754_() + Mth.m_14045_(font.m_92895_(m_6035_().getString()) + 8, 36, f_93618_ / 2);
            BlueprintWidgets.fitLabel(g, font, m_6035_().getString(),
                    m_252754_() + 4, ty, iconX - m_252754_() - 6, BlueprintStyle.INK_DIM);
            if (!stack.m_41619_()) {
                // The 16 px item icon is centred vertically in the row.
                g.m_280480_(stack, iconX, m_252907_() + (f_93619_ - 16) / 2);
            } else {
                // An empty stack shows a 14×14 outlined placeholder instead of an icon.
                g.m_280637_(iconX + 1, m_252907_() + (f_93619_ - 14) / 2, 14, 14, BlueprintStyle.INK_FAINT);
            }
            // The name starts 20 px after the icon and gets the rest of the row minus 4 px; the
            // empty name is drawn dimmed.
            String name = stack.m_41619_() ? emptyName.getString() : stack.m_41786_().getString();
            BlueprintWidgets.fitLabel(g, font, name, iconX + 20, ty,
                    m_252754_() + f_93618_ - (iconX + 20) - 4,
                    stack.m_41619_() ? BlueprintStyle.INK_DIM : ink);
        }
    }

    /** A row of options drawn as one control: the selected one highlighted in amber. */
    static final class Segmented<T> extends Ink {
        /**
         * Equal-width segments in one control, with no label; a left click selects the segment
         * under the pointer.
         */
        private final List<T> values;
        private final Supplier<T> get;
        private final Consumer<T> set;
        private final Function<T, Component> name;

        Segmented(int x, int y, int w, int h, List<T> values, Supplier<T> get, Consumer<T> set,
                  Function<T, Component> name) {
            super(x, y, w, h, Component.m_237119_());
            this.values = values;
            this.get = get;
            this.set = set;
            this.name = name;
        }

        @Override
        public boolean m_6375_(double mx, double my, int button) {
            if (this.f_93623_ && this.f_93624_ && m_5953_(mx, my) && button == 0) {
                // The segment comes from x over the segment width: with w = 120 and 3 values each
                // segment is 40 px, so an offset of 85 gives 2. The clamp keeps edge positions
                // inside the list.
                int index = Mth.m_14045_((int) ((mx - m_252754_()) / ((double) f_93618_ / values.size())), 0, values.size() - 1);
                // Clicking the segment that is already selected changes nothing but still consumes
                // the click.
                if (!Objects.equals(values.get(index), get.get())) {
                    // The pitch rises with the segment index: 1.1, 1.2, 1.3 and so on.
                    click(1.1f + index * 0.1f);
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
            for (int i = 0; i < n; i++) {
                int x0 = m_252754_() + i * f_93618_ / n;
                // Integer division spreads the leftover pixels, and every segment but the last
                // keeps a 1 px gap; with w = 100 and n = 3 the segments are 0..32, 33..65 and
                // 66..100.
                int x1 = m_252754_() + (i + 1) * f_93618_ / n - (i < n - 1 ? 1 : 0);
                boolean on = Objects.equals(values.get(i), get.get());
                // Hover is tested per segment against its own bounds, so only the segment under
                // the pointer lights up.
                boolean hot = f_93623_ && mouseX >= x0 && mouseX < x1
                        && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
                BlueprintStyle.card(g, x0, m_252907_(), x1 - x0, f_93619_,
                        on ? 0xC0F2C14E : (hot ? 0x38FFFFFF : 0x18FFFFFF),
                        on ? BlueprintStyle.ACCENT : 0x70FFFFFF);
                BlueprintWidgets.fitCentered(g, font, name.apply(values.get(i)).getString(),
                        x0, x1, m_252907_() + (f_93619_ - 8) / 2,
                        on ? 0xFF10284A : (f_93623_ ? BlueprintStyle.INK : BlueprintStyle.INK_FAINT));
            }
        }

        @Override
        void drawContent(GuiGraphics g, Font font, int ink) {}
    }

    /** An uppercase heading with a faint rule to its right. */
    static final class Section extends AbstractWidget {
        /**
         * Fixed at 12 px tall and made inactive, since it is only a heading.
         */
        Section(int x, int y, int w, Component title) {
            super(x, y, w, 12, title);
            this.f_93623_ = false;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            // The title is upper-cased and cut to the width minus 8 with no ellipsis.
            String text = font.m_92834_(m_6035_().getString().toUpperCase(), f_93618_ - 8);
            g.m_280056_(font, text, m_252754_(), m_252907_() + 3, BlueprintStyle.ACCENT, false);
            int lx = m_252754_() + font.m_92895_(text) + 4;
            // The 1 px rule runs from 4 px after the text to the right edge and is skipped when
            // the text fills the row.
            if (lx < m_252754_() + f_93618_) {
                g.m_280509_(lx, m_252907_() + 7, m_252754_() + f_93618_, m_252907_() + 8, 0x50FFFFFF);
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

    /** Multi-line text: wraps to width, clips to height. */
    static final class Label extends AbstractWidget {
        private final Supplier<Component> text;
        private final int color;

        /**
         * Inactive and never hovered; the text supplier is re-read on every frame, so the label
         * follows changing content.
         */
        Label(int x, int y, int w, int h, Supplier<Component> text, int color) {
            super(x, y, w, h, Component.m_237119_());
            this.text = text;
            this.color = color;
            this.f_93623_ = false;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            Font font = Minecraft.m_91087_().f_91062_;
            List<FormattedCharSequence> lines = font.m_92923_(text.get(), f_93618_);
            // Lines are 9 px apart, and line i is drawn only while (i + 1) * 9 ≤ h + 1; with h =
            // 26 that allows three lines, since 27 ≤ 27.
            for (int i = 0; i < lines.size() && (i + 1) * 9 <= f_93619_ + 1; i++) {
                g.m_280649_(font, lines.get(i), m_252754_(), m_252907_() + 2 + i * 9, color, false);
            }
        }

        @Override
        public boolean m_5953_(double mx, double my) {
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {}
    }

    /**
     * A stock EditBox drawn inside its own bordered cell; the vanilla border is turned off and
     * the text area is inset into the cell.
     */
    static final class InkEditBox extends EditBox {
        /**
         * The widget's own bounds are the inner text area; these fields keep the outer cell for
         * drawing the background and border.
         */
        private final int boxX;
        private final int boxW;
        private final int boxH;

        InkEditBox(int x, int y, int width, int height, Component message) {
            // The text area is 8 px tall, inset 4 px on each side and centred vertically; x = 10,
            // y = 50, w = 100, h = 20 gives a 92 px wide area at (14, 56).
            super(Minecraft.m_91087_().f_91062_, x + 4, y + (height - 8) / 2, width - 8, 8, message);
            m_94182_(false); // the cell draws its own border, state and hint
            m_94202_(BlueprintStyle.INK);
            this.boxX = x;
            this.boxW = width;
            this.boxH = height;
        }

        /**
         * Takes the cell's top y and keeps the text area centred in it; x is not changed.
         */
        void moveTo(int y) {
            m_253211_(y + (boxH - 8) / 2);
        }

        /**
         * Undoes the centring offset from moveTo and the constructor: a text y of 56 with h = 20
         * gives the cell top 50.
         */
        int boxY() {
            return m_252907_() - (boxH - 8) / 2;
        }

        @Override
        public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int by = boxY();
            // The fill is brighter while focused, and the outline switches to the accent colour.
            g.m_280509_(boxX, by, boxX + boxW, by + boxH,
                    m_93696_() ? 0x50FFFFFF : 0x30FFFFFF);
            g.m_280637_(boxX, by, boxW, boxH, m_93696_() ? BlueprintStyle.ACCENT : BlueprintStyle.INK);
            // The message works as a placeholder, drawn at the text origin only while the box is
            // empty and unfocused.
            if (m_94155_().isEmpty() && !m_93696_()) {
                g.m_280614_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_(), m_252907_(),
                        BlueprintStyle.INK_FAINT, false);
            }
            super.m_87963_(g, mouseX, mouseY, partialTick); // text, caret, selection highlight
        }
    }
}
