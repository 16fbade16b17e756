// Stand-in for Minecraft 1.20.1: a sign hung on a wall: facing, waterlogged; owns a sign block entity.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Sets no default state, unlike vanilla, which defaults to facing north and not waterlogged.
 */
public class WallSignBlock extends Block implements EntityBlock {
    /** FACING */
    public static final DirectionProperty f_58064_ = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public WallSignBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_58064_, WATERLOGGED); }
}
