// Stand-in for Minecraft 1.20.1: SoundEvents, the vanilla sounds the mod plays. Plain: named sounds only.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    /** The click the mod's own widgets play. */
    public static final SoundEvent f_12493_ = new SoundEvent(new ResourceLocation("ui.button.click"));
    /** The sound at a placed blueprint. */
    public static final SoundEvent f_12635_ = new SoundEvent(new ResourceLocation("block.wood.place"));
}
