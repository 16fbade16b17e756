package de.peldedor.blueprints.network;

import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.library.BlueprintCapture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Request to capture a blueprint with the given name from the three selected corners. */
public record CaptureBlueprintMessage(String name, BlockPos first, BlockPos second, BlockPos third) {

    /** Writes the message to the buffer. */
    public static void encode(CaptureBlueprintMessage msg, FriendlyByteBuf buf) {
        // The field order and the 64 limit must match decode, which reads the name first and then
        // the three corners.
        buf.m_130072_(msg.name, 64);
        buf.m_130064_(msg.first);
        buf.m_130064_(msg.second);
        buf.m_130064_(msg.third);
    }

    /** Reads the message from the buffer. */
    public static CaptureBlueprintMessage decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the three positions come back in the order
        // they were written.
        return new CaptureBlueprintMessage(buf.m_130136_(64), buf.m_130135_(), buf.m_130135_(), buf.m_130135_());
    }

    /** Server side: captures only while the player holds a blueprint in the main hand. */
    public static void handle(CaptureBlueprintMessage msg, ServerPlayer player) {
        if (!(player.m_21205_().m_41720_() instanceof BlueprintItem)) return;
        BlueprintCapture.capture(player, msg.name, msg.first, msg.second, msg.third);
    }
}
