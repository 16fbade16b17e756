// Stand-in for Minecraft 1.20.1: the block of a fluid (water, lava): level 0 is a source, 1-7 flowing, 8 and up falling.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL;

    private final String fluidKind;

    /** The block of a fluid kind, "water" or "lava" (internal constructor). */
    public LiquidBlock(String fluidKind, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluidKind = fluidKind;
    }

    public Fluid getFluid() { return Fluids.of(fluidKind, true); }

    @Override
    public FluidState fluidState(BlockState state) {
        int level = state.m_61143_(LEVEL);
        if (level == 0) return Fluids.of(fluidKind, true).source();
        return Fluids.of(fluidKind, false).state(level >= 8 ? 8 : 8 - level, level >= 8);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(LEVEL); }
}
