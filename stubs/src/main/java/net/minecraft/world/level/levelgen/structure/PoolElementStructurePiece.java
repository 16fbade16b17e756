// Stand-in for Minecraft 1.20.1: PoolElementStructurePiece, a jigsaw piece: one pool element placed at a position with a rotation.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class PoolElementStructurePiece extends StructurePiece {
    private final StructureTemplateManager manager;
    private final StructurePoolElement element;
    private BlockPos position;

    public PoolElementStructurePiece(StructureTemplateManager manager, StructurePoolElement element, BlockPos position,
                                     int genDepth, Rotation rotation, BoundingBox box) {
        // The fourth constructor argument becomes the piece's genDepth in this stub; in vanilla
        // that argument is the ground level delta, kept apart, and the piece's genDepth is set to
        // 0.
        super(genDepth, box);
        this.manager = manager;
        this.element = element;
        this.position = position;
        setOrientation(rotation, Mirror.NONE);
    }

    public StructurePoolElement element() { return element; }

    public BlockPos position() { return position; }

    @Override
    public void move(int dx, int dy, int dz) {
        super.move(dx, dy, dz);
        position = position.m_7918_(dx, dy, dz);
    }

    @Override
    public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                          BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        element.m_213695_(manager, level, structures, generator, position, pivot, m_6830_(), chunkBox, random, false);
    }

    @Override
    public String toString() { return "PoolElementStructurePiece[" + element + ", " + position + ", " + m_6830_() + "]"; }
}
