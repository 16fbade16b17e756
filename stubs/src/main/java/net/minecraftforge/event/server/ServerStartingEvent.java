// Stand-in for Forge 47: ServerStartingEvent, posted before the worlds tick. Here MinecraftServer's start and stop post it on MinecraftForge.EVENT_BUS.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) { super(server); }
}
