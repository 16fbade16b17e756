// Stand-in for Minecraft 1.20.1: SinglePoolElement, a jigsaw element that places one structure template (by id) with its
// processor list and projection; structure blocks are left out and jigsaw blocks turn into their final state.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class SinglePoolElement extends StructurePoolElement {
    static final String TYPE = "minecraft:single_pool_element";

    private final ResourceLocation location;
    private final Holder<StructureProcessorList> processors;

    protected SinglePoolElement(ResourceLocation location, Holder<StructureProcessorList> processors,
                                StructureTemplatePool.Projection projection) {
        super(projection);
        this.location = location;
        this.processors = processors;
    }

    public ResourceLocation location() { return location; }

    public Holder<StructureProcessorList> processors() { return processors; }

    /**
     * A template id the manager does not hold makes this stub throw IllegalStateException, unlike
     * Minecraft, which looks the id up through getOrCreate and so gets an empty template.
     */
    private StructureTemplate template(StructureTemplateManager manager) {
        return manager.m_230407_(location).orElseThrow(() -> new IllegalStateException("Missing template: " + location));
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> m_213638_(StructureTemplateManager manager, BlockPos pos,
                                                                Rotation rotation, RandomSource random) {
        List<StructureTemplate.StructureBlockInfo> list = new ArrayList<>(template(manager).m_74603_(pos,
                new StructurePlaceSettings().m_74379_(rotation), Blocks.f_50678_));
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            list.set(i, list.set(j, list.get(i)));
        }
        return list;
    }

    @Override
    public Vec3i m_213577_(StructureTemplateManager manager, Rotation rotation) { return template(manager).m_163808_(rotation); }

    @Override
    public BoundingBox boundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        return template(manager).boundingBox(pos, rotation);
    }

    /** The placing settings: rotation, clipping box, known shapes, this element's and its projection's processors. */
    protected StructurePlaceSettings settings(Rotation rotation, BoundingBox box, boolean keepJigsaws) {
        StructurePlaceSettings s = new StructurePlaceSettings().m_74379_(rotation).setBoundingBox(box)
                .m_74405_(true).m_74392_(false).m_74402_(true).m_74383_(ignore());
        if (!keepJigsaws) s.m_74383_(JigsawReplacementProcessor.f_74122_);
        processors.m_203334_().m_74425_().forEach(s::m_74383_);
        m_210539_().m_210609_().forEach(s::m_74383_);
        return s;
    }

    protected BlockIgnoreProcessor ignore() { return BlockIgnoreProcessor.f_74046_; }

    @Override
    public boolean m_213695_(StructureTemplateManager manager, WorldGenLevel level, StructureManager structures,
                             ChunkGenerator generator, BlockPos pos, BlockPos pivot, Rotation rotation,
                             BoundingBox box, RandomSource random, boolean keepJigsaws) {
        return template(manager).m_230328_(level, pos, pivot, settings(rotation, box, keepJigsaws), random, 18);
    }

    @Override
    public String typeId() { return TYPE; }

    @Override
    public String toString() { return "Single[" + location + "]"; }
}
