// Stand-in for Minecraft 1.20.1: GuiEventListener, something on a screen that takes mouse and key input. Every handler declines by default.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** mouseClicked; true when the click was taken. */
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseReleased. */
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseDragged, with the movement since the last call. */
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** mouseScrolled; positive delta is wheel up. */
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** keyPressed (GLFW key code, scan code, GLFW modifier bits). */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    /** A typed character (after the key press), routed to the focused listener. */
    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    /** isMouseOver. */
    default boolean m_5953_(double mouseX, double mouseY) {
        return false;
    }

    /** Internal: told by the screen when it gains or loses the focus. */
    default void setFocused(boolean focused) {
    }
}
