/*
 * Sends the catalogue of blueprint summaries to the client, which replaces its stored list on the
 * main thread.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.client.ClientBlueprints;
import de.peldedor.blueprints.library.Blueprint;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The library catalogue for the client. */
public record BlueprintListMessage(List<Blueprint.Info> infos) {

    public static void encode(BlueprintListMessage msg, FriendlyByteBuf buf) {
        // Each info is written as id, name, builtin flag and the three sizes; decode must read the
        // fields in exactly this order.
        buf.m_236828_(msg.infos, (b, info) -> {
            b.m_130070_(info.id());
            b.m_130070_(info.name());
            b.writeBoolean(info.builtin());
            b.m_130130_(info.sizeX());
            b.m_130130_(info.sizeY());
            b.m_130130_(info.sizeZ());
        });
    }

    public static BlueprintListMessage decode(FriendlyByteBuf buf) {
        // Constructor arguments are evaluated left to right, so these reads match the write order
        // above.
        return new BlueprintListMessage(buf.m_236845_(b ->
                new Blueprint.Info(b.m_130277_(), b.m_130277_(), b.readBoolean(),
                        b.m_130242_(), b.m_130242_(), b.m_130242_())));
    }

    public static void handle(BlueprintListMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // The list update runs only on the client.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientBlueprints.setList(msg.infos)));
        ctx.get().setPacketHandled(true);
    }
}
