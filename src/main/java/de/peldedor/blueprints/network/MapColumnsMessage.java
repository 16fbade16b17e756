/*
 * Carries sampled chunk columns from server to client. Chunk.of turns a MapColumns sample into
 * per-column arrays, or into an unknown entry when the sample is null. encode writes the
 * dimension, then the whole chunk list as one DEFLATE-compressed block, and decode reads it back
 * in the same field order. Each known chunk carries its own palette of top block states and biome
 * names, and its columns store indexes into that palette. decode keeps at most MAX_CHUNKS chunks
 * and drops every chunk of a packet whose stream fails, and handle queues the result for the
 * replaceable clientHandler.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.table.MapColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

/**
 * Heightmap columns from the server, answering a
 * {@link MapColumnsRequestMessage}, sampled via {@link MapColumns}.
 *
 * <p>A chunk without data is answered with an "unknown" entry
 * ({@code heights == null}).
 */
public record MapColumnsMessage(String dimension, List<Chunk> chunks) {

    /** One answered chunk. {@code heights == null} = not known server-side. */
    public record Chunk(long pos, @Nullable short[] heights, @Nullable BlockState[] tops,
                        @Nullable ResourceLocation[] biomes, @Nullable byte[] water) {
        /**
         * A chunk counts as known only by having a heights array, yet encode then reads tops,
         * biomes and water for all 256 columns, so a known chunk needs all four arrays.
         */
        public boolean known() { return heights != null; }
        public static Chunk unknown(long pos) { return new Chunk(pos, null, null, null, null); }
        /**
         * A biome entry that is null, or whose key lookup yields nothing, becomes a null name; the
         * heights, tops and water arrays are passed on from the sample as they are.
         */
        public static Chunk of(long pos, @Nullable MapColumns.Sample s) {
            if (s == null) return unknown(pos);
            ResourceLocation[] b = new ResourceLocation[256];
            for (int i = 0; i < 256; i++) {
                var h = s.biomes[i];
                b[i] = h == null ? null : h.m_203543_().map(ResourceKey::m_135782_).orElse(null);
            }
            return new Chunk(pos, s.heights, s.tops, b, s.water);
        }
    }

    /** A single message carries at most this many chunks. */
    public static final int MAX_CHUNKS = 64;

    /** Client handler; a no-op by default. */
    public static volatile Consumer<MapColumnsMessage> clientHandler = m -> {};

    public static void encode(MapColumnsMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.dimension);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(bytes))) {
            out.writeInt(msg.chunks.size());
            for (Chunk c : msg.chunks) {
                out.writeLong(c.pos);
                // An unknown chunk costs only its position and a false flag, and decode rebuilds
                // it with Chunk.unknown.
                out.writeBoolean(c.known());
                if (!c.known()) continue;
                // Per-chunk palette: each distinct top block and biome is written
                // once and columns refer to them by index; unknown columns cost
                // just the height.
                Map<BlockState, Integer> states = new HashMap<>();
                Map<ResourceLocation, Integer> biomes = new HashMap<>();
                List<BlockState> stateList = new ArrayList<>();
                List<ResourceLocation> biomeList = new ArrayList<>();
                // Each column's palette indexes, or -1 when the column has a height of -32768 or a
                // null top.
                int[] si = new int[256], bi = new int[256];
                for (int i = 0; i < 256; i++) {
                    if (c.heights[i] == -32768 || c.tops[i] == null) { si[i] = -1; bi[i] = -1; continue; }
                    // Indexes are handed out in order of first sight, so tops of stone, stone,
                    // grass give the palette [stone, grass] and si values 0, 0, 1.
                    si[i] = states.computeIfAbsent(c.tops[i], k -> { stateList.add(k); return stateList.size() - 1; });
                    var b = c.biomes[i];
                    bi[i] = b == null ? -1 : biomes.computeIfAbsent(b, k -> { biomeList.add(k); return biomeList.size() - 1; });
                }
                // Both palettes fill from at most 256 columns, so their sizes always fit the
                // 16-bit count that decode reads back as unsigned.
                out.writeShort(stateList.size());
                for (var s : stateList) out.writeInt(Block.m_49956_(s));
                out.writeShort(biomeList.size());
                for (var b : biomeList) out.writeUTF(b.toString());
                for (int i = 0; i < 256; i++) {
                    // A column with height -32768 writes only that height, and decode reads
                    // nothing more for it. A column with a height but a null top still writes -1
                    // as its top index, and decode turns that back into height -32768.
                    out.writeShort(c.heights[i]);
                    if (c.heights[i] == -32768) continue;
                    out.writeShort(si[i]);
                    out.writeShort(bi[i]);
                    out.writeByte(c.water[i]);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e); // in-memory stream: cannot happen
        }
        // This must follow the try block, because closing the stream writes the final deflate data
        // into bytes.
        buf.m_130087_(bytes.toByteArray());
    }

    public static MapColumnsMessage decode(FriendlyByteBuf buf) {
        String dim = buf.m_130277_();
        byte[] data = buf.m_130101_(1 << 20);
        List<Chunk> chunks = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)))) {
            // A negative count makes n negative, so the loop adds no chunks.
            int n = Math.min(MAX_CHUNKS, in.readInt()); // cap a hostile reply
            for (int k = 0; k < n; k++) {
                long pos = in.readLong();
                if (!in.readBoolean()) { chunks.add(Chunk.unknown(pos)); continue; }
                var stateList = new BlockState[in.readUnsignedShort()];
                for (int i = 0; i < stateList.length; i++) stateList[i] = Block.m_49803_(in.readInt());
                var biomeList = new ResourceLocation[in.readUnsignedShort()];
                for (int i = 0; i < biomeList.length; i++) biomeList[i] = ResourceLocation.m_135820_(in.readUTF());
                short[] h = new short[256];
                var tops = new BlockState[256];
                var biomes = new ResourceLocation[256];
                byte[] water = new byte[256];
                for (int i = 0; i < 256; i++) {
                    h[i] = in.readShort();
                    if (h[i] == -32768) continue;
                    int s = in.readShort(), b = in.readShort();
                    water[i] = in.readByte();
                    // Out-of-range indexes, including the -1 written for a missing top or biome,
                    // become null instead of throwing.
                    tops[i] = s >= 0 && s < stateList.length ? stateList[s] : null;
                    biomes[i] = b >= 0 && b < biomeList.length ? biomeList[b] : null;
                    // A top block unknown to this client is presented like no block.
                    if (tops[i] == null) h[i] = -32768;
                }
                chunks.add(new Chunk(pos, h, tops, biomes, water));
            }
        } catch (IOException e) {
            // This also covers a truncated stream; chunks already decoded are cleared too, so the
            // handler gets the dimension with an empty list.
            chunks.clear(); // corrupt packet: drop its chunks
        }
        return new MapColumnsMessage(dim, chunks);
    }

    public static void handle(MapColumnsMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // The lambda reads clientHandler only when the queued work runs, so a handler installed in
        // the meantime is the one that receives the message.
        ctx.get().enqueueWork(() -> clientHandler.accept(msg));
        ctx.get().setPacketHandled(true);
    }
}
