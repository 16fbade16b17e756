// Stand-in for Minecraft 1.20.1: how a block is drawn (not at all, by a block-entity renderer, or from its model).
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL
}
