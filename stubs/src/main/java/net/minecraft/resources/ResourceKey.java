// Stand-in for Minecraft 1.20.1: ResourceKey, an id inside a named registry. Keys are interned, so equal keys are the same object.
package net.minecraft.resources;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    /** The registry of registries. */
    public static final ResourceLocation ROOT = new ResourceLocation("root");
    private static final ConcurrentMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** create: the key of {@code location} in the given registry. */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return intern(registry.location, location);
    }

    /** The key of a registry itself (in the root registry). */
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation id) {
        return intern(ROOT, id);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry + " " + location, k -> new ResourceKey<>(registry, location));
    }

    /** location: the id inside the registry. */
    public ResourceLocation m_135782_() { return location; }

    /** The id of the registry this key belongs to. */
    public ResourceLocation registry() { return registryName; }

    public boolean isFor(ResourceKey<? extends Registry<?>> registry) {
        return registryName.equals(registry.location);
    }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
