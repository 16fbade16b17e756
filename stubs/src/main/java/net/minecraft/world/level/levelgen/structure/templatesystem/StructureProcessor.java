// Stand-in for Minecraft 1.20.1: StructureProcessor, a step each template block passes on its way into the world: it may
// change the block or drop it (null).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public abstract class StructureProcessor {
    /**
     * The block as placed, given the template's own block ({@code original}, template-relative) and the block so far
     * ({@code current}, at its world position); null drops it.
     */
    @Nullable
    public abstract StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos pos, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings);

    /** The processor's type (its codec and id). */
    public abstract StructureProcessorType<?> type();
}
