// Stand-in for Minecraft 1.20.1: the client. Placeholder until the part that uses it fills it in: the instance, its font, the open screen and setScreen.
package net.minecraft.client;

import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** font */
    public final Font f_91062_ = new Font();
    /** screen: the open screen, or null in game. */
    @Nullable
    public Screen f_91080_;

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** setScreen: the old screen is removed, the new one initialised at the GUI size (854x480 here). */
    public void m_91152_(@Nullable Screen screen) {
        Screen old = f_91080_;
        if (old != null) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.init(this, 854, 480);
    }
}
