// Stand-in for Minecraft 1.20.1: a dimension on the server: a flat world whose chunks are made on first access (and around
// players as they tick), with its saved data stored as gzip NBT {@code .dat} files in the world's data folder.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final ResourceKey<Level> OVERWORLD_KEY = ResourceKey.m_135785_(
            net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("overworld"));

    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private int viewDistance = 8;
    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager(this);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { this(server, dimension, 0L); }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        // Every dimension gets the overworld type here, while in Minecraft each level takes its
        // own dimension type.
        super(dimension, DimensionType.OVERWORLD, false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, seed);
        Path folder = dimension.equals(OVERWORLD_KEY) ? server.worldPath()
                : server.worldPath().resolve("dimensions").resolve(dimension.m_135782_().m_135827_()).resolve(dimension.m_135782_().m_135815_());
        this.dataStorage = new DimensionDataStorage(folder.resolve("data").toFile());
    }

    @Override public MinecraftServer m_7654_() { return server; }

    @Override public ServerChunkCache m_7726_() { return chunkSource; }

    @Override public ServerLevel m_6018_() { return this; }

    @Override public long m_7328_() { return seed; }

    @Override protected long biomeSeed() { return seed; }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() { return dataStorage; }

    /** getStructureManager: the server's structure templates. */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() { return server.m_236738_(); }

    /** structureManager: the level's structures as pieces see them while placing. */
    public net.minecraft.world.level.StructureManager m_215010_() { return structureManager; }

    /** getSharedSpawnPos. */
    public BlockPos m_220360_() { return levelData.spawn(); }

    /** The generator's biome of a cell. */
    @Override
    public Holder<Biome> m_203675_(int x, int y, int z) {
        return chunkSource.m_8481_().biomeAt(x, y, z, chunkSource.m_214994_());
    }

    // ---- entities ----

    /** getEntity by UUID. */
    @Nullable
    public Entity m_8791_(UUID id) { return entityByUuid(id); }

    /** tryAddFreshEntityWithPassengers: adds the entity and its riders, or nothing when any of their UUIDs is taken. */
    public boolean m_8860_(Entity entity) {
        List<Entity> all = entity.m_20199_().toList();
        for (Entity e : all) if (entityByUuid(e.m_20148_()) != null || e.isRemoved()) return false;
        for (Entity e : all) addEntityInternal(e);
        return true;
    }

    @Override
    public boolean addEntityInternal(Entity entity) {
        if (!super.addEntityInternal(entity)) return false;
        if (entity instanceof ServerPlayer player) loadAround(player);
        return true;
    }

    /** players. */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    // ---- host steps ----

    /** Chunks loaded around each player, in chunks. */
    public int viewDistance() { return viewDistance; }

    public void setViewDistance(int chunks) { viewDistance = Math.max(0, chunks); }

    private void loadAround(Entity e) {
        BlockPos p = e.m_20183_();
        // Chunks loaded here stay loaded; Minecraft unloads chunks once no ticket holds them.
        chunkSource.loadAround(p.m_123341_() >> 4, p.m_123343_() >> 4, viewDistance);
    }

    /** One tick: clocks and entities advance, chunks around the players load. */
    public void tickInternal() {
        tickLevel();
        for (ServerPlayer p : m_6907_()) loadAround(p);
    }

    /** Writes the dirty saved data to {@code <world>/data/<name>.dat}. */
    public void saveInternal() { dataStorage.save(); }

    @Override
    public String toString() { return "ServerLevel[" + m_46472_().m_135782_() + "]"; }
}
