// Stand-in for Minecraft 1.20.1: ServerPlayer, a player on the server. Knows its server and level; its permission level comes from the server (operators, the single-player owner).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.VanillaEntityTypes;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** server. */
    public final MinecraftServer f_8924_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(VanillaEntityTypes.type("player"), level, profile);
        this.f_8924_ = server;
    }

    /** serverLevel. */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Override
    public int permissionLevel() { return f_8924_.permissionLevel(m_36316_()); }

    /** hasDisconnected: the player has left the server. */
    public boolean m_9232_() { return disconnected; }

    /** Marks the player as gone; set by the player list on logout. */
    public void disconnect() { disconnected = true; }

    @Override
    public String toString() { return "ServerPlayer[" + m_36316_().getName() + "]"; }
}
