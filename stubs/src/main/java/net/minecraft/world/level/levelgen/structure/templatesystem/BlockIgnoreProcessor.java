// Stand-in for Minecraft 1.20.1: BlockIgnoreProcessor, drops the template blocks of the listed kinds.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockIgnoreProcessor extends StructureProcessor {
    /** STRUCTURE_BLOCK: structure blocks are left out. */
    public static final BlockIgnoreProcessor f_74046_ = new BlockIgnoreProcessor(List.of(Blocks.f_50677_));
    /** STRUCTURE_AND_AIR: structure blocks and air are left out. */
    public static final BlockIgnoreProcessor f_74048_ = new BlockIgnoreProcessor(List.of(Blocks.f_50677_, Blocks.f_50016_));

    private final List<Block> toIgnore;

    public BlockIgnoreProcessor(List<Block> toIgnore) { this.toIgnore = List.copyOf(toIgnore); }

    public List<Block> blocks() { return toIgnore; }

    @Nullable
    @Override
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos pos, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        return toIgnore.contains(current.f_74676_().m_60734_()) ? null : current;
    }

    @Override
    public StructureProcessorType<?> type() { return StructureProcessorType.BLOCK_IGNORE; }

    @Override
    public String toString() { return "BlockIgnoreProcessor" + toIgnore; }
}
