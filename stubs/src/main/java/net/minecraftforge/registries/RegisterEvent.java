// Stand-in for Forge 47: RegisterEvent, posted on the mod bus once per registry so mods add their entries. Here FMLJavaModLoadingContext.fireRegistration posts it; DeferredRegister listens.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;

/**
 * Only the key; Forge's also offers register and getForgeRegistry.
 */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) { this.registryKey = registryKey; }

    /** The key of the registry being filled. */
    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }
}
