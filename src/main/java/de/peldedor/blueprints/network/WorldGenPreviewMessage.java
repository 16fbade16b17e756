/*
 * Packs a generation preview's terrain changes and warnings into a single compressed NBT blob on
 * the server and unpacks it on the client. of() builds a block-state palette plus parallel
 * position, palette-index and kind arrays. decodeChanges() rebuilds TerrainChange objects from
 * them and skips entries whose index or kind is out of range. handle decodes the blob before
 * queuing work, then hands the resulting Preview to WorldGenClientState.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.worldgen.WorldGenClientState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client: preview of a generation run as ONE gzip-NBT blob
 * (palette + parallel arrays). The {@link TerrainChange.Zone} is not
 * carried; decoded changes are marked CORE.
 */
public record WorldGenPreviewMessage(int requestId, byte[] data) {

    /**
     * Largest byte array decode accepts for the compressed blob.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    /** Builds the message from the changes and warnings. */
    public static WorldGenPreviewMessage of(int requestId, List<TerrainChange> changes,
                                            List<String> warnings) {
        CompoundTag tag = new CompoundTag();
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag palette = new ListTag();
        long[] pos = new long[changes.size()];
        int[] states = new int[changes.size()];
        byte[] kinds = new byte[changes.size()];
        for (int i = 0; i < changes.size(); i++) {
            TerrainChange c = changes.get(i);
            pos[i] = c.pos().m_121878_();
            // Each distinct state enters the palette once, at the next free index: for changes
            // stone, dirt, stone the palette is [stone, dirt] and State is [0, 1, 0].
            states[i] = index.computeIfAbsent(c.state(), state -> {
                palette.add(NbtUtils.m_129202_(state));
                return palette.size() - 1;
            });
            // Stored as an ordinal and mapped back through Kind.values(), so both sides need the
            // same constant order.
            kinds[i] = (byte) c.kind().ordinal();
        }
        tag.m_128365_("Palette", palette);
        tag.m_128388_("Pos", pos);
        tag.m_128385_("State", states);
        tag.m_128382_("Kind", kinds);
        ListTag warn = new ListTag();
        warnings.forEach(w -> warn.add(StringTag.m_129297_(w)));
        tag.m_128365_("Warnings", warn);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            NbtIo.m_128947_(tag, out);
        } catch (IOException e) {
            // An IOException here is rethrown as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        return new WorldGenPreviewMessage(requestId, out.toByteArray());
    }

    /** Decoded preview contents. */
    public record Preview(int requestId, List<TerrainChange> changes, List<String> warnings) {}

    /** Decodes the carried changes without touching client state. */
    public Preview decodeChanges() {
        try {
            CompoundTag tag = NbtIo.m_128939_(new ByteArrayInputStream(data));
            List<BlockState> palette = new ArrayList<>();
            for (Tag t : tag.m_128437_("Palette", 10)) {
                palette.add(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) t));
            }
            long[] pos = tag.m_128467_("Pos");
            int[] states = tag.m_128465_("State");
            byte[] kinds = tag.m_128463_("Kind");
            TerrainChange.Kind[] kindValues = TerrainChange.Kind.values();
            List<TerrainChange> list = new ArrayList<>(pos.length);
            // The blob carries only the new state, so every decoded change gets air in the next
            // constructor slot.
            BlockState air = Blocks.f_50016_.m_49966_();
            // Looping only to the shortest of the three arrays tolerates mismatched lengths. An
            // entry with an out-of-range palette index or kind is dropped instead of failing the
            // whole preview.
            for (int i = 0; i < pos.length && i < states.length && i < kinds.length; i++) {
                if (states[i] < 0 || states[i] >= palette.size()
                        || kinds[i] < 0 || kinds[i] >= kindValues.length) continue;
                list.add(new TerrainChange(BlockPos.m_122022_(pos[i]), palette.get(states[i]),
                        air, kindValues[kinds[i]], TerrainChange.Zone.CORE));
            }
            List<String> warnings = new ArrayList<>();
            for (Tag t : tag.m_128437_("Warnings", 8)) {
                warnings.add(t.m_7916_());
            }
            return new Preview(requestId, list, warnings);
        } catch (IOException e) {
            // An unreadable blob yields an empty change list with one translation-key warning
            // instead of an exception.
            return new Preview(requestId, List.of(),
                    List.of("table.architectblueprints.terraform.warn.worldgen_failed"));
        }
    }

    public static void encode(WorldGenPreviewMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.requestId);
        buf.m_130087_(msg.data);
    }

    public static WorldGenPreviewMessage decode(FriendlyByteBuf buf) {
        return new WorldGenPreviewMessage(buf.m_130242_(), buf.m_130101_(MAX_BYTES));
    }

    public static void handle(WorldGenPreviewMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // Decoding runs before enqueueWork, so the queued task receives only the finished Preview.
        Preview preview = msg.decodeChanges();
        ctx.get().enqueueWork(() -> WorldGenClientState.accept(preview));
        ctx.get().setPacketHandled(true);
    }
}
