// Stand-in for Forge 47: ServerStartedEvent, posted once the server is up. Here MinecraftServer's start and stop post it on MinecraftForge.EVENT_BUS.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
