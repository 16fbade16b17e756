// Stand-in for Forge 47: the mod-loading context (the mod being constructed and the configs it registers). Here it keeps the registered configs and loads them from <gamedir>/config.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import java.util.ArrayList;
import java.util.List;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private final List<ModConfig> configs = new ArrayList<>();
    private volatile String activeModId;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Registers a config of the active mod; one of the same file replaces an earlier one. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModConfig config = new ModConfig(type, spec, activeModId());
        synchronized (configs) {
            configs.removeIf(c -> c.getFileName().equals(config.getFileName()));
            configs.add(config);
        }
    }

    /** Internal: the mod being constructed; set by whoever constructs it. */
    public void setActiveModId(String modId) {
        activeModId = modId;
    }

    /** Internal: the mod being constructed. */
    public String activeModId() {
        if (activeModId == null) throw new IllegalStateException("No active mod in the mod-loading context");
        return activeModId;
    }

    /** Internal: (re)loads every registered config from {@code <gamedir>/config}; missing files leave the defaults. */
    public void loadConfigs() {
        List<ModConfig> list;
        synchronized (configs) {
            list = List.copyOf(configs);
        }
        for (ModConfig c : list) c.load(FMLPaths.GAMEDIR.get().resolve("config"));
    }
}
