// Stand-in for Minecraft 1.20.1: where a level gets its chunks from.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.BlockGetter;

public abstract class ChunkSource {
    /** The chunk at chunk coordinates; with {@code load} false, null when it is not loaded. */
    @Nullable
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    /** getChunk: the full chunk, or null when it is not loaded and {@code load} is false. */
    @Nullable
    public LevelChunk m_62227_(int x, int z, boolean load) {
        // A chunk that is not a LevelChunk gives null here, where the game's cast would throw.
        return getChunk(x, z, ChunkStatus.FULL, load) instanceof LevelChunk c ? c : null;
    }

    /** hasChunk: the chunk is loaded. */
    public boolean m_5563_(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false) != null; }

    /** The level these chunks belong to. */
    public abstract BlockGetter level();
}
