// Stand-in for Forge 47: ForgeRegistries, Forge's registries the mod reaches, each a view over the matching vanilla registry.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * Each registry in this stub is a thin view that reads and writes the matching vanilla built-in
 * registry directly, unlike Forge, where these are Forge's own registry objects and the vanilla
 * registries wrap them.
 */
public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = new View<>(BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<Item> ITEMS = new View<>(BuiltInRegistries.f_257033_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = new View<>(BuiltInRegistries.ENTITY_TYPE);

    private ForgeRegistries() {}

    private static final class View<V> implements IForgeRegistry<V> {
        private final Registry<V> registry;

        View(Registry<V> registry) { this.registry = registry; }

        @Override
        @SuppressWarnings("unchecked")
        public ResourceKey<Registry<V>> getRegistryKey() { return (ResourceKey<Registry<V>>) registry.key(); }

        @Override public ResourceLocation getRegistryName() { return registry.key().m_135782_(); }

        @Override public void register(ResourceLocation key, V value) { Registry.register(registry, key, value); }

        @Override public void register(String key, V value) { Registry.register(registry, key, value); }

        @Override public boolean containsKey(ResourceLocation key) { return registry.containsKey(key); }

        @Override public V getValue(ResourceLocation key) { return registry.m_7745_(key); }

        @Override public ResourceLocation getKey(V value) { return registry.m_7981_(value); }

        @Override public Set<ResourceLocation> getKeys() { return registry.keySet(); }

        @Override public Collection<V> getValues() { return registry.values(); }

        @Override public Set<Map.Entry<ResourceKey<V>, V>> getEntries() { return registry.m_6579_(); }

        @Override public Registry<V> vanilla() { return registry; }

        @Override public String toString() { return "ForgeRegistry[" + getRegistryName() + "]"; }
    }
}
