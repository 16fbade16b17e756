// Stand-in for Minecraft 1.20.1: a world of nothing but air, for state questions that need some getter.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public enum EmptyBlockGetter implements BlockGetter {
    INSTANCE;

    @Nullable @Override public BlockEntity m_7702_(BlockPos pos) { return null; }

    @Override public BlockState m_8055_(BlockPos pos) { return Blocks.f_50016_.m_49966_(); }

    @Override public FluidState m_6425_(BlockPos pos) { return Fluids.EMPTY.source(); }

    @Override public int m_141928_() { return 0; }

    @Override public int m_141937_() { return 0; }
}
