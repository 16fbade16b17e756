// Stand-in for Minecraft 1.20.1: a block that faces one of the four horizontal directions. Subclasses add the facing property themselves.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalDirectionalBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54117_ = BlockStateProperties.HORIZONTAL_FACING;

    protected HorizontalDirectionalBlock(BlockBehaviour.Properties properties) { super(properties); }
}
