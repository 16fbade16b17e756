// Stand-in for Minecraft 1.20.1: CreativeModeTab, a tab of the creative inventory. Here only the type its keys name; a tab's contents come from BuildCreativeModeTabContentsEvent.
package net.minecraft.world.item;

public class CreativeModeTab {
    private CreativeModeTab() {}
}
