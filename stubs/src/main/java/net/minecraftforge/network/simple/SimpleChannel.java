// Stand-in for Forge 47: SimpleChannel, a channel of indexed messages. Here each message is encoded into a FriendlyByteBuf behind its index byte, decoded again and handled on the other side of the one process (client and integrated server); what the server sends while it handles a client's message reaches the client at its next tick, after the sending call returned.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Registration<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler,
            Optional<NetworkDirection> direction) {}

    /** The messages the client has received, by class name, in order (for the start's output). */
    private static final List<String> CLIENT_RECEIVED = new CopyOnWriteArrayList<>();

    /** Client messages being handled on the server, and server messages held for the client's next tick (kept in order). */
    private static int handlingForClient, heldForClient;

    private final ResourceLocation name;
    private final Map<Integer, Registration<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();

    /** Internal: made by NetworkRegistry.newSimpleChannel. */
    public SimpleChannel(ResourceLocation name) { this.name = name; }

    /**
     * Registers a message type under its index (one byte on the wire). An index or type registered
     * twice fails; an empty direction lets the message travel both ways.
     */
    public synchronized <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer,
            Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException(name + ": message index " + index + " is not a byte");
        if (byIndex.containsKey(index)) throw new IllegalStateException(name + ": message index " + index + " is already taken by " + byIndex.get(index).type().getName());
        if (byType.containsKey(messageType)) throw new IllegalStateException(name + ": message " + messageType.getName() + " is already registered");
        Registration<MSG> r = new Registration<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byIndex.put(index, r);
        byType.put(messageType, r);
    }

    /**
     * Client to server: handled on the server with the server player whose UUID is the local
     * player's as sender. Fails when no client is joined to the running server.
     */
    public <MSG> void sendToServer(MSG message) {
        byte[] data = encode(message, NetworkDirection.PLAY_TO_SERVER);
        UUID local = localPlayerId();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = local == null || server == null ? null : server.m_6846_().m_11259_(local);
        if (sender == null) throw new IllegalStateException(name + ": sendToServer(" + message.getClass().getSimpleName() + ") with no client joined to a running server");
        handlingForClient++;
        try {
            // Handled within this call, unlike Forge, where the message crosses the connection and
            // is handled later on a network thread.
            receive(data, sender);
        } finally {
            handlingForClient--;
        }
    }

    /**
     * Server to client: handled on the client when the target includes the local player; while that
     * player is still connecting, at the first client tick after the join; else dropped. A reply to
     * a client's message, and what follows it, waits for the client's next tick.
     */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG message) {
        byte[] data = encode(message, target.direction());
        UUID local = localPlayerId();
        UUID connecting = Minecraft.m_91087_().connectingInternal();
        // Sends made while a client message is handled, or while a reply is still held, queue for
        // the next client tick, so the client sees them in send order.
        if (local != null && target.includes(local) && handlingForClient + heldForClient > 0) {
            heldForClient++;
            Minecraft.m_91087_().execute(() -> {
                heldForClient--;
                receive(data, null);
            });
        } else if (local != null && target.includes(local)) receive(data, null);
        else if (connecting != null && target.includes(connecting)) Minecraft.m_91087_().execute(() -> receive(data, null));
    }

    @SuppressWarnings("unchecked")
    private synchronized <MSG> Registration<MSG> registration(Class<?> type) {
        Registration<?> r = byType.get(type);
        if (r == null) throw new IllegalArgumentException(name + ": message " + type.getName() + " is not registered");
        return (Registration<MSG>) r;
    }

    /** The index byte, then the message as its encoder writes it. */
    private <MSG> byte[] encode(MSG message, NetworkDirection direction) {
        Registration<MSG> r = registration(message.getClass());
        if (r.direction().isPresent() && r.direction().get() != direction)
            throw new IllegalStateException(name + ": message " + r.type().getName() + " is registered for "
                    + r.direction().get() + " but was sent " + direction);
        ByteBuf raw = Unpooled.buffer();
        raw.writeByte(r.index());
        r.encoder().accept(message, new FriendlyByteBuf(raw));
        byte[] data = new byte[raw.readableBytes()];
        raw.readBytes(data);
        return data;
    }

    /** Decodes the bytes as the receiving side does and runs the handler there. */
    private void receive(byte[] data, @Nullable ServerPlayer sender) {
        ByteBuf raw = Unpooled.wrappedBuffer(data);
        int index = raw.readUnsignedByte();
        Registration<?> r;
        synchronized (this) { r = byIndex.get(index); }
        if (r == null) throw new IllegalStateException(name + ": unknown message index " + index);
        handle(r, new FriendlyByteBuf(raw), sender);
    }

    private <MSG> void handle(Registration<MSG> r, FriendlyByteBuf buf, @Nullable ServerPlayer sender) {
        MSG message = r.decoder().apply(buf);
        if (buf.readableBytes() > 0)
            LOGGER.warn("{}: message {} left {} bytes unread", name, r.type().getSimpleName(), buf.readableBytes());
        if (sender == null) CLIENT_RECEIVED.add(r.type().getSimpleName());
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        r.handler().accept(message, () -> context);
    }

    /** Internal: the names of the messages the client has received so far. */
    public static List<String> clientReceived() {
        return List.copyOf(CLIENT_RECEIVED);
    }

    /** The UUID of the client's local player, or null when no client is joined. */
    @Nullable
    private static UUID localPlayerId() {
        var player = Minecraft.m_91087_().f_91074_;
        return player == null ? null : player.m_20148_();
    }
}
