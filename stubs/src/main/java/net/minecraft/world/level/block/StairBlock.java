// Stand-in for Minecraft 1.20.1: a stair block: facing, half, corner shape, waterlogged.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;

/**
 * Default states match vanilla, but unlike vanilla nothing here recomputes SHAPE from neighbouring
 * stairs, and baseState() exposes the base state, which vanilla keeps private.
 */
public class StairBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_56841_ = BlockStateProperties.HORIZONTAL_FACING;
    /** HALF */
    public static final EnumProperty<Half> f_56842_ = BlockStateProperties.HALF;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    private final BlockState base;

    /** A stair made of {@code base}'s material (internal constructor). */
    public StairBlock(BlockState base, BlockBehaviour.Properties properties) {
        super(properties);
        this.base = base;
        m_49959_(f_49792_.m_61090_().m_61124_(f_56841_, net.minecraft.core.Direction.NORTH).m_61124_(f_56842_, Half.BOTTOM)
                .m_61124_(SHAPE, StairsShape.STRAIGHT).m_61124_(WATERLOGGED, false));
    }

    /** The full block this stair is made of. */
    public BlockState baseState() { return base; }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_56841_, f_56842_, SHAPE, WATERLOGGED); }
}
