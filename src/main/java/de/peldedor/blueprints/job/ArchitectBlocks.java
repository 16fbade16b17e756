/*
 * Records which block positions were placed by architect jobs, grouped by dimension string and
 * then by chunk, in one saved-data object that all dimensions share. placed and removed update the
 * sets and flag a change only when membership really changes, and contains answers lookups for
 * server levels. On save, each non-empty chunk set becomes a compound holding its chunk key and
 * its packed positions, and load rebuilds the same maps from that data.
 */
package de.peldedor.blueprints.job;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Which blocks are architect-placed, per dimension and chunk — persisted in the overworld's data
 * storage as, per dimension, a list of chunk entries each holding the packed positions.
 */
public final class ArchitectBlocks extends SavedData {
    private static final String NAME = "architectblueprints_built";

    /**
     * Maps a dimension string to chunk keys, and each chunk key to packed block positions. Chunk
     * sets are created lazily, and sets that become empty stay in the map.
     */
    private final Map<String, Long2ObjectOpenHashMap<LongOpenHashSet>> byDim = new HashMap<>();

    /**
     * Any level is first mapped to one server level, so every dimension shares the single instance
     * stored under NAME. load rebuilds that instance from saved NBT, and the constructor makes an
     * empty one.
     */
    public static ArchitectBlocks get(ServerLevel any) {
        ServerLevel overworld = any.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(ArchitectBlocks::load, ArchitectBlocks::new, NAME);
    }

    private LongOpenHashSet set(String dim, BlockPos pos, boolean create) {
        Long2ObjectOpenHashMap<LongOpenHashSet> chunks = byDim.computeIfAbsent(dim, k -> new Long2ObjectOpenHashMap<>());
        // Shifting by 4 floors the value to the chunk coordinate, even for negative numbers: block
        // x = -1 gives -1, and x = 17 gives 1.
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        LongOpenHashSet s = chunks.get(chunk);
        // With create false, a missing chunk yields null, but the per-dimension map has still been
        // added above.
        if (s == null && create) {
            s = new LongOpenHashSet();
            chunks.put(chunk, s);
        }
        return s;
    }

    public static void placed(ServerLevel level, BlockPos pos) {
        ArchitectBlocks data = get(level);
        // m_77762_ runs only when add reports a position that was not already present, so placing
        // the same position again changes nothing.
        if (data.set(level.m_46472_().m_135782_().toString(), pos, true).add(pos.m_121878_())) {
            data.m_77762_();
        }
    }

    public static void removed(ServerLevel level, BlockPos pos) {
        ArchitectBlocks data = get(level);
        // Passing create false means that removing from an unknown chunk allocates no set.
        LongOpenHashSet s = data.set(level.m_46472_().m_135782_().toString(), pos, false);
        if (s != null && s.remove(pos.m_121878_())) {
            data.m_77762_();
        }
    }

    public static boolean contains(LevelReader level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            LongOpenHashSet s = get(server).set(server.m_46472_().m_135782_().toString(), pos, false);
            return s != null && s.contains(pos.m_121878_());
        }
        // Any reader that is not a ServerLevel gets false.
        return false;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag dims = new CompoundTag();
        for (Map.Entry<String, Long2ObjectOpenHashMap<LongOpenHashSet>> entry : byDim.entrySet()) {
            ListTag list = new ListTag();
            entry.getValue().forEach((chunk, set) -> {
                // Emptied sets are skipped, but a dimension whose sets are all empty is still
                // written as an empty list.
                if (!set.isEmpty()) {
                    CompoundTag c = new CompoundTag();
                    c.m_128356_("Chunk", chunk);
                    c.m_128388_("Pos", set.toLongArray());
                    list.add(c);
                }
            });
            dims.m_128365_(entry.getKey(), list);
        }
        tag.m_128365_("Dims", dims);
        return tag;
    }

    private static ArchitectBlocks load(CompoundTag tag) {
        ArchitectBlocks data = new ArchitectBlocks();
        CompoundTag dims = tag.m_128469_("Dims");
        for (String dim : dims.m_128431_()) {
            Long2ObjectOpenHashMap<LongOpenHashSet> chunks = new Long2ObjectOpenHashMap<>();
            // 10 = compound tag type
            for (Tag t : dims.m_128437_(dim, 10)) {
                CompoundTag c = (CompoundTag) t;
                chunks.put(c.m_128454_("Chunk"), new LongOpenHashSet(c.m_128467_("Pos")));
            }
            data.byDim.put(dim, chunks);
        }
        return data;
    }
}
