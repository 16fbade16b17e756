// Stand-in for Minecraft 1.20.1: internal, not a vanilla class: the host's built-in piece structure: a stone-brick tower
// with a chest and a fenced yard in front of its door, two pieces that place their blocks as the chunks are decorated.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class WatchtowerStructure extends Structure {
    /** The loot table of the tower's chest. */
    public static final ResourceLocation LOOT = new ResourceLocation("chests/watchtower");

    public WatchtowerStructure(StructureSettings settings) { super(settings); }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        RandomSource random = context.random();
        Rotation rotation = Rotation.values()[random.m_188503_(4)];
        ChunkPos cp = context.chunkPos();
        int x = (cp.f_45578_ << 4) + 4 + random.m_188503_(8);
        int z = (cp.f_45579_ << 4) + 4 + random.m_188503_(8);
        int y = context.chunkGenerator().m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(),
                context.randomState()) - 1;
        BlockPos origin = new BlockPos(x, y, z);
        BoundingBox tower = box(origin, rotation, 0, 0, 0, 4, 9, 4);
        BoundingBox yard = box(origin, rotation, -1, 0, 5, 5, 2, 11);
        return Optional.of(new GenerationStub(origin, pieces -> {
            pieces.add(new TowerPiece(tower, rotation));
            pieces.add(new YardPiece(yard, rotation));
        }));
    }

    /** The world box of a box given relative to the origin before turning. */
    private static BoundingBox box(BlockPos origin, Rotation rotation, int x0, int y0, int z0, int x1, int y1, int z1) {
        BlockPos a = StructureTemplate.m_74593_(new BlockPos(x0, y0, z0), Mirror.NONE, rotation, BlockPos.f_121853_);
        BlockPos b = StructureTemplate.m_74593_(new BlockPos(x1, y1, z1), Mirror.NONE, rotation, BlockPos.f_121853_);
        return BoundingBox.m_162375_(a.m_121955_(origin), b.m_121955_(origin));
    }

    @Override
    public String typeId() { return "minecraft:watchtower"; }

    private static BlockState state(String id) { return Blocks.byPath(id).m_49966_(); }

    private static BlockState facing(String id, Direction d) {
        return state(id).m_61124_(BlockStateProperties.HORIZONTAL_FACING, d);
    }

    /** The tower: 5x10x5, floor, walls with a door on its +z side, a chest and a torch, a platform with edge stairs. */
    public static final class TowerPiece extends StructurePiece {
        public TowerPiece(BoundingBox box, Rotation rotation) {
            super(0, box);
            setOrientation(rotation, Mirror.NONE);
        }

        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                              BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            BlockState bricks = state("stone_bricks"), air = Blocks.f_50016_.m_49966_();
            fill(level, chunkBox, 0, 0, 0, 4, 0, 4, bricks);
            fill(level, chunkBox, 0, 1, 0, 4, 7, 4, bricks);
            fill(level, chunkBox, 1, 1, 1, 3, 7, 3, air);
            fill(level, chunkBox, 2, 1, 4, 2, 2, 4, air);
            placeBlock(level, state("iron_bars"), 2, 4, 0, chunkBox);
            placeBlock(level, facing("wall_torch", Direction.SOUTH), 3, 3, 1, chunkBox);
            placeBlock(level, facing("chest", Direction.SOUTH), 1, 1, 1, chunkBox);
            BlockPos chest = worldPos(1, 1, 1);
            if (chunkBox.m_71051_(chest) && level.m_7702_(chest) instanceof RandomizableContainerBlockEntity be) {
                be.m_59626_(LOOT, random.m_188505_());
            }
            fill(level, chunkBox, 0, 8, 0, 4, 8, 4, bricks);
            fill(level, chunkBox, 0, 9, 0, 4, 9, 4, air);
            Block wall = Blocks.byPath("stone_brick_wall");
            for (int[] c : new int[][] {{0, 0}, {4, 0}, {0, 4}, {4, 4}}) placeBlock(level, wall.m_49966_(), c[0], 9, c[1], chunkBox);
            placeBlock(level, facing("stone_brick_stairs", Direction.NORTH), 2, 9, 0, chunkBox);
            placeBlock(level, facing("stone_brick_stairs", Direction.SOUTH), 2, 9, 4, chunkBox);
            placeBlock(level, facing("stone_brick_stairs", Direction.WEST), 0, 9, 2, chunkBox);
            placeBlock(level, facing("stone_brick_stairs", Direction.EAST), 4, 9, 2, chunkBox);
        }
    }

    /** The yard: 7x3x7 in front of the tower door, a floor and a fence with a gate on the far side (open towards the tower). */
    public static final class YardPiece extends StructurePiece {
        public YardPiece(BoundingBox box, Rotation rotation) {
            super(1, box);
            setOrientation(rotation, Mirror.NONE);
        }

        @Override
        public void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
                              BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            BlockState fence = state("oak_fence"), air = Blocks.f_50016_.m_49966_();
            fill(level, chunkBox, 0, 0, 0, 6, 0, 6, state("coarse_dirt"));
            fill(level, chunkBox, 0, 1, 0, 6, 2, 6, air);
            fill(level, chunkBox, 0, 1, 0, 0, 1, 6, fence);
            fill(level, chunkBox, 6, 1, 0, 6, 1, 6, fence);
            fill(level, chunkBox, 0, 1, 6, 6, 1, 6, fence);
            placeBlock(level, facing("oak_fence_gate", Direction.SOUTH), 3, 1, 6, chunkBox);
            placeBlock(level, state("hay_block"), 5, 1, 5, chunkBox);
        }
    }
}
