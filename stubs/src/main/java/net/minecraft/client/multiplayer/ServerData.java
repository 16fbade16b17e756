// Stand-in for Minecraft 1.20.1: a multiplayer server's entry. Never handed out here: the client plays single-player.
package net.minecraft.client.multiplayer;

public class ServerData {
    /** ip: the server's address. */
    public final String f_105363_;

    /**
     * Takes only the address; the real constructor also takes a name and a LAN flag.
     */
    public ServerData(String ip) {
        this.f_105363_ = ip;
    }
}
