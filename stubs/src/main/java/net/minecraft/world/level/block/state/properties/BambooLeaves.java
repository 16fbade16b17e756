// Stand-in for Minecraft 1.20.1: the leaves on a bamboo stalk. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum BambooLeaves {
    NONE, SMALL, LARGE
}
