// Stand-in for Minecraft 1.20.1: EmptyPoolElement, the pool entry that places nothing (its weight is the chance of no piece).
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class EmptyPoolElement extends StructurePoolElement {
    static final String TYPE = "minecraft:empty_pool_element";
    public static final EmptyPoolElement INSTANCE = new EmptyPoolElement();

    private EmptyPoolElement() { super(StructureTemplatePool.Projection.RIGID); }

    @Override
    public List<StructureTemplate.StructureBlockInfo> m_213638_(StructureTemplateManager manager, BlockPos pos,
                                                                Rotation rotation, RandomSource random) {
        return List.of();
    }

    @Override
    public Vec3i m_213577_(StructureTemplateManager manager, Rotation rotation) { return Vec3i.f_123288_; }

    /**
     * Here the box is the one block at pos, unlike Minecraft, whose EmptyPoolElement throws
     * IllegalStateException when asked for its bounding box.
     */
    @Override
    public BoundingBox boundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        return BoundingBox.m_162375_(pos, pos);
    }

    @Override
    public boolean m_213695_(StructureTemplateManager manager, WorldGenLevel level, StructureManager structures,
                             ChunkGenerator generator, BlockPos pos, BlockPos pivot, Rotation rotation,
                             BoundingBox box, RandomSource random, boolean keepJigsaws) {
        return true;
    }

    @Override
    public String typeId() { return TYPE; }

    @Override
    public String toString() { return "Empty"; }
}
