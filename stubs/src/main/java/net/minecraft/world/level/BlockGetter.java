// Stand-in for Minecraft 1.20.1: read access to blocks, fluids and block entities by position.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter extends LevelHeightAccessor {
    /** getBlockEntity. */
    @Nullable
    BlockEntity m_7702_(BlockPos pos);

    /** getBlockState. */
    BlockState m_8055_(BlockPos pos);

    /** getFluidState. */
    FluidState m_6425_(BlockPos pos);
}
