package de.peldedor.blueprints.client.spawn;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraftforge.fml.ModList;

/**
 * Opens the trader designer of the {@code kobasetraders} mod. There is no compile-time dependency on
 * that mod, so the call goes out by reflection and does nothing when the mod or its API is absent.
 *
 * The method names in {@code METHODS} are tried in order; a static method taking
 * {@code (Screen, BlockPos)} or just {@code (BlockPos)} is accepted.
 */
final class TraderHook {
    private TraderHook() {}

    static final String MOD_ID = "kobasetraders";

    private static final String API = "de.peldedor.traders.api.TraderApi";
    /**
     * Names are tried one at a time and the first static match wins, so this order sets priority
     * among overloads with different names.
     */
    private static final String[] METHODS = {"openTraderDesigner", "openTraderEditor", "openDesigner", "createTrader"};

    static boolean loaded() {
        return ModList.get() != null && ModList.get().isLoaded(MOD_ID);
    }

    /** Tries to open the designer over {@code parent}; {@code false} means the mod (or its API) is not here. */
    static boolean open(Screen parent, BlockPos pos) {
        // Skips reflection when the mod is not loaded, so the API class is never looked up in that
        // case.
        if (!loaded()) {
            return false;
        }
        try {
            Class<?> api = Class.forName(API);
            for (String name : METHODS) {
                for (Method m : api.getMethods()) {
                    Class<?>[] p = m.getParameterTypes();
                    if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) {
                        continue;
                    }
                    // The parent parameter may be declared as Screen or any supertype of it.
                    if (p.length == 2 && p[0].isAssignableFrom(Screen.class) && p[1] == BlockPos.class) {
                        m.invoke(null, parent, pos);
                        return true;
                    }
                    if (p.length == 1 && p[0] == BlockPos.class) {
                        m.invoke(null, pos);
                        return true;
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // Absent or incompatible API: treated like an absent mod.
        }
        return false;
    }
}
