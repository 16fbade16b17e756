/*
 * Asks the server to place a library blueprint. encode writes the id, origin and quarter turns,
 * and decode reads them in the same order. handle places the blueprint only when the id resolves
 * in BlueprintLibrary and the item from m_21205_ is a BlueprintItem.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.library.BlueprintLibrary;
import de.peldedor.blueprints.library.BlueprintPlacer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: place the blueprint with this id at the given origin. */
public record PlaceBlueprintMessage(String id, BlockPos origin, int quarterTurns) {

    public static void encode(PlaceBlueprintMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.id);
        buf.m_130064_(msg.origin);
        buf.m_130130_(msg.quarterTurns);
    }

    public static PlaceBlueprintMessage decode(FriendlyByteBuf buf) {
        return new PlaceBlueprintMessage(buf.m_130277_(), buf.m_130135_(), buf.m_130242_());
    }

    public static void handle(PlaceBlueprintMessage msg, ServerPlayer player) {
        Blueprint blueprint = BlueprintLibrary.get(msg.id);
        // An unknown id or any other item drops the request without telling the player.
        if (blueprint != null && player.m_21205_().m_41720_() instanceof BlueprintItem) {
            BlueprintPlacer.place(player, blueprint, msg.origin, msg.quarterTurns);
        }
    }
}
