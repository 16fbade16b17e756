// Stand-in for Minecraft 1.20.1: LegacySinglePoolElement, a single-template jigsaw element whose air blocks are left out
// (the world's blocks stay where the template holds air).
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;

public class LegacySinglePoolElement extends SinglePoolElement {
    static final String TYPE = "minecraft:legacy_single_pool_element";

    protected LegacySinglePoolElement(ResourceLocation location, Holder<StructureProcessorList> processors,
                                      StructureTemplatePool.Projection projection) {
        super(location, processors, projection);
    }

    @Override
    protected BlockIgnoreProcessor ignore() { return BlockIgnoreProcessor.f_74048_; }

    @Override
    public String typeId() { return TYPE; }

    @Override
    public String toString() { return "LegacySingle[" + location() + "]"; }
}
