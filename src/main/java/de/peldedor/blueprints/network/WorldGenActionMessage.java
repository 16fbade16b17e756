/*
 * Carries a client's world-generation request to the server and dispatches it by action to
 * WorldGenService; the body stays NBT until handle turns it into a WorldGenRequest. encode and
 * decode must keep the same field order: action, request id, request tag.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.terraform.worldgen.WorldGenRequest;
import de.peldedor.blueprints.terraform.worldgen.WorldGenService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client → server world-generation request: list the entries, render a
 * preview, or start a job. The request body travels as NBT
 * ({@link WorldGenRequest}).
 */
public record WorldGenActionMessage(Action action, int requestId, CompoundTag request) {

    public enum Action {
        LIST, PREVIEW, START
    }

    public static void encode(WorldGenActionMessage msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.requestId);
        buf.m_130079_(msg.request);
    }

    public static WorldGenActionMessage decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        int requestId = buf.m_130242_();
        CompoundTag tag = buf.m_130260_();
        // A null tag is replaced by an empty CompoundTag, so handle never passes null to
        // WorldGenRequest.load.
        return new WorldGenActionMessage(action, requestId,
                tag != null ? tag : new CompoundTag());
    }

    public static void handle(WorldGenActionMessage msg, ServerPlayer player) {
        switch (msg.action) {
            case LIST -> WorldGenService.sendList(player);
            // Only PREVIEW passes requestId on, and WorldGenPreviewMessage carries a requestId
            // back to the client; LIST ignores the request body.
            case PREVIEW -> WorldGenService.preview(player,
                    WorldGenRequest.load(msg.request), msg.requestId);
            case START -> WorldGenService.start(player,
                    WorldGenRequest.load(msg.request));
        }
    }
}
