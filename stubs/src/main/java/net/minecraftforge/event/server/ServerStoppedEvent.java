// Stand-in for Forge 47: ServerStoppedEvent, posted after the server has stopped and saved. Here MinecraftServer's start and stop post it on MinecraftForge.EVENT_BUS.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) { super(server); }
}
