package de.peldedor.blueprints.kit;

import de.peldedor.blueprints.job.WorldJobs;

import net.minecraftforge.common.MinecraftForge;

/**
 * Registers the kit runtime: the kit event handlers and the
 * {@code structure_kit} world-job source.
 */
public final class Kits {
    private Kits() {}

    public static void init() {
        // The classes are registered rather than instances, so only their static @SubscribeEvent
        // methods receive events.
        MinecraftForge.EVENT_BUS.register(KitLibrary.class);
        MinecraftForge.EVENT_BUS.register(KitJobs.class);
        MinecraftForge.EVENT_BUS.register(KitPreviews.class);
        WorldJobs.registerSource("structure_kit", KitJobSource::load);
        // Test-only, opt-in via JVM property: the probe class is loaded
        // reflectively only when requested.
        if (Boolean.getBoolean("architect.kitthumbtest")) {
            try {
                Class.forName("de.peldedor.blueprints.gametest.KitThumbProbe")
                        .getMethod("init").invoke(null);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown, so an enabled probe that cannot load stops
                // initialization instead of being ignored.
                throw new IllegalStateException(e);
            }
        }
    }
}
