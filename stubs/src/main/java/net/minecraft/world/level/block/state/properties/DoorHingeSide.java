// Stand-in for Minecraft 1.20.1: the side of a door its hinge is on. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
    LEFT, RIGHT
}
