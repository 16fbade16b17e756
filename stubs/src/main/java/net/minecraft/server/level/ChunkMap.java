// Stand-in for Minecraft 1.20.1: the server's chunk tracker that sends chunks to players. The client level reads the server's
// chunks in this one process, so resending only notifies listeners.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkMap {
    private final List<Consumer<List<ChunkAccess>>> biomeListeners = new CopyOnWriteArrayList<>();

    /** resendBiomesForChunks. */
    public void m_274524_(List<ChunkAccess> chunks) {
        for (Consumer<List<ChunkAccess>> l : biomeListeners) l.accept(List.copyOf(chunks));
    }

    /** Runs {@code listener} with the chunks whose biomes are resent (for the client side). */
    public void addBiomeListener(Consumer<List<ChunkAccess>> listener) { biomeListeners.add(listener); }
}
