// Stand-in for Minecraft 1.20.1: a bubble column in water: drag pulls down (over magma) or pushes up (over soul sand).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class BubbleColumnBlock extends Block {
    /** DRAG_DOWN */
    public static final BooleanProperty f_50956_ = BlockStateProperties.DRAG;

    public BubbleColumnBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(f_50956_, true));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_50956_); }
}
