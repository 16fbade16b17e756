// Stand-in for Minecraft 1.20.1: a carpet of dyed wool.
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class WoolCarpetBlock extends Block {
    private final DyeColor color;

    public WoolCarpetBlock(DyeColor color, BlockBehaviour.Properties properties) {
        super(properties);
        this.color = color;
    }

    /** The carpet's dye colour. */
    public DyeColor m_58309_() { return color; }
}
