// Stand-in for Forge 47: FMLJavaModLoadingContext, the loading context of a Java mod and its mod event bus. Here one context: it finds and constructs the @Mod classes and fires the mod-bus registration and creative-tab events.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

public class FMLJavaModLoadingContext {
    /**
     * One shared context and bus for every mod, unlike Forge, where each mod has its own context
     * and mod event bus.
     */
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();

    private final IEventBus modEventBus = new EventBus("mod");
    private final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabContents = new LinkedHashMap<>();

    private FMLJavaModLoadingContext() {}

    public static FMLJavaModLoadingContext get() { return INSTANCE; }

    /** The mod event bus (one for all mods here). */
    public IEventBus getModEventBus() { return modEventBus; }

    /**
     * Internal: the {@link Mod} classes in the class-path roots that hold a META-INF/mods.toml
     * (folders or jars), skipping the stand-in packages.
     */
    public static List<Class<?>> findModClasses() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = FMLJavaModLoadingContext.class.getClassLoader();
        List<Class<?>> out = new ArrayList<>();
        try {
            Enumeration<URL> tomls = loader.getResources("META-INF/mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                Path root = rootOf(url);
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                        String name = root.relativize(p).toString().replace('\\', '/');
                        name = name.substring(0, name.length() - 6).replace('/', '.');
                        if (name.startsWith("net.minecraft") || name.startsWith("com.mojang") || name.endsWith("-info")) continue;
                        try {
                            Class<?> c = Class.forName(name, false, loader);
                            if (c.isAnnotationPresent(Mod.class) && !out.contains(c)) out.add(c);
                        } catch (ClassNotFoundException | LinkageError ignored) {
                            // not loadable here: not a mod class
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot scan the class path for mods", e);
        }
        return out;
    }

    /** The class-path root (folder, or a jar's zip file system root) holding this META-INF/mods.toml. */
    private static Path rootOf(URL modsToml) {
        return ModList.toPath(modsToml).getParent().getParent();
    }

    /**
     * Internal: constructs a {@link Mod} class the way the loader does: adds the mod to the
     * ModList, makes it the active mod of the ModLoadingContext (for its configs) and calls its
     * no-argument constructor. Returns the instance.
     */
    public Object constructMod(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " is not a @Mod class");
        ModList.get().addMod(mod.value(), modClass);
        ModLoadingContext.get().setActiveModId(mod.value());
        try {
            Constructor<?> ctor = modClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (InvocationTargetException e) {
            // Rethrows the constructor's own exception, where Forge reports a failed mod
            // construction as a ModLoadingException.
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    /**
     * Internal: posts a RegisterEvent on the mod bus for every registry (blocks first, then
     * items, then the rest in creation order), so the DeferredRegisters register their entries
     * and their RegistryObjects resolve.
     */
    public void fireRegistration() {
        List<Registry<?>> order = new ArrayList<>();
        order.add(BuiltInRegistries.f_256975_);
        order.add(BuiltInRegistries.f_257033_);
        for (Registry<?> r : Registry.all()) if (!order.contains(r)) order.add(r);
        for (Registry<?> r : order) modEventBus.post(new net.minecraftforge.registries.RegisterEvent(r.key()));
    }

    /**
     * Internal: posts a BuildCreativeModeTabContentsEvent on the mod bus for every tab in
     * CreativeModeTabs and keeps what was accepted (see {@link #tabContents}). Returns it.
     */
    public Map<ResourceKey<CreativeModeTab>, List<ItemStack>> fireCreativeTabs() {
        synchronized (tabContents) {
            tabContents.clear();
            for (ResourceKey<CreativeModeTab> key : CreativeModeTabs.keys()) {
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(key);
                modEventBus.post(event);
                tabContents.put(key, List.copyOf(event.items()));
            }
            return Collections.unmodifiableMap(new LinkedHashMap<>(tabContents));
        }
    }

    /** Internal: the mod items in a tab after {@link #fireCreativeTabs} (empty before). */
    public List<ItemStack> tabContents(ResourceKey<CreativeModeTab> tab) {
        synchronized (tabContents) {
            return tabContents.getOrDefault(tab, List.of());
        }
    }
}
