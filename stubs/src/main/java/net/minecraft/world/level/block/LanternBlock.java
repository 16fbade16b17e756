// Stand-in for Minecraft 1.20.1: a lantern: standing or hanging, waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Unlike Minecraft, hanging isn't set when it is placed, and it needs no support.
 */
public class LanternBlock extends Block {
    /** HANGING */
    public static final BooleanProperty f_153459_ = BlockStateProperties.HANGING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public LanternBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_153459_, WATERLOGGED); }
}
