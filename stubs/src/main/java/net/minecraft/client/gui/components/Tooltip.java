// Stand-in for Minecraft 1.20.1: Tooltip, the hover text of a widget. Here it keeps the text; drawing is plain.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create. */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    /** Internal: the text shown. */
    public Component message() {
        return message;
    }
}
