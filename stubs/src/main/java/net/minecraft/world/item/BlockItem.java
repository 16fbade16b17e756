// Stand-in for Minecraft 1.20.1: BlockItem, the item form of a block. Registers itself as the block's item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;
    private String descriptionId;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    /** getBlock. */
    public Block m_40614_() { return block; }

    /** The block's description key: {@code block.<namespace>.<path>}. */
    @Override
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
            if (id == null) return super.m_5524_();
            descriptionId = "block." + id.m_135827_() + "." + id.m_135815_();
        }
        return descriptionId;
    }
}
