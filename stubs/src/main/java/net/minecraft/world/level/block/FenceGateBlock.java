// Stand-in for Minecraft 1.20.1: a fence gate: facing, open, powered, in_wall (lowered to sit in a wall).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Unlike Minecraft, using or powering it opens nothing, and in_wall is never set beside walls.
 */
public class FenceGateBlock extends HorizontalDirectionalBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** IN_WALL */
    public static final BooleanProperty f_53343_ = BlockStateProperties.IN_WALL;

    public FenceGateBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_54117_, OPEN, POWERED, f_53343_); }
}
