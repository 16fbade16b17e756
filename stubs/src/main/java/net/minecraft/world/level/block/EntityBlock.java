// Stand-in for Minecraft 1.20.1: a block that owns a block entity; makes the block entity for a state placed in a world.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Minecraft has no default newBlockEntity.
 */
public interface EntityBlock {
    /** newBlockEntity. */
    @Nullable
    default BlockEntity m_142194_(BlockPos pos, BlockState state) { return BlockEntity.create(pos, state); }
}
