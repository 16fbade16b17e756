// Stand-in for Minecraft 1.20.1: client-side translation helper. Here it reads the Language.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public class I18n {
    private I18n() {
    }

    /** exists: whether the language has the key. */
    public static boolean m_118936_(String key) {
        return net.minecraft.locale.Language.getInstance().has(key);
    }

    /** get: the translated text with {@code %s}/{@code %1$s} arguments filled in (the key when missing). */
    public static String m_118938_(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }
}
