// Stand-in for Minecraft 1.20.1: a block that owns a block entity. Marker here; the block-entity part adds the factory member.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
