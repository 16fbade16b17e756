// Stand-in for Minecraft 1.20.1: how a wall connects toward one side. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum WallSide {
    NONE, LOW, TALL
}
