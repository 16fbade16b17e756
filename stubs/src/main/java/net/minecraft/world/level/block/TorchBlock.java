// Stand-in for Minecraft 1.20.1: a torch standing on the floor (wall torches and redstone torches are kinds of it).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TorchBlock extends Block {
    public TorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
