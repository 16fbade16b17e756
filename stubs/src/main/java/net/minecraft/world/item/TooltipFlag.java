// Stand-in for Minecraft 1.20.1: TooltipFlag, how detailed a tooltip is.
package net.minecraft.world.item;

/**
 * Empty here; Minecraft's declares isAdvanced and isCreative.
 */
public interface TooltipFlag {
}
