// Stand-in for Minecraft 1.20.1: JigsawStructure, a structure assembled from pool elements: a start element from the start
// pool, then, breadth first up to the depth limit, elements of the pools its jigsaw blocks name, joined jigsaw to jigsaw
// (opposite faces, target matching name), turned every way, kept inside the distance limit and clear of each other.
package net.minecraft.world.level.levelgen.structure.structures;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class JigsawStructure extends Structure {
    private final Holder<StructureTemplatePool> startPool;
    private final int maxDepth;
    private final int startHeight;
    private final Optional<Heightmap.Types> projectStartToHeightmap;
    private final int maxDistanceFromCenter;
    /**
     * This flag is only written out here, while Minecraft's jigsaw placement also reads it when
     * fitting child pieces.
     */
    private final boolean useExpansionHack;

    public JigsawStructure(StructureSettings settings, Holder<StructureTemplatePool> startPool, int maxDepth, int startHeight,
                           Optional<Heightmap.Types> projectStartToHeightmap, int maxDistanceFromCenter, boolean useExpansionHack) {
        super(settings);
        this.startPool = startPool;
        this.maxDepth = maxDepth;
        this.startHeight = startHeight;
        this.projectStartToHeightmap = projectStartToHeightmap;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
        this.useExpansionHack = useExpansionHack;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        RandomSource random = context.random();
        StructureTemplateManager manager = context.structureTemplateManager();
        Rotation rotation = Rotation.values()[random.m_188503_(4)];
        StructurePoolElement start = startPool.m_203334_().randomTemplate(random);
        if (start instanceof EmptyPoolElement) return Optional.empty();
        ChunkPos cp = context.chunkPos();
        BlockPos base = new BlockPos(cp.f_45578_ << 4, startHeight, cp.f_45579_ << 4);
        BoundingBox box = start.boundingBox(manager, base, rotation);
        int cx = (box.m_162399_() + box.m_162395_()) / 2;
        int cz = (box.m_162401_() + box.m_162398_()) / 2;
        int y = projectStartToHeightmap.map(type -> startHeight + context.chunkGenerator().m_214096_(cx, cz, type,
                context.heightAccessor(), context.randomState())).orElse(startHeight);
        PoolElementStructurePiece first = new PoolElementStructurePiece(manager, start, base, 0, rotation, box);
        first.move(0, y - box.m_162396_(), 0);
        return Optional.of(new GenerationStub(new BlockPos(cx, y, cz), pieces -> {
            pieces.add(first);
            if (maxDepth > 0) assemble(context, first, cx, cz, pieces);
        }));
    }

    private record Queued(PoolElementStructurePiece piece, int depth) {}

    private void assemble(GenerationContext context, PoolElementStructurePiece first, int cx, int cz, List<StructurePiece> pieces) {
        RandomSource random = context.random();
        StructureTemplateManager manager = context.structureTemplateManager();
        Registry<StructureTemplatePool> pools = context.registryAccess().m_175515_(Registries.f_256948_);
        // Here overlap is tested box against box over every placed piece, unlike Minecraft, which
        // tracks free space as voxel shapes and lets a child whose joint lies inside its parent's
        // box fill the parent's free interior.
        List<BoundingBox> occupied = new ArrayList<>();
        occupied.add(first.m_73547_());
        Deque<Queued> queue = new ArrayDeque<>();
        queue.add(new Queued(first, 0));
        while (!queue.isEmpty()) {
            Queued q = queue.poll();
            PoolElementStructurePiece piece = q.piece();
            for (StructureTemplate.StructureBlockInfo jigsaw : piece.element().m_213638_(manager, piece.position(), piece.m_6830_(), random)) {
                CompoundTag nbt = jigsaw.f_74677_();
                if (nbt == null) continue;
                ResourceLocation poolId = ResourceLocation.m_135820_(nbt.m_128461_("pool"));
                StructureTemplatePool pool = poolId == null ? null : pools.m_7745_(poolId);
                if (pool == null) continue;
                List<StructurePoolElement> candidates = new ArrayList<>();
                if (q.depth() < maxDepth) candidates.addAll(pool.m_227362_(random));
                StructureTemplatePool fallback = pool.m_254935_().m_203334_();
                if (fallback != null) candidates.addAll(fallback.m_227362_(random));
                BlockPos connect = jigsaw.f_74675_().m_121945_(JigsawBlock.m_54250_(jigsaw.f_74676_()));
                PoolElementStructurePiece child = attach(manager, jigsaw, connect, candidates, occupied, cx, cz, q.depth() + 1, random);
                if (child == null) continue;
                // No jigsaw junctions are added to the parent or the child, unlike Minecraft's
                // placement, which records one for each join.
                pieces.add(child);
                occupied.add(child.m_73547_());
                if (q.depth() + 1 <= maxDepth) queue.add(new Queued(child, q.depth() + 1));
            }
        }
    }

    private PoolElementStructurePiece attach(StructureTemplateManager manager, StructureTemplate.StructureBlockInfo parent,
                                             BlockPos connect, List<StructurePoolElement> candidates, List<BoundingBox> occupied,
                                             int cx, int cz, int depth, RandomSource random) {
        for (StructurePoolElement candidate : candidates) {
            if (candidate instanceof EmptyPoolElement) return null;
            for (Rotation rotation : Rotation.m_221992_(random)) {
                for (StructureTemplate.StructureBlockInfo jigsaw : candidate.m_213638_(manager, BlockPos.f_121853_, rotation, random)) {
                    if (!canAttach(parent, jigsaw)) continue;
                    // The child always sits where the two jigsaw blocks meet, unlike Minecraft,
                    // which takes the height from the surface when a terrain-matching piece is
                    // involved.
                    BlockPos at = connect.m_121996_(jigsaw.f_74675_());
                    BoundingBox box = candidate.boundingBox(manager, at, rotation);
                    // Only the horizontal distance is limited here, while Minecraft's bound also
                    // spans maxDistanceFromCenter above and below the start height.
                    if (box.m_162395_() < cx - maxDistanceFromCenter || box.m_162399_() > cx + maxDistanceFromCenter
                            || box.m_162398_() < cz - maxDistanceFromCenter || box.m_162401_() > cz + maxDistanceFromCenter) continue;
                    boolean clear = true;
                    for (BoundingBox other : occupied) clear &= !other.m_71049_(box);
                    if (clear) return new PoolElementStructurePiece(manager, candidate, at, depth, rotation, box);
                }
            }
        }
        return null;
    }

    /** Two jigsaw blocks join when they face each other, the first's target is the second's name and their tops agree (unless rollable). */
    static boolean canAttach(StructureTemplate.StructureBlockInfo a, StructureTemplate.StructureBlockInfo b) {
        Direction frontA = JigsawBlock.m_54250_(a.f_74676_()), frontB = JigsawBlock.m_54250_(b.f_74676_());
        if (frontA != frontB.m_122424_() || a.f_74677_() == null || b.f_74677_() == null) return false;
        String joint = a.f_74677_().m_128461_("joint");
        // A joint that is neither empty nor "rollable" counts as aligned here, unlike Minecraft,
        // where an unknown joint name falls back to the default set by the front's axis.
        boolean rollable = joint.isEmpty() ? frontA.m_122434_() != Direction.Axis.Y : joint.equals("rollable");
        return (rollable || JigsawBlock.m_54252_(a.f_74676_()) == JigsawBlock.m_54252_(b.f_74676_()))
                && a.f_74677_().m_128461_("target").equals(b.f_74677_().m_128461_("name"));
    }

    @Override
    public String typeId() { return "minecraft:jigsaw"; }

    @Override
    protected DataResult<JsonObject> writeFields(JsonObject out, DynamicOps<?> ops) {
        if (startPool.m_203543_().isEmpty()) return DataResult.error("Start pool is not registered");
        out.addProperty("start_pool", startPool.m_203543_().get().m_135782_().toString());
        out.addProperty("size", maxDepth);
        JsonObject height = new JsonObject();
        height.addProperty("absolute", startHeight);
        out.add("start_height", height);
        projectStartToHeightmap.ifPresent(t -> out.addProperty("project_start_to_heightmap", t.name()));
        out.addProperty("max_distance_from_center", maxDistanceFromCenter);
        out.addProperty("use_expansion_hack", useExpansionHack);
        return DataResult.success(out);
    }
}
