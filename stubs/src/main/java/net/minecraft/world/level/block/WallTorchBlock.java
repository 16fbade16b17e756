// Stand-in for Minecraft 1.20.1: a torch on a wall: facing away from the wall.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * Sets no default facing, unlike vanilla, which defaults to north.
 */
public class WallTorchBlock extends TorchBlock {
    /** FACING */
    public static final DirectionProperty f_58119_ = BlockStateProperties.HORIZONTAL_FACING;

    public WallTorchBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_58119_); }
}
