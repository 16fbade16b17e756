/*
 * Reports terraform job progress to the client as a running flag and four integers, written and
 * read in the same order. handle stores the whole message in TerraformClientState.status on the
 * client work queue.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.terraform.TerraformClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record TerraformStatusMessage(boolean running, int percent, int placed, int total, int undoBlocks) {

    public static void encode(TerraformStatusMessage msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.running);
        buf.m_130130_(msg.percent);
        buf.m_130130_(msg.placed);
        buf.m_130130_(msg.total);
        buf.m_130130_(msg.undoBlocks);
    }

    public static TerraformStatusMessage decode(FriendlyByteBuf buf) {
        return new TerraformStatusMessage(buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(TerraformStatusMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // Each message replaces the previous status as a whole; fields are never merged across
        // messages.
        ctx.get().enqueueWork(() -> TerraformClientState.status = msg);
        ctx.get().setPacketHandled(true);
    }
}
