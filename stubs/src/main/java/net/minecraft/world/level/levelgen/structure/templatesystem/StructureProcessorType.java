// Stand-in for Minecraft 1.20.1: StructureProcessorType, the kinds of structure processor with their JSON codecs (a
// processor is written with its {@code processor_type} id), and the codecs of single processors and processor lists.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldGenCodecs;

/**
 * Only block_ignore, jigsaw_replacement and gravity are registered in this stub; Minecraft
 * registers more kinds, such as rule, block_rot and nop, so a processor of those kinds is an
 * unknown type here.
 */
public interface StructureProcessorType<P extends StructureProcessor> {
    /** The registry of processor types (internal key: worldgen/structure_processor). */
    Registry<StructureProcessorType<?>> REGISTRY = Registry.getOrCreate(
            ResourceKey.createRegistryKey(new ResourceLocation("worldgen/structure_processor")));

    /**
     * These codecs build and read Gson JSON only; Minecraft's processor codecs work through
     * DynamicOps with any format, NBT included.
     */
    StructureProcessorType<BlockIgnoreProcessor> BLOCK_IGNORE = register("block_ignore", Codec.of(
            (p, ops) -> {
                JsonArray blocks = new JsonArray();
                for (Block b : p.blocks()) blocks.add(WorldGenCodecs.BLOCK_STATE.encodeJson(b.m_49966_(), ops).result().orElseThrow());
                JsonObject o = new JsonObject();
                o.add("blocks", blocks);
                return DataResult.success(o);
            },
            (json, ops) -> {
                JsonArray arr = json.getAsJsonObject().getAsJsonArray("blocks");
                List<Block> blocks = new ArrayList<>();
                for (JsonElement e : arr) {
                    DataResult<BlockState> s = WorldGenCodecs.BLOCK_STATE.decodeJson(e, ops);
                    if (s.result().isEmpty()) return DataResult.error(s.error().orElse("bad block"));
                    blocks.add(s.result().get().m_60734_());
                }
                return DataResult.success(new BlockIgnoreProcessor(blocks));
            }));

    StructureProcessorType<JigsawReplacementProcessor> JIGSAW_REPLACEMENT = register("jigsaw_replacement", Codec.of(
            (p, ops) -> DataResult.success(new JsonObject()),
            (json, ops) -> DataResult.success(JigsawReplacementProcessor.f_74122_)));

    StructureProcessorType<GravityProcessor> GRAVITY = register("gravity", Codec.of(
            (p, ops) -> {
                JsonObject o = new JsonObject();
                o.addProperty("heightmap", p.heightmap().name());
                o.addProperty("offset", p.offset());
                return DataResult.success(o);
            },
            (json, ops) -> {
                JsonObject o = json.getAsJsonObject();
                Heightmap.Types type = o.has("heightmap")
                        ? Heightmap.Types.valueOf(o.get("heightmap").getAsString().toUpperCase(Locale.ROOT)) : Heightmap.Types.WORLD_SURFACE_WG;
                return DataResult.success(new GravityProcessor(type, o.has("offset") ? o.get("offset").getAsInt() : 0));
            }));

    /** SINGLE_CODEC: one processor, {@code {"processor_type": id, ...its fields}}. */
    Codec<StructureProcessor> f_74465_ = Codec.of(StructureProcessorType::encodeProcessor, StructureProcessorType::decodeProcessor);

    /** A processor list written out: {@code {"processors": [...]}} (a bare array is read too). */
    Codec<StructureProcessorList> DIRECT_LIST_CODEC = Codec.of((list, ops) -> {
        JsonArray arr = new JsonArray();
        for (StructureProcessor p : list.m_74425_()) {
            DataResult<JsonElement> r = f_74465_.encodeJson(p, ops);
            if (r.result().isEmpty()) return r;
            arr.add(r.result().get());
        }
        JsonObject o = new JsonObject();
        o.add("processors", arr);
        return DataResult.success(o);
    }, (json, ops) -> {
        JsonElement el = json.isJsonObject() ? json.getAsJsonObject().get("processors") : json;
        if (el == null || !el.isJsonArray()) return DataResult.error("Not a processor list: " + json);
        List<StructureProcessor> out = new ArrayList<>();
        for (JsonElement e : el.getAsJsonArray()) {
            DataResult<StructureProcessor> r = f_74465_.decodeJson(e, ops);
            if (r.result().isEmpty()) return DataResult.error(r.error().orElse("bad processor"));
            out.add(r.result().get());
        }
        return DataResult.success(new StructureProcessorList(out));
    });

    /** LIST_CODEC: a processor list, as the id of a registered list or written out. */
    Codec<Holder<StructureProcessorList>> f_74468_ = WorldGenCodecs.holder(Registries.f_257011_, DIRECT_LIST_CODEC);

    /** The codec of this kind's fields. */
    Codec<P> codec();

    private static <P extends StructureProcessor> StructureProcessorType<P> register(String id, Codec<P> codec) {
        StructureProcessorType<P> type = () -> codec;
        return Registry.register(REGISTRY, id, type);
    }

    @SuppressWarnings("unchecked")
    private static DataResult<JsonElement> encodeProcessor(StructureProcessor p, DynamicOps<?> ops) {
        StructureProcessorType<StructureProcessor> type = (StructureProcessorType<StructureProcessor>) p.type();
        ResourceLocation id = REGISTRY.m_7981_(type);
        if (id == null) return DataResult.error("Unregistered processor type of " + p);
        return type.codec().encodeJson(p, ops).map(json -> {
            JsonObject o = new JsonObject();
            o.addProperty("processor_type", id.toString());
            if (json.isJsonObject()) json.getAsJsonObject().entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            return o;
        });
    }

    private static DataResult<StructureProcessor> decodeProcessor(JsonElement json, DynamicOps<?> ops) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("processor_type")) return DataResult.error("Missing processor_type in " + json);
        ResourceLocation id = ResourceLocation.m_135820_(json.getAsJsonObject().get("processor_type").getAsString());
        StructureProcessorType<?> type = REGISTRY.m_7745_(id);
        if (type == null) return DataResult.error("Unknown processor type: " + id);
        // The field decoders throw on malformed input, such as an unknown heightmap name or a
        // missing blocks array; the catch turns that into an error result, as Minecraft's codecs
        // give one.
        try {
            return type.codec().decodeJson(json, ops).map(p -> (StructureProcessor) p);
        } catch (RuntimeException e) {
            return DataResult.error("Bad " + id + " processor: " + e.getMessage());
        }
    }
}
