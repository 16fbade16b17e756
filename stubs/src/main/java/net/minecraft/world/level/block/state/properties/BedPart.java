// Stand-in for Minecraft 1.20.1: the head or foot block of a bed. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT
}
