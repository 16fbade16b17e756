// Stand-in for Minecraft 1.20.1: the client's copy of a dimension. Here it shows the integrated server's level as the client sees it: the server's loaded chunks (blocks, heightmaps, biomes, block entities), its clocks and its entities (the local player in place of its server player); reading a chunk never loads it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientLevel extends Level {
    private final Minecraft minecraft;
    private final ServerLevel server;
    private final Chunks chunks = new Chunks();

    /** A client level showing the server level {@code server}. */
    public ClientLevel(Minecraft minecraft, ServerLevel server) {
        super(server.m_46472_(), server.m_6042_(), true);
        this.minecraft = minecraft;
        this.server = server;
    }

    /** The server level this client level shows. */
    public ServerLevel serverLevel() { return server; }

    /** getChunkSource: the server's loaded chunks, never loading one. */
    @Override
    public ChunkSource m_7726_() { return chunks; }

    @Override
    protected boolean loadsOnRead() { return false; }

    /** getGameTime: the server's. */
    @Override
    public long m_46467_() { return server.m_46467_(); }

    /** getDayTime: the server's. */
    @Override
    public long m_46468_() { return server.m_46468_(); }

    @Override
    protected long biomeSeed() { return server.m_7328_(); }

    /** The biome of a cell: the loaded chunk's, else the server's. */
    @Override
    public Holder<Biome> m_203675_(int x, int y, int z) {
        LevelChunk chunk = chunks.m_62227_(x >> 2, z >> 2, false);
        return chunk != null ? chunk.m_203495_(x, y, z) : server.m_203675_(x, y, z);
    }

    // ---- entities: the server's, the local player for its server player, plus client-only ones ----

    @Override
    public List<Entity> allEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : server.allEntities()) out.add(asSeen(e));
        out.addAll(super.allEntities());
        return out;
    }

    @Nullable
    @Override
    public Entity entityByUuid(UUID id) {
        Entity own = super.entityByUuid(id);
        if (own != null) return own;
        Entity e = server.entityByUuid(id);
        return e == null ? null : asSeen(e);
    }

    @Override
    public boolean addEntityInternal(Entity entity) {
        if (server.entityByUuid(entity.m_20148_()) != null) return false;
        return super.addEntityInternal(entity);
    }

    private Entity asSeen(Entity e) {
        Entity local = minecraft.f_91074_;
        return local != null && local.m_9236_() == this && local.m_20148_().equals(e.m_20148_()) ? local : e;
    }

    @Override
    public String toString() { return "ClientLevel[" + m_46472_().m_135782_() + "]"; }

    /** The client's chunk source: the server level's loaded chunks. */
    private final class Chunks extends ChunkSource {
        @Nullable
        @Override
        public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
            // The load flag is dropped, so a missing chunk gives null even when load is true; the
            // real client chunk cache returns an empty chunk then.
            return server.m_7726_().getChunk(x, z, status, false);
        }

        @Override
        public ClientLevel level() { return ClientLevel.this; }
    }
}
