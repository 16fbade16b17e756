// Stand-in for Minecraft 1.20.1: iron bars and glass panes: one connection flag per side, waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Extends Block directly, unlike Minecraft's bars, so the side flags are never updated from
 * neighbouring blocks.
 */
public class IronBarsBlock extends Block {
    /** NORTH */
    public static final BooleanProperty f_52309_ = BlockStateProperties.NORTH;
    /** EAST */
    public static final BooleanProperty f_52310_ = BlockStateProperties.EAST;
    /** SOUTH */
    public static final BooleanProperty f_52311_ = BlockStateProperties.SOUTH;
    /** WEST */
    public static final BooleanProperty f_52312_ = BlockStateProperties.WEST;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public IronBarsBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52309_, f_52310_, f_52311_, f_52312_, WATERLOGGED); }
}
