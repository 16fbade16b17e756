// Stand-in for Minecraft 1.20.1: StructurePlaceSettings, how a template is placed: rotation, mirror, rotation pivot,
// processors, whether entities are left out (and whether placed mobs get their spawn setup), a clipping box and the random source.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos pivot = BlockPos.f_121853_;
    private boolean ignoreEntities;
    @Nullable private BoundingBox boundingBox;
    @Nullable private RandomSource random;
    private boolean finalizeEntities;
    private final List<StructureProcessor> processors = new ArrayList<>();

    /** setMirror. */
    public StructurePlaceSettings m_74377_(Mirror mirror) { this.mirror = mirror; return this; }

    /** setRotation. */
    public StructurePlaceSettings m_74379_(Rotation rotation) { this.rotation = rotation; return this; }

    /** setRotationPivot: the template position the rotation turns about. */
    public StructurePlaceSettings m_74385_(BlockPos pivot) { this.pivot = pivot; return this; }

    /** setIgnoreEntities. */
    public StructurePlaceSettings m_74392_(boolean ignore) { this.ignoreEntities = ignore; return this; }

    /** setKnownShape: the placed blocks' shapes are taken as saved (placing here never updates neighbour shapes anyway). */
    public StructurePlaceSettings m_74405_(boolean knownShape) { return this; }

    /** setFinalizeEntities: placed mobs get their spawn setup. */
    public StructurePlaceSettings m_74402_(boolean finalizeEntities) { this.finalizeEntities = finalizeEntities; return this; }

    /** setRandom: the random source picking among palettes and feeding the processors (null: seeded from the position). */
    public StructurePlaceSettings m_230324_(@Nullable RandomSource random) { this.random = random; return this; }

    /** addProcessor: runs after the ones added before. */
    public StructurePlaceSettings m_74383_(StructureProcessor processor) { processors.add(processor); return this; }

    /** Only blocks inside the box are placed (internal). */
    public StructurePlaceSettings setBoundingBox(@Nullable BoundingBox box) { this.boundingBox = box; return this; }

    public Mirror mirror() { return mirror; }
    public Rotation rotation() { return rotation; }
    public BlockPos pivot() { return pivot; }
    public boolean ignoreEntities() { return ignoreEntities; }
    @Nullable public BoundingBox boundingBox() { return boundingBox; }
    public boolean finalizeEntities() { return finalizeEntities; }
    /** Source water stays: waterloggable blocks placed into it are waterlogged. */
    public boolean keepLiquids() { return true; }
    public List<StructureProcessor> processors() { return processors; }

    /** The random source for a placement at {@code pos}: the set one, else one seeded from the position. */
    public RandomSource random(@Nullable BlockPos pos) {
        if (random != null) return random;
        if (pos == null) return RandomSource.m_216335_(System.nanoTime());
        // The x product is taken in long here; vanilla's Mth.getSeed takes it in int first, so
        // seeds differ where x * 3129871 overflows (|x| above 686).
        long seed = (long) pos.m_123341_() * 3129871L ^ (long) pos.m_123343_() * 116129781L ^ pos.m_123342_();
        return RandomSource.m_216335_(seed * seed * 42317861L + seed * 11L >> 16);
    }

    /** The palette used for a placement at {@code pos}: the only one, or one picked at random. */
    public StructureTemplate.Palette palette(List<StructureTemplate.Palette> palettes, @Nullable BlockPos pos) {
        return palettes.size() == 1 ? palettes.get(0) : palettes.get(random(pos).m_188503_(palettes.size()));
    }
}
