// Stand-in for Minecraft 1.20.1: RegistryAccess, the set of registries a level or server serves. BUILTIN holds every registry (built-in ones and the world-gen ones, vanilla biomes included).
package net.minecraft.core;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biomes;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The one registry access of the host; levels and servers hand it out. */
    Frozen BUILTIN = new Builtin();

    /** The registry with this key, if this access serves it. */
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    /** registryOrThrow. */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** registries: every registry served. */
    Stream<RegistryEntry<?>> m_206193_();

    @Override
    default <T> HolderLookup.RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>m_175515_(key).m_255303_();
    }

    interface Frozen extends RegistryAccess {}

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> f_206234_) {}

    /** Serves every registry in the root table; a registry asked for the first time is created empty. */
    final class Builtin implements Frozen {
        private Builtin() {
            BuiltInRegistries.bootstrap();
            Biomes.bootstrap(Registry.getOrCreate(Registries.f_256952_));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            // An unknown key gets a new empty registry here; Minecraft's registry access gives an
            // empty Optional, so m_175515_ throws.
            return Optional.of(Registry.getOrCreate((ResourceKey<Registry<E>>) (ResourceKey<?>) key));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Stream<RegistryEntry<?>> m_206193_() {
            return Registry.all().stream().map(r -> new RegistryEntry(r.key(), r));
        }
    }
}
