// Stand-in for Minecraft 1.20.1: the face a lever or button is mounted on. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    FLOOR, WALL, CEILING
}
