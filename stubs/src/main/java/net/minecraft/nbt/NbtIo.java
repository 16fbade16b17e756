// Stand-in for Minecraft 1.20.1: reads and writes compound tags in the binary NBT form (big-endian; root = type byte
// 10, empty name, payload), plain on DataInput/DataOutput and gzip-compressed on files and streams.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {}

    /** Reads a plain (uncompressed) root compound without a size limit. */
    public static CompoundTag m_128928_(DataInput in) throws IOException { return m_128934_(in, NbtAccounter.unlimited()); }

    /** Reads a plain root compound, charging {@code accounter}. */
    public static CompoundTag m_128934_(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // Minecraft reads the whole tag before rejecting a non-compound root; this rejects at the
        // type byte.
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        // An IOException from the payload propagates as is here; Minecraft wraps it in a
        // ReportedException with a crash report.
        return (CompoundTag) readPayload(type, in, 0, accounter);
    }

    /** Writes {@code tag} as a plain root compound. */
    public static void m_128941_(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    /** Reads a gzip-compressed root compound from a file. */
    public static CompoundTag m_128937_(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) { return m_128939_(in); }
    }

    /** Reads a gzip-compressed root compound from a stream, then closes it. */
    public static CompoundTag m_128939_(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return m_128928_(data);
        }
    }

    /** Writes {@code tag} gzip-compressed to a file. */
    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) { m_128947_(tag, out); }
    }

    /** Writes {@code tag} gzip-compressed to a stream, then closes it. */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            m_128941_(tag, data);
        }
    }

    /** Reads the payload of one tag of the given type (internal). */
    static Tag readPayload(byte type, DataInput in, int depth, NbtAccounter acc) throws IOException {
        if (depth > MAX_DEPTH) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        acc.accountBytes(8);
        switch (type) {
            case Tag.TAG_BYTE: acc.accountBytes(1); return ByteTag.m_128266_(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(2); return ShortTag.m_129258_(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(4); return IntTag.m_128679_(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(8); return LongTag.m_128882_(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(4); return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(8); return DoubleTag.m_128500_(in.readDouble());
            case Tag.TAG_STRING: {
                String s = in.readUTF();
                acc.accountBytes(2L * s.length());
                return StringTag.m_129297_(s);
            }
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[length(in, acc, 1)];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[length(in, acc, 4)];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[length(in, acc, 8)];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte elem = in.readByte();
                int n = length(in, acc, 4);
                if (elem == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                List<Tag> list = new ArrayList<>(Math.min(n, 1024));
                for (int i = 0; i < n; i++) list.add(readPayload(elem, in, depth + 1, acc));
                return new ListTag(list, elem);
            }
            case Tag.TAG_COMPOUND: {
                Map<String, Tag> map = new LinkedHashMap<>();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    acc.accountBytes(28 + 2L * key.length());
                    map.put(key, readPayload(t, in, depth + 1, acc));
                }
                return new CompoundTag(map);
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    /** Reads an array/list length and charges {@code unit} bytes per element before anything is allocated. */
    private static int length(DataInput in, NbtAccounter acc, int unit) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        acc.accountBytes((long) unit * n);
        return n;
    }
}
