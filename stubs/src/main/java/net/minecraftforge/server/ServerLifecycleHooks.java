// Stand-in for Forge 47: ServerLifecycleHooks, access to the running server. Here the server sets itself on start and clears itself on stop.
package net.minecraftforge.server;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {}

    /** The running server, or null when none runs. */
    @Nullable
    public static MinecraftServer getCurrentServer() { return currentServer; }

    /** Internal: set by the server when it starts (null when it has stopped). */
    public static void setCurrentServer(@Nullable MinecraftServer server) { currentServer = server; }
}
