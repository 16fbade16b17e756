// Stand-in for Minecraft 1.20.1: plays sounds. Plain here: accepts the sound and plays nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public SoundManager() {
    }

    /** play */
    public void m_120367_(SimpleSoundInstance sound) {
    }
}
