// Stand-in for Forge 47: ServerStoppingEvent, posted when the server begins to stop. Here MinecraftServer's start and stop post it on MinecraftForge.EVENT_BUS.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) { super(server); }
}
