// Stand-in for Minecraft 1.20.1: a trapdoor: facing, open, top or bottom half, powered, waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Only HALF gets a default here, while vanilla also defaults OPEN, POWERED and WATERLOGGED to
 * false.
 */
public class TrapDoorBlock extends HorizontalDirectionalBlock {
    /** OPEN */
    public static final BooleanProperty f_57514_ = BlockStateProperties.OPEN;
    /** HALF */
    public static final EnumProperty<Half> f_57515_ = BlockStateProperties.HALF;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public TrapDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_57515_, Half.BOTTOM));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54117_, f_57514_, f_57515_, POWERED, WATERLOGGED); }
}
