package de.peldedor.blueprints.kit;

import com.mojang.logging.LogUtils;

import de.peldedor.blueprints.job.WorldJob;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;

/**
 * Packet protocol of the structure-kit tool.
 *
 * <p>Every byte array read off the buffer has a length cap, and every compressed payload is
 * decompressed under an explicit {@link NbtAccounter} budget.
 *
 * <p>Preview requests are handed to the {@link KitPreviews} queue instead of being answered directly.
 *
 * <p>The index is the one large transfer, so it is compressed off the tick thread and sent in parts.
 */
public final class KitNetwork {

    /**
     * Only used by inflate, which logs a payload it cannot read instead of throwing.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Largest part of an index transfer. */
    static final int PART = 900_000;

    /** Cap on the blocks one preview carries back (see {@link #writeBlocks}). */
    public static final int MAX_PREVIEW_BLOCKS = 300_000;

    /** Cap on the compressed payload of an action sent by a client. */
    public static final int MAX_ACTION_BYTES = 32_000;

    /**
     * Set by register; while it is null, send and sendToServer drop the message.
     */
    private static SimpleChannel channel;

    private KitNetwork() {}

    public enum Action { ATTACH, VALIDATE, GROW, BUILD, CANCEL, UNDO, SAVE_BLUEPRINT, SAVE_KIT, SNAP, STATUS, CAPTURE }

    /** @return the next free packet id */
    public static int register(SimpleChannel ch, int firstId) {
        // Ids are handed out in this order, so both sides must call register with the same firstId
        // and the same registration sequence or packets decode as the wrong type.
        channel = ch;
        int id = firstId;
        ch.registerMessage(id++, IndexMessage.class, IndexMessage::encode, IndexMessage::decode,
                IndexMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        ch.registerMessage(id++, PreviewRequest.class, PreviewRequest::encode, PreviewRequest::decode,
                (msg, ctx) -> server(ctx, p -> msg.run(p)), Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(id++, PreviewResponse.class, PreviewResponse::encode, PreviewResponse::decode,
                PreviewResponse::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        ch.registerMessage(id++, ActionMessage.class, ActionMessage::encode, ActionMessage::decode,
                (msg, ctx) -> server(ctx, p -> msg.run(p)), Optional.of(NetworkDirection.PLAY_TO_SERVER));
        ch.registerMessage(id++, ResultMessage.class, ResultMessage::encode, ResultMessage::decode,
                ResultMessage::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        return id;
    }

    /**
     * Runs body on the main thread. The sender is read on the network thread, and a null sender
     * (the packet did not come from a player) makes the packet a no-op while it is still marked
     * handled.
     */
    public static void server(Supplier<NetworkEvent.Context> ctx, Consumer<ServerPlayer> body) {
        ServerPlayer player = ctx.get().getSender();
        ctx.get().enqueueWork(() -> { if (player != null) body.accept(player); });
        ctx.get().setPacketHandled(true);
    }

    static void send(ServerPlayer player, Object msg) {
        if (channel != null) channel.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    /** Client-side send; does nothing before the channel is registered. */
    public static void sendToServer(Object msg) {
        if (channel != null) channel.sendToServer(msg);
    }

    /**
     * The result is raw deflate with no length prefix; inflate is the only reader. An IOException
     * is not expected when writing to memory, so it becomes an unchecked exception.
     */
    public static byte[] deflate(CompoundTag tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes, new Deflater(Deflater.BEST_SPEED)))) {
                NbtIo.m_128941_(tag, out);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a compressed payload under a hard accounting budget. The payload originates from the
     * network — never let a client pick the server's memory budget.
     */
    public static CompoundTag inflate(byte[] data, long budgetBytes) {
        // Any failure, including running past the accounter budget, is logged and yields an empty
        // tag, so callers never see an exception and must accept an empty result.
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
            return NbtIo.m_128934_(in, new NbtAccounter(budgetBytes));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Structure kit: unreadable payload ({})", e.toString());
            return new CompoundTag();
        }
    }

    // ------------------------------------------------------------------ index sync

    /** Pushes the whole index to one player — compressed off the tick thread and sent in parts. */
    public static void sync(ServerPlayer player) {
        send(player.f_8924_, List.of(player), KitLibrary.get().index());
    }

    public static void syncAll(MinecraftServer server) {
        send(server, server.m_6846_().m_11314_(), KitLibrary.get().index());
    }

    /**
     * The list is copied before the async step, because the live player list can change before the
     * tick thread runs the send.
     */
    private static void send(MinecraftServer server, List<ServerPlayer> players, KitIndex index) {
        if (players.isEmpty()) return;
        List<ServerPlayer> targets = List.copyOf(players);
        // index.save() and compression run on the common pool. Only the send goes back to the
        // server thread, so index must tolerate being saved off-thread.
        CompletableFuture.supplyAsync(() -> deflate(index.save())).thenAccept(data -> server.execute(() -> {
            // This is ceiling division, with at least one part so that an empty payload still
            // reaches the client. For example, 1,900,000 bytes gives (1,900,000 + 899,999) /
            // 900,000 = 3 parts.
            int parts = Math.max(1, (data.length + PART - 1) / PART);
            for (ServerPlayer p : targets) {
                // Players who disconnected while compression was running are skipped.
                if (p.m_9232_()) continue;
                for (int i = 0; i < parts; i++) {
                    int from = i * PART;
                    int to = Math.min(data.length, from + PART);
                    send(p, new IndexMessage(i, parts, Arrays.copyOfRange(data, from, to)));
                }
            }
        }));
    }

    public record IndexMessage(int part, int parts, byte[] data) {

        public static void encode(IndexMessage m, FriendlyByteBuf buf) {
            buf.m_130130_(m.part);
            buf.m_130130_(m.parts);
            buf.m_130087_(m.data);
        }

        public static IndexMessage decode(FriendlyByteBuf buf) {
            // The cap leaves 16 bytes of slack over PART. Any part larger than that fails to
            // decode.
            return new IndexMessage(buf.m_130242_(), buf.m_130242_(), buf.m_130101_(PART + 16));
        }

        public static void handle(IndexMessage m, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> KitClient.receiveIndexPart(m.part, m.parts, m.data));
            ctx.get().setPacketHandled(true);
        }
    }

    // ------------------------------------------------------------------ previews (async, NBT)

    /**
     * A piece and its placement, sent toward the server. {@code id} is echoed in the reply so the
     * client can match it to its request.
     */
    public record PreviewRequest(int id, PieceRef ref, KitTransform transform, KitOptions options) {

        public static void encode(PreviewRequest m, FriendlyByteBuf buf) {
            buf.m_130130_(m.id);
            m.ref.write(buf);
            buf.m_130079_(m.transform.save());
            m.options.write(buf);
        }

        public static PreviewRequest decode(FriendlyByteBuf buf) {
            int id = buf.m_130242_();
            PieceRef ref = PieceRef.read(buf);
            // A missing transform tag falls back to whatever KitTransform.load makes of an empty
            // tag.
            CompoundTag t = buf.m_130260_();
            return new PreviewRequest(id, ref, KitTransform.load(t == null ? new CompoundTag() : t), KitOptions.read(buf));
        }

        /** Handed to the preview queue. */
        void run(ServerPlayer player) { KitPreviews.enqueue(player, this); }

        /** Builds the placement, packs the blocks and sends them back. */
        void answer(ServerPlayer player) {
            KitPlacer.Result r = KitService.preview(player, ref, transform, options);
            CompoundTag out = new CompoundTag();
            out.m_128365_("Ref", ref.save());
            out.m_128365_("T", transform.save());
            // A null preview result is sent as a refusal, not as an empty placement.
            if (r != null) writeBlocks(out, r);
            else out.m_128379_("Refused", true);
            // The queue is told about every answer, refusals included.
            KitPreviews.answered(player, id, out);
            send(player, new PreviewResponse(id, deflate(out)));
        }

        /**
         * A refusal marked as busy. Still sent, so the client's pending request gets a reply.
         */
        void busy(ServerPlayer player) {
            // This has the same shape as answer's refusal, with Busy added, so the client can tell
            // a queue rejection from a refusal by the service.
            CompoundTag out = new CompoundTag();
            out.m_128365_("Ref", ref.save());
            out.m_128365_("T", transform.save());
            out.m_128379_("Refused", true);
            out.m_128379_("Busy", true);
            KitPreviews.answered(player, id, out);
            send(player, new PreviewResponse(id, deflate(out)));
        }
    }

    /** Palette-compressed placement, capped. {@code out} is {@code Palette/Pos/State/Overflow/Entities/Loot}. */
    static void writeBlocks(CompoundTag out, KitPlacer.Result r) {
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag palette = new ListTag();
        // Only the first n entries in map iteration order are sent. Which blocks are dropped above
        // the cap depends on that order.
        int n = Math.min(r.blocks().size(), MAX_PREVIEW_BLOCKS);
        long[] pos = new long[n];
        int[] states = new int[n];
        int i = 0;
        for (var e : r.blocks().long2ObjectEntrySet()) {
            if (i >= n) break;
            pos[i] = e.getLongKey();
            // Each distinct state is added to the palette once, and its index is its position in
            // the list. For example, the states A, B, A give palette [A, B] and State [0, 1, 0].
            states[i] = index.computeIfAbsent(e.getValue(), s -> {
                palette.add(NbtUtils.m_129202_(s));
                return palette.size() - 1;
            });
            i++;
        }
        out.m_128365_("Palette", palette);
        out.m_128388_("Pos", pos);
        out.m_128385_("State", states);
        // Overflow is set when the placer already overflowed or when this method truncated the
        // blocks at MAX_PREVIEW_BLOCKS.
        out.m_128379_("Overflow", r.overflow() || r.blocks().size() > n);
        // Entity ids and positions.
        ListTag ents = new ListTag();
        for (CaptureLevel.CapturedEntity ce : r.entities()) {
            CompoundTag et = new CompoundTag();
            et.m_128359_("Id", ce.nbt().m_128461_("id"));
            et.m_128347_("X", ce.pos().f_82479_);
            et.m_128347_("Y", ce.pos().f_82480_);
            et.m_128347_("Z", ce.pos().f_82481_);
            ents.add(et);
        }
        out.m_128365_("Entities", ents);
        // Positions of block entities that carry a loot table.
        out.m_128388_("Loot", r.blockEntities().long2ObjectEntrySet().stream()
                .filter(e -> e.getValue().m_128441_("LootTable"))
                .mapToLong(Long2ObjectMap.Entry::getLongKey).toArray());
    }

    public record PreviewResponse(int id, byte[] data) {

        public static void encode(PreviewResponse m, FriendlyByteBuf buf) {
            buf.m_130130_(m.id);
            buf.m_130087_(m.data);
        }

        public static PreviewResponse decode(FriendlyByteBuf buf) {
            // A response larger than 1 MiB compressed fails to decode on the client.
            return new PreviewResponse(buf.m_130242_(), buf.m_130101_(1 << 20));
        }

        public static void handle(PreviewResponse m, Supplier<NetworkEvent.Context> ctx) {
            // The 256 MiB budget bounds the inflated size of a preview, whatever the compressed
            // size.
            ctx.get().enqueueWork(() -> KitClient.receivePreview(m.id, inflate(m.data, 256L << 20)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Unpacks the blocks written by {@link #writeBlocks}; entries with an unknown palette index are skipped. */
    public static List<KitClient.Block> readBlocks(CompoundTag in) {
        // Type 10 selects compound entries, so palette entries of any other type are ignored.
        ListTag pt = in.m_128437_("Palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < pt.size(); i++) {
            palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), pt.m_128728_(i)));
        }
        long[] pos = in.m_128467_("Pos");
        int[] states = in.m_128465_("State");
        List<KitClient.Block> out = new ArrayList<>(pos.length);
        // If Pos and State have different lengths, the extra entries of the longer array are
        // ignored.
        for (int i = 0; i < pos.length && i < states.length; i++) {
            if (states[i] >= 0 && states[i] < palette.size()) {
                out.add(new KitClient.Block(BlockPos.m_122022_(pos[i]), palette.get(states[i])));
            }
        }
        return out;
    }

    // ------------------------------------------------------------------ actions and their result

    /** A client action with a compressed NBT payload; the result comes back as a {@link ResultMessage}. */
    public record ActionMessage(int id, Action action, byte[] payload) {

        public static void encode(ActionMessage m, FriendlyByteBuf buf) {
            buf.m_130130_(m.id);
            buf.m_130068_(m.action);
            buf.m_130087_(m.payload);
        }

        public static ActionMessage decode(FriendlyByteBuf buf) {
            // A payload over MAX_ACTION_BYTES fails decoding before inflate is ever reached.
            return new ActionMessage(buf.m_130242_(), buf.m_130066_(Action.class), buf.m_130101_(MAX_ACTION_BYTES));
        }

        void run(ServerPlayer player) {
            // An unreadable payload or one over budget reaches the handler as an empty tag.
            CompoundTag in = inflate(payload, 8L << 20);
            KitServerActions.handle(player, id, action, in);
        }
    }

    public record ResultMessage(int id, Action action, boolean ok, Component message, byte[] payload) {

        public static void encode(ResultMessage m, FriendlyByteBuf buf) {
            buf.m_130130_(m.id);
            buf.m_130068_(m.action);
            buf.writeBoolean(m.ok);
            buf.m_130083_(m.message);
            buf.m_130087_(m.payload);
        }

        public static ResultMessage decode(FriendlyByteBuf buf) {
            return new ResultMessage(buf.m_130242_(), buf.m_130066_(Action.class), buf.readBoolean(),
                    buf.m_130238_(), buf.m_130101_(1 << 20));
        }

        public static void handle(ResultMessage m, Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> KitClient.receiveResult(m.id, m.action, m.ok, m.message, inflate(m.payload, 64L << 20)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * The data is compressed on the calling thread.
     */
    public static void reply(ServerPlayer player, int id, Action action, boolean ok, Component message, CompoundTag data) {
        send(player, new ResultMessage(id, action, ok, message, deflate(data)));
    }

    /** Pushes the owner's job and undo status, if the owner is online. */
    public static void sendStatus(MinecraftServer server, UUID owner) {
        sendStatus(server, owner, "");
    }

    /**
     * @param event a marker for the client, empty for a plain status update
     */
    public static void sendStatus(MinecraftServer server, UUID owner, String event) {
        // An owner who is not online gets nothing, and no status is queued for later.
        ServerPlayer player = server.m_6846_().m_11259_(owner);
        if (player == null) return;
        CompoundTag t = new CompoundTag();
        WorldJob job = KitJobs.running(server, owner);
        t.m_128379_("Running", job != null);
        if (job != null && job.source instanceof KitJobSource s) {
            // progress() is scaled to a whole percent. For example, 0.456 becomes 46.
            t.m_128405_("Percent", (int) Math.round(job.progress() * 100.0));
            t.m_128405_("Placed", job.placed());
            t.m_128405_("Total", s.total());
            // Percent, Placed, Total and Undo are only written for a running job with a
            // KitJobSource. In any other case the client sees Running alone.
            t.m_128379_("Undo", s.kind == KitJobSource.Kind.UNDO);
        }
        KitJobs.UndoRecord r = KitJobs.get(server).undoRecord(owner);
        t.m_128405_("UndoBlocks", r == null ? 0 : r.changes().size());
        t.m_128359_("Event", event);
        // Id -1 marks an unsolicited status push rather than a reply to a client request.
        reply(player, -1, Action.STATUS, true, Component.m_237119_(), t);
    }

    static ListTag strings(List<String> list) {
        ListTag l = new ListTag();
        for (String s : list) l.add(StringTag.m_129297_(s));
        return l;
    }
}
