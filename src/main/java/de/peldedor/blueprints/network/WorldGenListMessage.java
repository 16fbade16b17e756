/*
 * Sends the server's world-generation entries to the client, where the queued task replaces
 * WorldGenClientState.entries with an unmodifiable copy. Both encode and decode cap the count at
 * MAX, so a longer list is cut to its first MAX entries rather than rejected.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.terraform.worldgen.WorldGenClientState;
import de.peldedor.blueprints.terraform.worldgen.WorldGenEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: the list of worldgen entries, capped at {@link #MAX}.
 */
public record WorldGenListMessage(List<WorldGenEntry> entries) {

    private static final int MAX = 20_000;

    public static void encode(WorldGenListMessage msg, FriendlyByteBuf buf) {
        int count = Math.min(MAX, msg.entries.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) msg.entries.get(i).write(buf);
    }

    public static WorldGenListMessage decode(FriendlyByteBuf buf) {
        // Capping again on read bounds the ArrayList's initial capacity even when the count in the
        // buffer exceeds MAX.
        int count = Math.min(MAX, buf.m_130242_());
        List<WorldGenEntry> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) list.add(WorldGenEntry.read(buf));
        return new WorldGenListMessage(list);
    }

    public static void handle(WorldGenListMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> WorldGenClientState.entries = List.copyOf(msg.entries));
        ctx.get().setPacketHandled(true);
    }
}
