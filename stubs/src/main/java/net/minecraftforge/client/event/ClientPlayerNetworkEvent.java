// Stand-in for Forge 47: ClientPlayerNetworkEvent, the client's connection events. Here LoggingOut is posted on MinecraftForge.EVENT_BUS when the local player leaves the world.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public ClientPlayerNetworkEvent() {}

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {}
    }
}
