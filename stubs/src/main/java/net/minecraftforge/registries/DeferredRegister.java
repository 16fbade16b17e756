// Stand-in for Forge 47: DeferredRegister, a mod's list of entries for one registry. Here the entries are created and registered (through IForgeRegistry) when the mod bus posts the RegisterEvent for that registry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<?>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    /**
     * Only the IForgeRegistry form; Forge also takes a registry ResourceKey.
     */
    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    /** Adds an entry {@code modid:name}; the supplier runs during registration. */
    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot add " + name + " after registration has run");
        ResourceLocation id = new ResourceLocation(modid, name);
        for (RegistryObject<?> ro : entries.keySet()) {
            if (ro.getId().equals(id)) throw new IllegalArgumentException("Duplicate registration " + id);
        }
        RegistryObject<I> ro = new RegistryObject<>(id);
        entries.put(ro, supplier);
        return ro;
    }

    /** Ties this register to the mod bus: its entries are registered when the bus posts the RegisterEvent for the registry. */
    public void register(IEventBus bus) {
        // A second call adds another listener, where Forge throws on a second bus.
        bus.addListener(RegisterEvent.class, this::onRegister);
    }

    private synchronized void onRegister(RegisterEvent event) {
        if (registered || event.getRegistryKey() != registry.getRegistryKey()) return;
        registered = true;
        for (Map.Entry<RegistryObject<?>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            if (value == null) throw new NullPointerException("Supplier for " + e.getKey().getId() + " returned null");
            registry.register(e.getKey().getId(), value);
            e.getKey().bind(value);
        }
    }
}
