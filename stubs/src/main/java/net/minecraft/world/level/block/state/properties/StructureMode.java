// Stand-in for Minecraft 1.20.1: the mode of a structure block (data mode marks spots in structure templates). Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum StructureMode {
    SAVE, LOAD, CORNER, DATA
}
