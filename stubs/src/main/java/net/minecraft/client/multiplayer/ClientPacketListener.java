// Stand-in for Minecraft 1.20.1: the client's connection to the server. Here it only stands for "connected": Minecraft hands one out while the client is in a world (messages go through the mod's channel in one process).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

public class ClientPacketListener {
    private final Minecraft minecraft;

    /**
     * Keeps no network connection, unlike the real listener.
     */
    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The client this connection belongs to. */
    public Minecraft minecraft() { return minecraft; }
}
