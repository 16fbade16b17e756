// Stand-in for Forge 47: OnDatapackSyncEvent, posted when data packs are sent to one joining player or (player null) to all after a reload. Here the server posts it.
package net.minecraftforge.event;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.eventbus.api.Event;

public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    @Nullable private final ServerPlayer player;

    public OnDatapackSyncEvent(PlayerList playerList, @Nullable ServerPlayer player) {
        this.playerList = playerList;
        this.player = player;
    }

    public PlayerList getPlayerList() { return playerList; }

    /** The one player synced, or null when every player is. */
    @Nullable
    public ServerPlayer getPlayer() { return player; }
}
