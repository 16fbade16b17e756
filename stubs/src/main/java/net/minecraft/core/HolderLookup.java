// Stand-in for Minecraft 1.20.1: HolderLookup, a HolderGetter that can also list its elements; RegistryLookup is one registry's view, Provider hands them out.
package net.minecraft.core;

import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> listElements();

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();
    }

    interface Provider {
        /** lookupOrThrow: the lookup of the registry with this key. */
        <T> RegistryLookup<T> m_255025_(ResourceKey<? extends Registry<? extends T>> key);
    }
}
