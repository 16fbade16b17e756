// Stand-in for Minecraft 1.20.1: Screen, a GUI screen holding widgets. Real widget lists, focus, dragging and input routing to the children; drawing plain.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    /** title */
    protected final Component f_96539_;
    /** minecraft, set by init */
    protected Minecraft f_96541_;
    /** font, set by init */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    /** Internal: what render draws, in order. */
    protected final List<AbstractWidget> renderables = new ArrayList<>();
    /** Internal: what takes input, in order (the first child under the mouse gets a click first). */
    protected final List<GuiEventListener> children = new ArrayList<>();
    @Nullable
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle */
    public Component m_96636_() {
        return f_96539_;
    }

    /** Internal: (re)opens the screen at the given GUI size: drops the widgets and the focus, then runs init. */
    public void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_232761_();
    }

    /** init: the subclass builds its widgets. */
    protected void m_7856_() {
    }

    /** rebuildWidgets: drops every widget and the focus, then runs init again. */
    protected void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
    }

    /** addRenderableWidget: drawn and taking input; returns the widget. */
    protected <T extends AbstractWidget> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** clearWidgets: drops every widget; a focused one loses the focus. */
    protected void m_169413_() {
        renderables.clear();
        children.clear();
        // Dropping the focus here goes beyond Minecraft, whose clearWidgets leaves it alone.
        m_7522_(null);
    }

    /** children: the listeners taking input, in order. */
    public List<? extends GuiEventListener> m_6702_() {
        return Collections.unmodifiableList(children);
    }

    /** Internal: the drawn widgets, in order. */
    public List<AbstractWidget> renderables() {
        return Collections.unmodifiableList(renderables);
    }

    /** getFocused */
    @Nullable
    public GuiEventListener m_7222_() {
        return focused;
    }

    /** setFocused: the old focus is told it lost it, the new one that it has it. */
    public void m_7522_(@Nullable GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    /** setInitialFocus */
    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    /** Internal: a left-button drag started on the focused child. */
    public boolean isDragging() {
        return dragging;
    }

    /** Internal. */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** tick */
    public void m_86600_() {
    }

    /** render: the background is the subclass's choice; draws the widgets in order. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget w : List.copyOf(renderables)) w.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /** renderBackground: a dark wash over the screen (plain drawing). */
    public void m_280273_(GuiGraphics g) {
        // One flat fill here; Minecraft draws a gradient over a world and a dirt texture without
        // one.
        g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** onClose: back to the game (no screen). */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** removed: the screen was replaced or closed. */
    public void m_7861_() {
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** Internal: Escape closes the screen. */
    public boolean shouldCloseOnEsc() {
        return true;
    }

    /** mouseClicked: the first child taking the click gets the focus (and a left click starts a drag). */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: ends a drag (the dragged child gets the release), else the child under the mouse. */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        boolean wasDragging = dragging;
        setDragging(false);
        if (wasDragging && button == 0 && focused != null) return focused.m_6348_(mouseX, mouseY, button);
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_5953_(mouseX, mouseY) && child.m_6348_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /** mouseDragged: goes to the focused child while a left-button drag is on. */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** mouseScrolled: the children under the mouse, in order, until one takes it. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(children)) {
            // Tries every child under the mouse in turn, unlike Minecraft, which offers the scroll
            // only to the first.
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    /** keyPressed: Escape closes (if allowed), Tab moves the focus, anything else goes to the focused child. */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        if (focused != null && focused.m_7933_(keyCode, scanCode, modifiers)) return true;
        // Only Tab moves the focus here; Minecraft also moves it with the arrow keys.
        if (keyCode == GLFW.GLFW_KEY_TAB) {
            boolean back = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0 || m_96638_();
            return moveFocus(back);
        }
        return false;
    }

    /** Internal: a typed character goes to the focused child. */
    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    /** Focuses the next (or previous) active, visible widget after the focused one, wrapping. */
    private boolean moveFocus(boolean back) {
        List<GuiEventListener> order = new ArrayList<>();
        for (GuiEventListener c : children) if (c instanceof AbstractWidget w && w.f_93623_ && w.f_93624_) order.add(c);
        if (order.isEmpty()) return false;
        int i = focused == null ? -1 : order.indexOf(focused);
        int next = i < 0 ? (back ? order.size() - 1 : 0) : Math.floorMod(i + (back ? -1 : 1), order.size());
        m_7522_(order.get(next));
        return true;
    }

    /** hasControlDown */
    public static boolean m_96637_() {
        // Checks Ctrl on every platform, unlike Minecraft, which checks the Command key on macOS.
        return InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /** hasAltDown */
    public static boolean m_96639_() {
        return InputConstants.isKeyDown(GLFW.GLFW_KEY_LEFT_ALT) || InputConstants.isKeyDown(GLFW.GLFW_KEY_RIGHT_ALT);
    }
}
