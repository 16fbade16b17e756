// Stand-in for Minecraft 1.20.1: internal, not a vanilla class: a plain block that owns a block entity (chests, barrels, signs,
// beds, structure blocks); {@code kind} tells the block-entity part which entity it gets.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SimpleEntityBlock extends Block implements EntityBlock {
    private final String kind;

    public SimpleEntityBlock(String kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    /** The kind of block entity: "chest", "barrel", "sign", "bed", "structure_block"... */
    public String kind() { return kind; }
}
