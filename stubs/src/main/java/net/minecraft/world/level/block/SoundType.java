// Stand-in for Minecraft 1.20.1: the sounds of a block. Plain: only volume and pitch are kept, nothing plays.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType(1.0F, 1.0F);
    /** METAL */
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.5F);

    private final float volume, pitch;

    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }
}
