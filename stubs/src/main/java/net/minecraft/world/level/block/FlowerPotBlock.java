// Stand-in for Minecraft 1.20.1: a flower pot, empty or holding a plant. Potted plants have no item of their own.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerPotBlock extends Block {
    private final Block content;

    /** A pot holding {@code content} (air for the empty pot; internal constructor). */
    public FlowerPotBlock(Block content, BlockBehaviour.Properties properties) {
        super(properties);
        this.content = content;
    }

    public Block getContent() { return content; }
}
