// Stand-in for Minecraft 1.20.1: SoundEvent, a named sound. Plain: it only carries its id, nothing is played.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation id;

    public SoundEvent(ResourceLocation id) { this.id = id; }

    public ResourceLocation id() { return id; }

    @Override
    public String toString() { return "SoundEvent[" + id + "]"; }
}
