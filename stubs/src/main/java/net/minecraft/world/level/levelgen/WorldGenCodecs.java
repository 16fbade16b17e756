// Stand-in for Minecraft 1.20.1: internal, not a vanilla class: the JSON pieces the world-gen codecs share (block states,
// ids, registry holders written as ids through RegistryOps, biome sets).
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class WorldGenCodecs {
    private WorldGenCodecs() {}

    /** A block state as {@code {"Name": id, "Properties": {...}}}. */
    public static final Codec<BlockState> BLOCK_STATE = Codec.of((state, ops) -> {
        CompoundTag tag = NbtUtils.m_129202_(state);
        JsonObject o = new JsonObject();
        o.addProperty("Name", tag.m_128461_("Name"));
        if (tag.m_128441_("Properties")) {
            JsonObject props = new JsonObject();
            CompoundTag p = tag.m_128469_("Properties");
            for (String key : p.m_128431_()) props.addProperty(key, p.m_128461_(key));
            o.add("Properties", props);
        }
        return DataResult.success(o);
    }, (json, ops) -> {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("Name")) return DataResult.error("Not a block state: " + json);
        JsonObject o = json.getAsJsonObject();
        ResourceLocation id = ResourceLocation.m_135820_(o.get("Name").getAsString());
        if (id == null || !BuiltInRegistries.f_256975_.containsKey(id)) return DataResult.error("Unknown block: " + o.get("Name"));
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", id.toString());
        if (o.has("Properties") && o.get("Properties").isJsonObject()) {
            CompoundTag p = new CompoundTag();
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("Properties").entrySet()) p.m_128359_(e.getKey(), e.getValue().getAsString());
            tag.m_128365_("Properties", p);
        }
        return DataResult.success(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), tag));
    });

    /** A resource id as a string. */
    public static final Codec<ResourceLocation> ID = Codec.of((id, ops) -> DataResult.success(new JsonPrimitive(id.toString())),
            (json, ops) -> {
                ResourceLocation id = json.isJsonPrimitive() ? ResourceLocation.m_135820_(json.getAsString()) : null;
                return id == null ? DataResult.error("Not a valid resource location: " + json) : DataResult.success(id);
            });

    /**
     * A holder of a registry value: a registered one as its id (read back through the RegistryOps' registries), a bare one
     * inline with {@code direct}.
     */
    public static <E> Codec<Holder<E>> holder(ResourceKey<? extends Registry<E>> registry, Codec<E> direct) {
        return Codec.of((holder, ops) -> holder.m_203543_().isPresent()
                ? DataResult.success(new JsonPrimitive(holder.m_203543_().get().m_135782_().toString()))
                : direct.encodeJson(holder.m_203334_(), ops), (json, ops) -> {
            if (!json.isJsonPrimitive()) return direct.decodeJson(json, ops).map(Holder::direct);
            ResourceLocation id = ResourceLocation.m_135820_(json.getAsString());
            if (id == null) return DataResult.error("Not a valid resource location: " + json);
            if (!(ops instanceof RegistryOps<?> registryOps)) return DataResult.error("Can't find registry " + registry.m_135782_());
            return registryOps.<E>holder(registry, id).<DataResult<Holder<E>>>map(DataResult::success)
                    .orElseGet(() -> DataResult.error("Unknown registry key in " + registry.m_135782_() + ": " + id));
        });
    }

    /** A set of holders as the list of their ids (unregistered members are left out). */
    public static <E> JsonElement holderSet(HolderSet<E> set) {
        JsonArray out = new JsonArray();
        set.m_203614_().forEach(h -> h.m_203543_().ifPresent(k -> out.add(k.m_135782_().toString())));
        return out;
    }

    /** An object member decoded with a codec, or the fallback when absent. */
    public static <A> DataResult<A> field(JsonObject o, String key, Codec<A> codec, DynamicOps<?> ops, A fallback) {
        return o.has(key) ? codec.decodeJson(o.get(key), ops) : DataResult.success(fallback);
    }
}
