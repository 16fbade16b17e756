// Stand-in for Minecraft 1.20.1: PlayerList, the players on a server and its operators (with their permission levels).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Callers cannot change the list through this view; Minecraft's getPlayers returns its own
     * mutable list.
     */
    private final List<ServerPlayer> view = Collections.unmodifiableList(players);
    private final Map<UUID, ServerPlayer> byId = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** getServer. */
    public MinecraftServer m_7873_() { return server; }

    /** getPlayers: the players online, in login order (a live, read-only view). */
    public List<ServerPlayer> m_11314_() { return view; }

    /** getPlayer by id, or null when not online. */
    @Nullable
    public ServerPlayer m_11259_(UUID id) { return byId.get(id); }

    /** Adds a player that logged in. */
    public void add(ServerPlayer player) {
        players.add(player);
        byId.put(player.m_20148_(), player);
    }

    /** Removes a player that logged out. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        byId.remove(player.m_20148_(), player);
    }

    /** Makes a profile an operator with a permission level (1-4); 0 removes it. */
    public void op(GameProfile profile, int level) {
        if (level <= 0) ops.remove(profile.getId());
        else ops.put(profile.getId(), Math.min(level, 4));
    }

    /** The operator level of a profile, 0 for non-operators. */
    public int opLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
}
