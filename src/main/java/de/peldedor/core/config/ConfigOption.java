package de.peldedor.core.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * One option made by {@link PeldedorConfig}. {@link #get()} reads the live value: the default
 * until the config file is loaded, then the file's value.
 */
public final class ConfigOption<T> {

    private final String key;
    private final ForgeConfigSpec.ConfigValue<?> value;

    ConfigOption(String key, ForgeConfigSpec.ConfigValue<?> value) {
        this.key = key;
        this.value = value;
    }

    /** The current value; lists come back unmodifiable. */
    @SuppressWarnings("unchecked")
    public T get() {
        // The cast holds as long as T matches the definer used in PeldedorConfig for this option.
        return (T) value.get();
    }

    @Override
    public String toString() {
        // Shows the live value, so it changes once the file is loaded.
        return key + "=" + value.get();
    }
}
