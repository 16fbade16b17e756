// Stand-in for Minecraft 1.20.1: AbstractWidget, a rectangle on a screen with a message, active/visible/focused state and mouse input. Real state and input; drawing goes to renderWidget.
package net.minecraft.client.gui.components;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    private int x;
    private int y;
    /** width */
    protected int f_93618_;
    /** height */
    protected int f_93619_;
    /** active: takes clicks and keys. */
    public boolean f_93623_ = true;
    /** visible: drawn and takes input. */
    public boolean f_93624_ = true;
    private Component message;
    private boolean focused;
    /** Whether the mouse was over the widget at the last render. */
    protected boolean isHovered;
    @Nullable
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.message = message;
    }

    /** getX */
    public int m_252754_() {
        return x;
    }

    /** getY */
    public int m_252907_() {
        return y;
    }

    /** setY */
    public void m_253211_(int y) {
        this.y = y;
    }

    /** getWidth */
    public int m_5711_() {
        return f_93618_;
    }

    /** setWidth */
    public void m_93674_(int width) {
        this.f_93618_ = width;
    }

    /** getHeight */
    public int m_93694_() {
        return f_93619_;
    }

    /** getMessage */
    public Component m_6035_() {
        return message;
    }

    /** setMessage */
    public void m_93666_(Component message) {
        this.message = message;
    }

    /** isFocused */
    public boolean m_93696_() {
        return focused;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** isHovered: the mouse was over the widget when it was last rendered. */
    public boolean m_198029_() {
        return isHovered;
    }

    /** setTooltip */
    public void m_257544_(@Nullable Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    /** Internal: the tooltip, or null. */
    @Nullable
    public Tooltip getTooltip() {
        return tooltip;
    }

    /** render: updates the hover state and draws the widget through renderWidget while visible. */
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (!f_93624_) return;
        isHovered = inside(mouseX, mouseY);
        // The tooltip is never shown here, unlike Minecraft, which updates it after drawing the
        // widget.
        m_87963_(g, mouseX, mouseY, partialTick);
    }

    /** renderWidget: the widget's own drawing. */
    protected abstract void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick);

    /** Internal: the point lies in the widget's rectangle. */
    protected boolean inside(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + f_93618_ && mouseY < y + f_93619_;
    }

    /** isMouseOver: active, visible and the point inside. */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && inside(mouseX, mouseY);
    }

    /** Internal: the buttons a widget reacts to (the left one). */
    protected boolean isValidClickButton(int button) {
        return button == 0;
    }

    /** mouseClicked: a left click on the active, visible widget runs onClick and is taken. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (f_93623_ && f_93624_ && isValidClickButton(button) && m_5953_(mouseX, mouseY)) {
            // No click sound plays here, unlike Minecraft, which plays one before onClick.
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseReleased: a release of the left button runs onRelease. */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (isValidClickButton(button)) {
            onRelease(mouseX, mouseY);
            return true;
        }
        return false;
    }

    /** mouseDragged: a drag with the left button runs onDrag. */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isValidClickButton(button)) {
            m_7212_(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    /** Internal: a click was taken. */
    public void onClick(double mouseX, double mouseY) {
    }

    /** Internal: the left button was released after a click on this widget. */
    public void onRelease(double mouseX, double mouseY) {
    }

    /** onDrag */
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
    }

    /** Internal: narrates this widget into {@code output}. */
    public void updateNarration(NarrationElementOutput output) {
        m_168797_(output);
    }

    /** updateWidgetNarration */
    protected abstract void m_168797_(NarrationElementOutput output);

    /** defaultButtonNarrationText: the message as the title. */
    protected void m_168802_(NarrationElementOutput output) {
        // Adds the bare message here; Minecraft wraps it in a button narration text and adds a
        // usage hint.
        output.add(NarratedElementType.TITLE, message);
    }
}
