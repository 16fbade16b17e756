// Stand-in for Minecraft 1.20.1: RegistryOps, a data format that also serves registries, so codecs write registered values
// (holders) as their ids and read ids back into registry holders.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    /** create: the format with these registries. */
    public static <T> RegistryOps<T> m_255058_(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate, registries);
    }

    /** The registered holder with this id in the registry, if the registries have it (internal). */
    public <E> Optional<Holder.Reference<E>> holder(ResourceKey<? extends Registry<? extends E>> registry, ResourceLocation id) {
        try {
            return registries.<E>m_255025_(registry).get(id);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    @Override
    public JsonElement toJson(T value) { return delegate.toJson(value); }

    @Override
    public T fromJson(JsonElement json) { return delegate.fromJson(json); }
}
