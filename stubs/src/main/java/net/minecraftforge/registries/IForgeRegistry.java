// Stand-in for Forge 47: IForgeRegistry, Forge's view of a registry. Here it reads and writes the vanilla registry it wraps.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * vanilla() belongs to this stub; Forge's interface lacks it.
 */
public interface IForgeRegistry<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    void register(ResourceLocation key, V value);

    void register(String key, V value);

    boolean containsKey(ResourceLocation key);

    /** The value with this id, or null when there is none. */
    @Nullable
    V getValue(ResourceLocation key);

    /** The id of this value, or null when it is not registered. */
    @Nullable
    ResourceLocation getKey(V value);

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();

    Set<Map.Entry<ResourceKey<V>, V>> getEntries();

    /** The vanilla registry behind this view. */
    Registry<V> vanilla();
}
