// Stand-in for Minecraft 1.20.1: the top or bottom half of a stair or trapdoor. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP, BOTTOM
}
