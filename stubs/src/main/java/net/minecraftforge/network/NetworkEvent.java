// Stand-in for Forge 47: NetworkEvent and its Context, what a message handler learns about the packet it handles. Here one thread runs client and integrated server, so queued work runs at once.
package net.minecraftforge.network;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * Forge's Context.enqueueWork returns a CompletableFuture; here it returns nothing.
 */
public class NetworkEvent {
    private NetworkEvent() {}

    /** The context a handler gets: the sending player (server side only) and the work queue. */
    public static class Context {
        @Nullable
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** Internal: made by SimpleChannel for each delivered message. */
        public Context(@Nullable ServerPlayer sender) { this.sender = sender; }

        /** The server player that sent the message; null for a message that reached the client. */
        @Nullable
        public ServerPlayer getSender() { return sender; }

        /** Runs the task on the receiving side's main thread: the one game thread, so right away. */
        public void enqueueWork(Runnable task) { task.run(); }

        public void setPacketHandled(boolean handled) { this.packetHandled = handled; }
    }
}
