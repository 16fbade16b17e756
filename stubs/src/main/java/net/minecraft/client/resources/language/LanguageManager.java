// Stand-in for Minecraft 1.20.1: the client's language choice. Here always English (en_us), the language the Language reads.
package net.minecraft.client.resources.language;

public class LanguageManager {
    public LanguageManager() {
    }

    /** getSelected: the selected language code. */
    public String m_264236_() { return "en_us"; }
}
