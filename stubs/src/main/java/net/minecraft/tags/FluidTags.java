// Stand-in for Minecraft 1.20.1: FluidTags, the fluid tag the mod tests (water), matching fluids registered as water or flowing water.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    /** WATER */
    public static final TagKey<Fluid> f_13131_ = TagKey.create(Registries.FLUID, new ResourceLocation("water"))
            .addIds("water", "flowing_water");

    private FluidTags() {}
}
