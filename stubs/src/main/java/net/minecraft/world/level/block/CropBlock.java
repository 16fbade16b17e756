// Stand-in for Minecraft 1.20.1: a crop growing through its ages (0 to 7).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CropBlock extends BushBlock {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }

    /** The age of a fully grown crop. */
    public int m_7419_() { return 7; }

    /** The default state at this age. */
    public BlockState m_52289_(int age) { return m_49966_().m_61124_(AGE, age); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(AGE); }
}
