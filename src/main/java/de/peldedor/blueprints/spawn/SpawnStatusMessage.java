/*
 * Carries spawn status from server to client: encode writes three booleans, four ints and a text
 * component in a fixed order, decode reads them back in that same order, and handle stores the
 * result in SpawnClientState on the client's main thread.
 */
package de.peldedor.blueprints.spawn;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/** Spawn status sent to the client and stored in {@link SpawnClientState}. */
public record SpawnStatusMessage(boolean allowed, boolean op, boolean rawNbt, int maxPerAction,
                                 int undoAvailable, int action, int spawned,
                                 Component message) {
    public static void encode(SpawnStatusMessage msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.allowed);
        buf.writeBoolean(msg.op);
        buf.writeBoolean(msg.rawNbt);
        buf.m_130130_(msg.maxPerAction);
        buf.m_130130_(msg.undoAvailable);
        buf.m_130130_(msg.action);
        buf.m_130130_(msg.spawned);
        buf.m_130083_(msg.message);
    }

    public static SpawnStatusMessage decode(FriendlyByteBuf buf) {
        // Reads must mirror encode's order exactly; the four ints share one type, so swapping two
        // would silently misassign them.
        return new SpawnStatusMessage(buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                buf.m_130238_());
    }

    public static void handle(SpawnStatusMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs this on the main thread rather than the network thread, so the shared
        // client fields change there.
        ctx.get().enqueueWork(() -> {
            de.peldedor.blueprints.spawn.SpawnClientState.status = msg;
            de.peldedor.blueprints.spawn.SpawnClientState.updates++;
        });
        ctx.get().setPacketHandled(true);
    }
}
