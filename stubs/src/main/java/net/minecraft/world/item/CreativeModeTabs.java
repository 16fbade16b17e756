// Stand-in for Minecraft 1.20.1: CreativeModeTabs, the keys of the vanilla creative tabs. Here the two tabs the mod fills.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.createRegistryKey(new ResourceLocation("creative_mode_tab"));

    /** TOOLS_AND_UTILITIES: the mod puts its hand-held items (blueprint, lock remote) here. */
    public static final ResourceKey<CreativeModeTab> f_256869_ = key("tools_and_utilities");
    /** FUNCTIONAL_BLOCKS: the mod puts its block items (lock controller, canal terminal) here. */
    public static final ResourceKey<CreativeModeTab> f_257028_ = key("functional_blocks");

    private CreativeModeTabs() {}

    /** Internal: every tab key here, for building the tabs' contents. */
    public static List<ResourceKey<CreativeModeTab>> keys() { return List.of(f_256869_, f_257028_); }

    private static ResourceKey<CreativeModeTab> key(String id) {
        return ResourceKey.m_135785_(REGISTRY, new ResourceLocation(id));
    }
}
