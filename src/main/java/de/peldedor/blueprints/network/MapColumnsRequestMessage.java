package de.peldedor.blueprints.network;

import de.peldedor.blueprints.table.MapColumnsService;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: the top blocks + biomes of these chunks would be nice. */
public record MapColumnsRequestMessage(long[] chunks) {

    /** A single request carries at most this many chunks; longer arrays are refused on decode. */
    public static final int MAX_CHUNKS = 256;

    public static void encode(MapColumnsRequestMessage msg, FriendlyByteBuf buf) {
        // Encode does not trim. A longer array is sent in full and then refused by the server's
        // decode.
        buf.m_130091_(msg.chunks);
    }

    // The array length is capped by count.
    public static MapColumnsRequestMessage decode(FriendlyByteBuf buf) {
        return new MapColumnsRequestMessage(buf.m_130093_(null, MAX_CHUNKS));
    }

    public static void handle(MapColumnsRequestMessage msg, ServerPlayer player) {
        // The array length is already bounded by decode.
        MapColumnsService.request(player, msg.chunks);
    }
}
