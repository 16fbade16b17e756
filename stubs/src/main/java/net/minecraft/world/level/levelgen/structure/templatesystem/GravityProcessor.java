// Stand-in for Minecraft 1.20.1: GravityProcessor, sets each template block onto the terrain: its height becomes the
// heightmap's height at its column plus the offset plus its height inside the template (terrain-matching pools use it).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;

public class GravityProcessor extends StructureProcessor {
    private final Heightmap.Types heightmap;
    private final int offset;

    public GravityProcessor(Heightmap.Types heightmap, int offset) {
        this.heightmap = heightmap;
        this.offset = offset;
    }

    public Heightmap.Types heightmap() { return heightmap; }

    public int offset() { return offset; }

    @Nullable
    @Override
    public StructureTemplate.StructureBlockInfo process(LevelReader level, BlockPos pos, BlockPos pivot,
            StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
            StructurePlaceSettings settings) {
        BlockPos p = current.f_74675_();
        // Vanilla reads the final WORLD_SURFACE and OCEAN_FLOOR heightmaps in place of their _WG
        // kinds on a ServerLevel; this stub never swaps them.
        int y = level.m_6924_(heightmap, p.m_123341_(), p.m_123343_()) + offset + original.f_74675_().m_123342_();
        return new StructureTemplate.StructureBlockInfo(new BlockPos(p.m_123341_(), y, p.m_123343_()),
                current.f_74676_(), current.f_74677_());
    }

    @Override
    public StructureProcessorType<?> type() { return StructureProcessorType.GRAVITY; }

    @Override
    public String toString() { return "GravityProcessor[" + heightmap + ", " + offset + "]"; }
}
