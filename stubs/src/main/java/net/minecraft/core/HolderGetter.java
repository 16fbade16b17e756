// Stand-in for Minecraft 1.20.1: HolderGetter, finds registered holders by key or id (block-state readers take one).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Optional<Holder.Reference<T>> get(ResourceLocation id);
}
