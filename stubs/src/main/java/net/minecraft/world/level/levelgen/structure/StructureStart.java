// Stand-in for Minecraft 1.20.1: StructureStart, one generated structure: its pieces, their box, and placing them chunk
// by chunk.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class StructureStart {
    /** The start of a structure that did not generate (no pieces). */
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    @Nullable private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final List<StructurePiece> pieces;

    public StructureStart(@Nullable Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    /** isValid: the start has pieces. */
    public boolean m_73603_() { return !pieces.isEmpty(); }

    /** getBoundingBox: the box around every piece. */
    public BoundingBox m_73601_() {
        // Minecraft throws for a start without pieces; this stub gives one block at the chunk
        // corner.
        if (pieces.isEmpty()) {
            BlockPos p = new BlockPos(chunkPos.f_45578_ << 4, 0, chunkPos.f_45579_ << 4);
            return BoundingBox.m_162375_(p, p);
        }
        BoundingBox box = pieces.get(0).m_73547_();
        for (StructurePiece piece : pieces) box = box.m_162386_(piece.m_73547_());
        return box;
    }

    /** getPieces. */
    public List<StructurePiece> m_73602_() { return pieces; }

    /** placeInChunk: every piece touching {@code chunkBox} places its part inside that box. */
    public void m_226850_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                          BoundingBox chunkBox, ChunkPos chunkPos) {
        if (pieces.isEmpty()) return;
        BoundingBox first = pieces.get(0).m_73547_();
        BlockPos centre = first.m_162394_();
        BlockPos pivot = new BlockPos(centre.m_123341_(), first.m_162396_(), centre.m_123343_());
        // Minecraft then calls the structure's afterPlace; this stub does not.
        for (StructurePiece piece : pieces) {
            if (piece.m_73547_().m_71049_(chunkBox)) {
                piece.m_213694_(level, structures, generator, random, chunkBox, chunkPos, pivot);
            }
        }
    }

    @Nullable
    public Structure structure() { return structure; }
}
