// Stand-in for Minecraft 1.20.1: the packet buffer. Wraps a netty ByteBuf and writes/reads the mod's message fields in
// one binary form: varints (7 bits a byte, low first), UTF-8 strings with a varint byte length, binary NBT, positions
// as one long, enums by ordinal, arrays and collections with a varint count, components as their JSON text.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft's FriendlyByteBuf, this wraps a ByteBuf instead of extending it, so only the
 * calls below are offered.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    private static final int MAX_COMPONENT = 262144;
    private static final long MAX_NBT = 2L << 20;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    // ---- the few plain ByteBuf calls

    public int readableBytes() { return source.readableBytes(); }

    public FriendlyByteBuf readBytes(byte[] dst) { source.readBytes(dst); return this; }

    public boolean readBoolean() { return source.readBoolean(); }

    public FriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }

    // ---- varints

    /** Writes a varint (1 to 5 bytes). */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** Reads a varint. */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    // ---- strings

    /** Writes a string of at most 32767 chars. */
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING); }

    /** Writes a string of at most {@code maxLength} chars (UTF-8, varint byte length first). */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // Both limits throw IllegalArgumentException here; Minecraft throws netty's
        // EncoderException.
        if (s.length() > maxLength) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** Reads a string of at most 32767 chars. */
    public String m_130277_() { return m_130136_(MAX_STRING); }

    /** Reads a string of at most {@code maxLength} chars; longer ones fail. */
    public String m_130136_(int maxLength) {
        int bytes = m_130242_();
        // These checks throw IllegalStateException here; Minecraft throws netty's DecoderException
        // and has no check of its own against the readable bytes.
        if (bytes > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        if (bytes > source.readableBytes()) throw new IllegalStateException("Not enough bytes for a string of " + bytes + " bytes");
        String s = source.toString(source.readerIndex(), bytes, StandardCharsets.UTF_8);
        source.skipBytes(bytes);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    // ---- typed values

    /** Writes the id as its {@code ns:path} string. */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    public ResourceLocation m_130281_() { return new ResourceLocation(m_130277_()); }

    /** Writes the position packed into one long. */
    public FriendlyByteBuf m_130064_(BlockPos pos) { source.writeLong(pos.m_121878_()); return this; }

    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }

    /** Writes the constant's ordinal as a varint. */
    public FriendlyByteBuf m_130068_(Enum<?> value) { return m_130130_(value.ordinal()); }

    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    /** Writes the component as its JSON text. */
    public FriendlyByteBuf m_130083_(Component component) { return m_130072_(Component.Serializer.toJson(component), MAX_COMPONENT); }

    public Component m_130238_() { return Component.Serializer.fromJson(m_130136_(MAX_COMPONENT)); }

    /** Writes the compound in binary NBT; null is written as a single end byte (0). */
    public FriendlyByteBuf m_130079_(@Nullable CompoundTag tag) {
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        try {
            NbtIo.m_128941_(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Reads a compound written by {@link #m_130079_}: null for the end byte; at most 2 MiB accounted. */
    @Nullable
    public CompoundTag m_130260_() {
        int start = source.readerIndex();
        if (source.readByte() == 0) return null;
        source.readerIndex(start);
        try {
            return NbtIo.m_128934_(new ByteBufInputStream(source), new NbtAccounter(MAX_NBT));
        } catch (IOException e) {
            // Minecraft wraps read failures in netty's EncoderException, not
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    // ---- arrays and collections

    /** Writes a byte array: varint length, then the bytes. */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** Reads a byte array of at most {@code maxLength} bytes. */
    public byte[] m_130101_(int maxLength) {
        int n = m_130242_();
        if (n < 0 || n > maxLength) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] bytes = new byte[n];
        source.readBytes(bytes);
        return bytes;
    }

    /** Writes an int array: varint length, then each value as a varint. */
    public FriendlyByteBuf m_130089_(int[] values) {
        m_130130_(values.length);
        for (int v : values) m_130130_(v);
        return this;
    }

    /** Reads an int array written by {@link #m_130089_} (length capped by the readable bytes). */
    public int[] m_130100_() {
        int n = m_130242_();
        if (n < 0 || n > source.readableBytes()) throw new IllegalStateException("VarIntArray with size " + n + " is bigger than allowed " + source.readableBytes());
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = m_130242_();
        return values;
    }

    /** Writes a long array: varint length, then each value as 8 bytes. */
    public FriendlyByteBuf m_130091_(long[] values) {
        m_130130_(values.length);
        for (long v : values) source.writeLong(v);
        return this;
    }

    /** Reads a long array of at most {@code maxLength} values, into {@code into} when it has the right length. */
    public long[] m_130093_(@Nullable long[] into, int maxLength) {
        int n = m_130242_();
        // The limit is checked even when into already has n slots; Minecraft checks it only when a
        // new array is made.
        if (n < 0 || n > maxLength) throw new IllegalStateException("LongArray with size " + n + " is bigger than allowed " + maxLength);
        long[] values = into != null && into.length == n ? into : new long[n];
        for (int i = 0; i < n; i++) values[i] = source.readLong();
        return values;
    }

    /** Writes a collection: varint count, then each element with {@code writer}. */
    public <T> void m_236828_(Collection<T> values, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(values.size());
        for (T v : values) writer.accept(this, v);
    }

    /** Reads a list written by {@link #m_236828_}, each element with {@code reader}. */
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) {
        int n = m_130242_();
        if (n < 0) throw new IllegalStateException("Negative list size " + n);
        List<T> list = new ArrayList<>(Math.min(n, 65536));
        for (int i = 0; i < n; i++) list.add(reader.apply(this));
        return list;
    }
}
