// Stand-in for Forge 47: RegistryObject, a registry entry a DeferredRegister promises. Here it is filled when the mod bus fires registration; get() fails before that.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * No isPresent(), unlike Forge's RegistryObject.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    RegistryObject(ResourceLocation id) { this.id = id; }

    /** The registered value; throws until registration has run. */
    @Override
    public T get() {
        T v = value;
        if (v == null) throw new NullPointerException("Registry Object not present: " + id);
        return v;
    }

    public ResourceLocation getId() { return id; }

    @SuppressWarnings("unchecked")
    void bind(Object v) { value = (T) v; }

    @Override
    public String toString() { return "RegistryObject[" + id + (value == null ? ", unbound]" : "]"); }
}
