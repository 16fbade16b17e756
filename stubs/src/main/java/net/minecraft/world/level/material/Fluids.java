// Stand-in for Minecraft 1.20.1: the vanilla fluids, registered under their ids in the fluid registry.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new Fluid("empty", false));
    public static final Fluid FLOWING_WATER = Registry.register(BuiltInRegistries.FLUID, "flowing_water", new Fluid("water", false));
    public static final Fluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new Fluid("water", true));
    public static final Fluid FLOWING_LAVA = Registry.register(BuiltInRegistries.FLUID, "flowing_lava", new Fluid("lava", false));
    public static final Fluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", new Fluid("lava", true));

    private Fluids() {}

    /** The source or flowing type of a fluid kind. */
    public static Fluid of(String kind, boolean source) {
        return switch (kind) {
            case "water" -> source ? WATER : FLOWING_WATER;
            case "lava" -> source ? LAVA : FLOWING_LAVA;
            default -> EMPTY;
        };
    }

    /** Makes sure the fluids are registered. */
    public static void bootstrap() {}
}
