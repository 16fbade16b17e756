// Stand-in for Minecraft 1.20.1: StructurePiece, one part of a generated structure: its box, orientation (rotation and
// mirror) and the blocks it places inside a given clipping box. Subclasses place blocks in the piece's own frame (x, y,
// z from the piece's corner before turning), which these helpers turn into the world box.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;
    protected final int genDepth;
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;

    protected StructurePiece(int genDepth, BoundingBox boundingBox) {
        this.genDepth = genDepth;
        this.boundingBox = boundingBox;
    }

    /** getBoundingBox. */
    public BoundingBox m_73547_() { return boundingBox; }

    /** getMirror. */
    public Mirror m_163587_() { return mirror; }

    /** getRotation. */
    public Rotation m_6830_() { return rotation; }

    protected void setOrientation(Rotation rotation, Mirror mirror) {
        this.rotation = rotation;
        this.mirror = mirror;
    }

    /** Moves the piece (internal). */
    public void move(int dx, int dy, int dz) {
        BoundingBox b = boundingBox;
        // Minecraft shifts the box in place; this stub makes a new box, so references held to the
        // old one keep the old position.
        boundingBox = new BoundingBox(b.m_162395_() + dx, b.m_162396_() + dy, b.m_162398_() + dz,
                b.m_162399_() + dx, b.m_162400_() + dy, b.m_162401_() + dz);
    }

    /** postProcess: places the piece's blocks inside {@code chunkBox}; {@code pivot} is the start's reference position. */
    public abstract void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                   RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    // ---- the piece's own frame ----

    /** The size in the piece's own frame (x and z swap back for quarter turns). */
    protected Vec3i localSize() {
        boolean quarter = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        return quarter ? new Vec3i(boundingBox.m_71058_(), boundingBox.m_71057_(), boundingBox.m_71056_())
                : new Vec3i(boundingBox.m_71056_(), boundingBox.m_71057_(), boundingBox.m_71058_());
    }

    /** The world position of a position in the piece's frame: mirrored, turned, then set into the box. */
    protected BlockPos worldPos(int x, int y, int z) {
        Vec3i size = localSize();
        BlockPos t = StructureTemplate.m_74593_(new BlockPos(x, y, z), mirror, rotation, BlockPos.f_121853_);
        BlockPos far = StructureTemplate.m_74593_(new BlockPos(size.m_123341_() - 1, 0, size.m_123343_() - 1), mirror, rotation,
                BlockPos.f_121853_);
        return new BlockPos(boundingBox.m_162395_() + t.m_123341_() - Math.min(0, far.m_123341_()),
                boundingBox.m_162396_() + y, boundingBox.m_162398_() + t.m_123343_() - Math.min(0, far.m_123343_()));
    }

    /** placeBlock: a block given in the piece's frame (turned as the piece is), when inside {@code chunkBox}. */
    protected void placeBlock(WorldGenLevel level, BlockState state, int x, int y, int z, BoundingBox chunkBox) {
        BlockPos p = worldPos(x, y, z);
        if (!chunkBox.m_71051_(p)) return;
        // Minecraft also schedules fluid ticks and marks some blocks for post-processing; this
        // stub only sets the block.
        level.m_7731_(p, state.m_60715_(mirror).m_60717_(rotation), 2);
    }

    /** generateBox: fills a box of the piece's frame with one block. */
    protected void fill(WorldGenLevel level, BoundingBox chunkBox, int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            placeBlock(level, state, x, y, z, chunkBox);
        }
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + boundingBox + ", " + rotation + "]"; }
}
