// Stand-in for Forge 47: ChunkEvent, events about a chunk of a level. Here Load is posted when a level (server or client) loads or creates a chunk.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.Event;

public class ChunkEvent extends Event {
    private final LevelAccessor level;
    private final ChunkAccess chunk;

    public ChunkEvent(LevelAccessor level, ChunkAccess chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public LevelAccessor getLevel() { return level; }

    public ChunkAccess getChunk() { return chunk; }

    public static class Load extends ChunkEvent {
        public Load(LevelAccessor level, ChunkAccess chunk) { super(level, chunk); }
    }
}
