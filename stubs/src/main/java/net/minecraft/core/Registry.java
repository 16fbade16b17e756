// Stand-in for Minecraft 1.20.1: Registry, an ordered id <-> value map with holders. Every registry is kept in one root table by its key.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private static final Map<ResourceLocation, Registry<?>> ALL = new LinkedHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final HolderLookup.RegistryLookup<T> lookup = new Lookup();
    @Nullable private volatile Runnable onRead;

    private Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The registry for this key, created empty the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> getOrCreate(ResourceKey<? extends Registry<T>> key) {
        synchronized (ALL) {
            return (Registry<T>) ALL.computeIfAbsent(key.m_135782_(), k -> new Registry<>(key));
        }
    }

    /** Every registry created so far, in creation order. */
    public static List<Registry<?>> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL.values());
        }
    }

    /** Registers a value under an id (ids without namespace are {@code minecraft:}) and returns it. */
    public static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, new ResourceLocation(id), value);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    /** Adds (or replaces) the value under the id and returns its holder. */
    public synchronized Holder.Reference<T> add(ResourceLocation id, T value) {
        // Registering an id twice replaces the old entry here; Minecraft rejects a duplicate key
        // with IllegalStateException.
        Holder.Reference<T> old = byId.get(id);
        if (old != null) byValue.remove(old.m_203334_());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.m_135785_(key, id), value);
        byId.put(id, ref);
        byValue.put(value, ref);
        return ref;
    }

    /** A hook run before every read (used to fill a registry lazily). */
    public void onRead(@Nullable Runnable hook) { this.onRead = hook; }

    private void touch() {
        Runnable r = onRead;
        if (r != null) r.run();
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** get: the value with this id, or null. */
    @Nullable
    public T m_7745_(@Nullable ResourceLocation id) {
        touch();
        // An unknown id gives null in every registry here; Minecraft's defaulted registries, such
        // as blocks and items, give their default value instead.
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    /** getKey: the id of this value, or null when it is not registered. */
    @Nullable
    public ResourceLocation m_7981_(T value) {
        touch();
        // An unregistered value gives null here; Minecraft's defaulted registries give the default
        // entry's id.
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().m_135782_();
    }

    /** getOptional. */
    public Optional<T> m_6612_(@Nullable ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }

    /** keySet: the ids in registration order. */
    public Set<ResourceLocation> m_6566_() { return keySet(); }

    public Set<ResourceLocation> keySet() {
        touch();
        // Ids come in registration order here; Minecraft's keySet follows its hash map's order.
        return Collections.unmodifiableSet(byId.keySet());
    }

    public Collection<T> values() {
        touch();
        List<T> out = new ArrayList<>(byId.size());
        for (Holder.Reference<T> ref : byId.values()) out.add(ref.m_203334_());
        return out;
    }

    /** containsKey. */
    public boolean m_7804_(ResourceLocation id) { return containsKey(id); }

    public boolean containsKey(ResourceLocation id) {
        touch();
        return byId.containsKey(id);
    }

    /** size. */
    public int m_13562_() {
        touch();
        return byId.size();
    }

    /** getHolder by key. */
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        touch();
        return Optional.ofNullable(key.registry().equals(this.key.m_135782_()) ? byId.get(key.m_135782_()) : null);
    }

    /** getHolderOrThrow. */
    public Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + this.key + ": " + key));
    }

    /** The holder of a registered value. */
    public Optional<Holder.Reference<T>> holder(T value) {
        touch();
        return Optional.ofNullable(byValue.get(value));
    }

    /** The registered holder of a value, or a direct holder when it is not registered. */
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = holder(value).orElse(null);
        return ref != null ? ref : Holder.direct(value);
    }

    public Stream<Holder.Reference<T>> holders() {
        touch();
        return new ArrayList<>(byId.values()).stream();
    }

    /** asLookup. */
    public HolderLookup.RegistryLookup<T> m_255303_() { return lookup; }

    /** stream of the values. */
    public Stream<T> m_123024_() { return values().stream(); }

    /** entrySet: key and value of every entry. */
    public Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        touch();
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> ref : byId.values()) out.add(new AbstractMap.SimpleImmutableEntry<>(ref.key(), ref.m_203334_()));
        return out;
    }

    @Override
    public Iterator<T> iterator() { return values().iterator(); }

    @Override
    public String toString() { return "Registry[" + key.m_135782_() + "]"; }

    private final class Lookup implements HolderLookup.RegistryLookup<T> {
        @Override
        public ResourceKey<? extends Registry<? extends T>> key() { return key; }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return m_203636_(k); }

        @Override
        public Optional<Holder.Reference<T>> get(ResourceLocation id) {
            touch();
            return Optional.ofNullable(byId.get(id));
        }

        @Override
        public Stream<Holder.Reference<T>> listElements() { return holders(); }
    }
}
