// Stand-in for Minecraft 1.20.1: SimpleSoundInstance, one sound to play. Plain: it carries the sound, pitch and volume; nothing is heard.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    private final SoundEvent sound;
    private final float pitch;
    private final float volume;

    private SimpleSoundInstance(SoundEvent sound, float pitch, float volume) {
        this.sound = sound;
        this.pitch = pitch;
        this.volume = volume;
    }

    /** forUI: a non-positional interface sound. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }

    /** Internal. */
    public SoundEvent sound() {
        return sound;
    }

    /** Internal. */
    public float pitch() {
        return pitch;
    }

    /** Internal. */
    public float volume() {
        return volume;
    }
}
