// Stand-in for Minecraft 1.20.1: StructurePoolElement, one entry of a jigsaw pool: what it places, its size, its jigsaw
// blocks, and its JSON codec ({@code element_type}: single, legacy single and empty elements).
package net.minecraft.world.level.levelgen.structure.pools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.WorldGenCodecs;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class StructurePoolElement {
    /** CODEC: an element with its {@code element_type}. */
    public static final Codec<StructurePoolElement> f_210468_ = Codec.of(StructurePoolElement::encode, StructurePoolElement::decode);

    private final StructureTemplatePool.Projection projection;

    protected StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    /** getProjection. */
    public StructureTemplatePool.Projection m_210539_() { return projection; }

    /** getShuffledJigsawBlocks: the element's jigsaw blocks at their world positions when placed at {@code pos} turned by {@code rotation}, in random order. */
    public abstract List<StructureTemplate.StructureBlockInfo> m_213638_(StructureTemplateManager manager, BlockPos pos,
                                                                         Rotation rotation, RandomSource random);

    /** getSize after the rotation. */
    public abstract Vec3i m_213577_(StructureTemplateManager manager, Rotation rotation);

    /** The world box when placed at {@code pos} turned by {@code rotation} (internal). */
    public abstract BoundingBox boundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation);

    /** place: puts the element into the level at {@code pos}, clipped to {@code box}; jigsaw blocks stay when asked. */
    public abstract boolean m_213695_(StructureTemplateManager manager, WorldGenLevel level, StructureManager structures,
                                      ChunkGenerator generator, BlockPos pos, BlockPos pivot, Rotation rotation,
                                      BoundingBox box, RandomSource random, boolean keepJigsaws);

    /** The {@code element_type} id (internal). */
    public abstract String typeId();

    /** A single-template element with no processors (internal). */
    public static SinglePoolElement single(ResourceLocation location, Holder<StructureProcessorList> processors,
                                           StructureTemplatePool.Projection projection) {
        return new SinglePoolElement(location, processors, projection);
    }

    private static DataResult<JsonElement> encode(StructurePoolElement el, DynamicOps<?> ops) {
        JsonObject o = new JsonObject();
        o.addProperty("element_type", el.typeId());
        if (el instanceof SinglePoolElement single) {
            o.addProperty("location", single.location().toString());
            DataResult<JsonElement> procs = StructureProcessorType.f_74468_.encodeJson(single.processors(), ops);
            if (procs.result().isEmpty()) return procs;
            o.add("processors", procs.result().get());
            o.addProperty("projection", el.m_210539_().m_7912_());
        }
        return DataResult.success(o);
    }

    private static DataResult<StructurePoolElement> decode(JsonElement json, DynamicOps<?> ops) {
        if (!json.isJsonObject()) return DataResult.error("Not a pool element: " + json);
        JsonObject o = json.getAsJsonObject();
        String type = o.has("element_type") ? o.get("element_type").getAsString() : "";
        if (type.equals(EmptyPoolElement.TYPE)) return DataResult.success(EmptyPoolElement.INSTANCE);
        boolean legacy = type.equals(LegacySinglePoolElement.TYPE);
        // Minecraft also decodes feature and list elements; this stub rejects every type but
        // empty, single and legacy single.
        if (!legacy && !type.equals(SinglePoolElement.TYPE)) return DataResult.error("Unknown element type: " + type);
        DataResult<ResourceLocation> location = WorldGenCodecs.ID.decodeJson(o.get("location") == null ? new JsonObject() : o.get("location"), ops);
        if (location.result().isEmpty()) return DataResult.error(location.error().orElse("bad location"));
        Holder<StructureProcessorList> empty = Holder.direct(new StructureProcessorList(List.of()));
        // Minecraft requires both processors and projection on single elements; this stub takes an
        // empty list and rigid when they are absent.
        DataResult<Holder<StructureProcessorList>> procs = WorldGenCodecs.field(o, "processors", StructureProcessorType.f_74468_, ops, empty);
        if (procs.result().isEmpty()) return DataResult.error(procs.error().orElse("bad processors"));
        StructureTemplatePool.Projection projection = StructureTemplatePool.Projection.byName(
                o.has("projection") ? o.get("projection").getAsString() : "rigid");
        if (projection == null) return DataResult.error("Unknown projection: " + o.get("projection"));
        return DataResult.success(legacy ? new LegacySinglePoolElement(location.result().get(), procs.result().get(), projection)
                : new SinglePoolElement(location.result().get(), procs.result().get(), projection));
    }
}
