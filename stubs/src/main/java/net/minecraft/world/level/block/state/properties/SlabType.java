// Stand-in for Minecraft 1.20.1: which part of a block space a slab fills. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
