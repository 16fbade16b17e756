// Stand-in for Minecraft 1.20.1: the corner shape of a stair block. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum StairsShape {
    STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT
}
