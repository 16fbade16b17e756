// Stand-in for Minecraft 1.20.1: a small plant that stands on soil (flowers, grass, ferns, saplings, crops...).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BushBlock extends Block {
    public BushBlock(BlockBehaviour.Properties properties) { super(properties); }
}
