/*
 * Sends the server's whole rule set library to the client. of collects every set's JSON plus the
 * ids that RuleSetLibrary reports as built-in. encode writes both lists into a plain buffer, then
 * sends that buffer's length followed by its deflated bytes. decode checks the length against
 * MAX_PLAIN_BYTES and inflates into an array of exactly that size, and handle queues applySync
 * with both lists.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetLibrary;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server's rule set library (JSON texts) for the client, applied as a full
 * replacement via {@link RuleSetLibrary#applySync}.
 * On the wire the entries are DEFLATE-compressed:
 * {@code varInt plainLength} followed by the compressed bytes — the length header caps decompression bombs.
 */
public record RuleSetListMessage(List<String> jsons, List<String> builtinIds) {
    /**
     * 32 << 20 is 33554432 bytes; it bounds the stated plain length as well as the compressed
     * block read from the wire.
     */
    private static final int MAX_PLAIN_BYTES = 32 << 20; // generous cap for a full library

    public static RuleSetListMessage of(List<RuleSet> sets) {
        return new RuleSetListMessage(
                sets.stream().map(RuleSet::json).toList(),
                // The ids of the sets that are built-ins.
                sets.stream().filter(s -> RuleSetLibrary.isBuiltin(s.id()))
                        .map(RuleSet::id).toList());
    }

    public static void encode(RuleSetListMessage msg, FriendlyByteBuf buf) {
        // The lists go into a separate buffer first, so their uncompressed size is known before
        // compressing.
        FriendlyByteBuf plain = new FriendlyByteBuf(Unpooled.buffer());
        plain.m_236828_(msg.jsons, (b, s) -> b.m_130072_(s, RuleSet.MAX_JSON_CHARS));
        plain.m_236828_(msg.builtinIds, (b, s) -> b.m_130070_(s));
        byte[] raw = new byte[plain.readableBytes()];
        plain.readBytes(raw);
        // The plain length goes first, because decode sizes its output array from it before
        // inflating.
        buf.m_130130_(raw.length);
        buf.m_130087_(deflate(raw));
    }

    public static RuleSetListMessage decode(FriendlyByteBuf buf) {
        int plainLength = buf.m_130242_();
        if (plainLength < 0 || plainLength > MAX_PLAIN_BYTES)
            throw new IllegalArgumentException("rule set list too large: " + plainLength);
        FriendlyByteBuf plain = new FriendlyByteBuf(Unpooled.wrappedBuffer(
                inflate(buf.m_130101_(MAX_PLAIN_BYTES), plainLength)));
        return new RuleSetListMessage(
                plain.m_236845_(b -> b.m_130136_(RuleSet.MAX_JSON_CHARS)),
                plain.m_236845_(FriendlyByteBuf::m_130277_));
    }

    private static byte[] deflate(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        // The start capacity is a quarter of the input plus 64, so 1000 raw bytes start with 314;
        // the stream grows beyond that if needed.
        var out = new ByteArrayOutputStream(raw.length / 4 + 64);
        // Each deflate call fills at most this 8192-byte chunk and returns how much it filled, so
        // the loop repeats until the deflater reports finished.
        byte[] chunk = new byte[8192];
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] compressed, int plainLength) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        byte[] out = new byte[plainLength]; // exact size stated by the sender
        try {
            // The loop stops after plainLength bytes even if compressed data remains, so output
            // that would inflate larger is cut at the stated size.
            for (int n = 0; n < plainLength && !inflater.finished(); ) {
                int got = inflater.inflate(out, n, plainLength - n);
                // If the input runs out first, the loop exits and the rest of the array keeps its
                // zero bytes.
                if (got == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                n += got;
            }
            return out;
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("corrupt rule set list", e);
        } finally {
            // Releases the inflater's native resources on every path, including the exception.
            inflater.end();
        }
    }

    public static void handle(RuleSetListMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> RuleSetLibrary.applySync(msg.jsons, msg.builtinIds));
        ctx.get().setPacketHandled(true);
    }
}
