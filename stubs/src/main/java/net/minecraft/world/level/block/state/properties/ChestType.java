// Stand-in for Minecraft 1.20.1: a single chest or one half of a double chest. Values of a block-state property.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
