// Stand-in for Minecraft 1.20.1: TooltipFlag, how detailed a tooltip is. Only the normal flag exists here.
package net.minecraft.world.item;

public interface TooltipFlag {
    /** The plain tooltip, for callers that ask an item for its hover text. */
    TooltipFlag NORMAL = new TooltipFlag() {};
}
