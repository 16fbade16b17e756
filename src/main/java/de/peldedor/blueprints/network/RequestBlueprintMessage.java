/*
 * Client request for one blueprint's data. The server answers with a BlueprintDataMessage sent
 * only to the requesting player over BlueprintsNetwork.CHANNEL.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.library.BlueprintLibrary;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** Client to server: send me the data of this blueprint. */
public record RequestBlueprintMessage(String id) {

    public static void encode(RequestBlueprintMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.id);
    }

    public static RequestBlueprintMessage decode(FriendlyByteBuf buf) {
        return new RequestBlueprintMessage(buf.m_130277_());
    }

    public static void handle(RequestBlueprintMessage msg, ServerPlayer player) {
        Blueprint blueprint = BlueprintLibrary.get(msg.id);
        // An id missing from the library gets no reply at all, not even an error.
        if (blueprint != null) {
            BlueprintsNetwork.CHANNEL.send(
                    PacketDistributor.PLAYER.with(() -> player),
                    BlueprintDataMessage.of(blueprint));
        }
    }
}
