package de.peldedor.blueprints.client.spawn;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

/** Registers the client listeners of the spawn planner's ghost overlay. */
public final class SpawnClient {

    private SpawnClient() {}

    public static void init() {
        // Ghosts are dropped on logout so dummies bound to the old level are not reused.
        MinecraftForge.EVENT_BUS.addListener(SpawnGhosts::onRenderLevel);
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> SpawnGhosts.clear());
    }
}
