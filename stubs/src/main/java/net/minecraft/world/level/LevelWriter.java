// Stand-in for Minecraft 1.20.1: write access to a world: set, remove and destroy blocks, add entities.
// Flags as the game's block-update flags: 1 neighbours, 2 clients, 16 no shape updates, 32 no drops, 64 moved.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelWriter {
    /** setBlock with the depth of neighbour shape updates still allowed; false when nothing was set. */
    boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft);

    /** removeBlock: the block becomes its fluid (or air). */
    boolean m_7471_(BlockPos pos, boolean isMoving);

    /** destroyBlock: the block becomes its fluid (or air), dropping its items when asked. */
    boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft);

    /** addFreshEntity. */
    boolean m_7967_(Entity entity);

    /** setBlock with the full update depth (512). */
    default boolean m_7731_(BlockPos pos, BlockState state, int flags) { return m_6933_(pos, state, flags, 512); }
}
