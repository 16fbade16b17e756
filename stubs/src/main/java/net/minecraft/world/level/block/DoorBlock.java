// Stand-in for Minecraft 1.20.1: a two-block-high door: facing, open, hinge side, powered, upper or lower half.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Only holds the door's state; unlike Minecraft, using or powering it opens nothing, and the two
 * halves are never kept in step.
 */
public class DoorBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_52726_ = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /** HINGE */
    public static final EnumProperty<DoorHingeSide> f_52728_ = BlockStateProperties.DOOR_HINGE;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** HALF */
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public DoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_52728_, DoorHingeSide.LEFT).m_61124_(f_52730_, DoubleBlockHalf.LOWER));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52730_, f_52726_, OPEN, f_52728_, POWERED); }
}
