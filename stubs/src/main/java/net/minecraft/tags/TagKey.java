// Stand-in for Minecraft 1.20.1: TagKey, a named tag of a registry. Here the tag also keeps its members: values added directly, ids (resolved through its registry) and included tags.
package net.minecraft.tags;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's TagKey is a record holding only registry and location; membership comes from loaded
 * tag data, not from add, addIds or contains.
 */
public final class TagKey<T> {
    private static final ConcurrentMap<String, TagKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;
    private final Set<Object> members = ConcurrentHashMap.newKeySet();
    private final Set<ResourceLocation> ids = ConcurrentHashMap.newKeySet();
    private final List<TagKey<T>> included = new CopyOnWriteArrayList<>();
    @Nullable private volatile Registry<T> resolved;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** The tag with this id in this registry; the same object for the same pair. */
    @SuppressWarnings("unchecked")
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return (TagKey<T>) VALUES.computeIfAbsent(registry.m_135782_() + " " + id, k -> new TagKey<>(registry, id));
    }

    public ResourceKey<? extends Registry<T>> registry() { return registry; }

    public ResourceLocation location() { return location; }

    /** Adds values to the tag; returns this. */
    @SafeVarargs
    public final TagKey<T> add(T... values) {
        for (T v : values) {
            if (v != null) members.add(v);
        }
        return this;
    }

    /** Adds members by id (no namespace means {@code minecraft:}); they match whatever value the registry holds under that id. */
    public TagKey<T> addIds(String... values) {
        for (String id : values) ids.add(new ResourceLocation(id));
        return this;
    }

    /** Makes every member of another tag a member of this one. */
    public TagKey<T> addTag(TagKey<T> other) {
        included.add(other);
        return this;
    }

    public boolean contains(@Nullable Object value) {
        if (value == null) return false;
        if (members.contains(value)) return true;
        if (!ids.isEmpty()) {
            Registry<T> reg = resolved;
            if (reg == null) resolved = reg = RegistryAccess.BUILTIN.m_175515_(registry);
            @SuppressWarnings("unchecked")
            ResourceLocation id = reg.m_7981_((T) value);
            if (id != null && ids.contains(id)) return true;
        }
        for (TagKey<T> t : included) {
            if (t.contains(value)) return true;
        }
        return false;
    }

    @Override
    public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
