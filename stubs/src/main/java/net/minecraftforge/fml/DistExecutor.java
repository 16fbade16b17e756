// Stand-in for Forge 47: DistExecutor, runs code only on one physical side. Here the process is a client with an integrated server, so CLIENT code runs.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;

public final class DistExecutor {
    private DistExecutor() {}

    /** Runs the supplied runnable when this process is on {@code dist} (always a client here). */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == Dist.CLIENT) toRun.get().run();
    }
}
