// Stand-in for Minecraft 1.20.1: SoundSource, the volume category of a sound. Plain enum.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Only BLOCKS here; Minecraft has other categories too.
     */
    BLOCKS
}
