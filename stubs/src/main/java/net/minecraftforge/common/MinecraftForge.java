// Stand-in for Forge 47: MinecraftForge, home of the game event bus. Here EVENT_BUS is one plain EventBus for server and client events.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = new EventBus("forge");

    private MinecraftForge() {}
}
