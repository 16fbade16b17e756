// Stand-in for Minecraft 1.20.1: a bamboo stalk: age, leaves, growth stage.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BambooLeaves;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Declares only the three state properties; the game's bamboo also has shapes, growth and
 * placement rules.
 */
public class BambooStalkBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_1;
    public static final EnumProperty<BambooLeaves> LEAVES = EnumProperty.create("leaves", BambooLeaves.class);
    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;

    public BambooStalkBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(AGE, LEAVES, STAGE); }
}
