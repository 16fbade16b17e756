/*
 * Sends a capped lock list and an action result key to the client, which stores an unmodifiable
 * copy of the list and updates the shown result unless the key is empty.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.terraform.lock.LockClientState;
import de.peldedor.blueprints.terraform.lock.LockInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: lock list of the dimension (for the current player) + result text of the last action. */
public record LockListMessage(List<LockInfo> locks, String result) {

    /**
     * Both sides cap the lock count at this value: with 5000 locks only the first 4096 are
     * written.
     */
    private static final int MAX = 4096;

    public static void encode(LockListMessage msg, FriendlyByteBuf buf) {
        int n = Math.min(MAX, msg.locks.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            msg.locks.get(i).write(buf);
        }
        // The result key is written with a 128 limit, and decode reads it with the same limit.
        buf.m_130072_(msg.result, 128);
    }

    public static LockListMessage decode(FriendlyByteBuf buf) {
        // Capping the read count bounds the list allocation even if the count prefix is larger.
        int n = Math.min(MAX, buf.m_130242_());
        List<LockInfo> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(LockInfo.read(buf));
        }
        return new LockListMessage(list, buf.m_130136_(128));
    }

    public static void handle(LockListMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            LockClientState.locks = List.copyOf(msg.locks);
            // An empty result keeps the last shown one.
            if (!msg.result.isEmpty()) {
                LockClientState.lastResult = msg.result;
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
