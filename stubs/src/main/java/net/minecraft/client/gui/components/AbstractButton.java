// Stand-in for Minecraft 1.20.1: AbstractButton, a widget pressed by a left click or by Enter/Space while focused. Runs onPress.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void onClick(double mouseX, double mouseY) {
        m_5691_();
    }

    /** keyPressed: Enter, keypad Enter or Space press the active, visible, focused button. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Unlike Minecraft, no click sound plays before the press.
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER || keyCode == GLFW.GLFW_KEY_SPACE) {
            m_5691_();
            return true;
        }
        return false;
    }
}
