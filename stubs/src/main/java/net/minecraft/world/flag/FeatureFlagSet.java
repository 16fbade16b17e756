// Stand-in for Minecraft 1.20.1: the set of enabled experimental features. Always the vanilla set here.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet();

    private FeatureFlagSet() {}
}
