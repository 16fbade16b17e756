// Stand-in for Minecraft 1.20.1: the server level's chunks. A chunk asked for with loading on is made on the spot by the flat
// generator and then stays loaded; region tickets load the chunks around a position.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    /** chunkMap. */
    public final ChunkMap f_8325_ = new ChunkMap();
    private final ServerLevel level;
    private final Holder<Biome> plains;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Consumer<LevelChunk>> loadListeners = new CopyOnWriteArrayList<>();

    public ServerChunkCache(ServerLevel level, long seed) {
        this.level = level;
        this.plains = level.m_9598_().m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48202_);
        this.generator = new ChunkGenerator(new BiomeSource(plains));
        this.randomState = new RandomState(seed);
    }

    @Override
    public ServerLevel level() { return level; }

    /**
     * The status is ignored, so every chunk is made whole at once; Minecraft returns one generated
     * to at least the asked status.
     */
    @Nullable
    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        long key = ChunkPos.m_45589_(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk != null || !load) return chunk;
        LevelChunk[] made = new LevelChunk[1];
        chunk = chunks.computeIfAbsent(key, k -> {
            LevelChunk c = new LevelChunk(level, new ChunkPos(x, z), plains);
            generator.fill(c, randomState);
            made[0] = c;
            return c;
        });
        if (made[0] != null) for (Consumer<LevelChunk> l : loadListeners) l.accept(made[0]);
        return chunk;
    }

    /** getGenerator. */
    public ChunkGenerator m_8481_() { return generator; }

    /** randomState. */
    public RandomState m_214994_() { return randomState; }

    /** addRegionTicket: loads the chunks within {@code radius} of the position (they stay loaded). */
    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int radius, T value) {
        // Loads at once and ignores the type and value; Minecraft only adds a ticket and loads the
        // chunks later.
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) getChunk(pos.f_45578_ + dx, pos.f_45579_ + dz, ChunkStatus.FULL, true);
    }

    /** pollTask: runs one pending chunk task; chunks are made on the spot here, so there is never one. */
    public boolean m_8466_() { return false; }

    /** Loads every chunk within {@code radius} chunks of a chunk position. */
    public void loadAround(int cx, int cz, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true);
    }

    /** Every loaded chunk. */
    public Collection<LevelChunk> loadedChunks() { return new ArrayList<>(chunks.values()); }

    /** Runs {@code listener} with every chunk made from now on (the client side posts its load events with it). */
    public void addLoadListener(Consumer<LevelChunk> listener) { loadListeners.add(listener); }
}
