// Stand-in for Minecraft 1.20.1: a container block entity (chest, barrel...) that may be filled from a loot table when first opened.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.state.BlockState;

public class RandomizableContainerBlockEntity extends BlockEntity implements Clearable {
    public RandomizableContainerBlockEntity(ResourceLocation typeId, BlockPos pos, BlockState state) {
        super(typeId, pos, state);
    }

    /** setLootTable: the table and seed its contents will be rolled from. */
    public void m_59626_(ResourceLocation lootTable, long seed) {
        data.m_128359_("LootTable", lootTable.toString());
        data.m_128356_("LootTableSeed", seed);
    }

    @Override
    public void clearContent() {
        // Minecraft rolls pending loot first; here the table stays.
        data.m_128473_("Items");
        m_6596_();
    }
}
