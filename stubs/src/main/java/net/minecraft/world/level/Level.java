// Stand-in for Minecraft 1.20.1: a world (one dimension): blocks in chunks, biomes, heightmaps, block entities and entities,
// clocks, border and light. Setting a block applies the update flags: shape updates reach the six neighbours (an attached
// block that loses its support drops off), neighbour updates run the neighbours' neighborChanged, and listeners hear of
// changes sent to clients.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NeighbourRules;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

public abstract class Level implements LevelAccessor {
    /** isClientSide. */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    protected final LevelData levelData = new LevelData();
    private final RandomSource random = RandomSource.m_216327_();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<Consumer<BlockPos>> blockListeners = new CopyOnWriteArrayList<>();
    private Difficulty difficulty = Difficulty.NORMAL;
    @Nullable private volatile BiomeManager biomeManager;
    private long subTicks;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.f_46443_ = clientSide;
    }

    // ---- identity, clocks, settings ----

    /** dimension. */
    public ResourceKey<Level> m_46472_() { return dimension; }

    @Override public DimensionType m_6042_() { return dimensionType; }

    @Override public boolean m_5776_() { return f_46443_; }

    /** getGameTime. */
    public long m_46467_() { return levelData.gameTime(); }

    /** getDayTime. */
    public long m_46468_() { return levelData.dayTime(); }

    /** getDifficulty. */
    public Difficulty m_46791_() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    /** getMoonBrightness: full moon 1, new moon 0, by the moon phase of the day count. */
    public float m_46940_() {
        int phase = (int) (Math.floorMod(m_46468_() / 24000L, 8L));
        return new float[] {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F}[phase];
    }

    @Override public LevelData m_6106_() { return levelData; }

    @Override public RegistryAccess m_9598_() { return RegistryAccess.BUILTIN; }

    /** holderLookup: the lookup of one registry. */
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends Registry<? extends T>> key) { return m_9598_().m_255025_(key); }

    @Override public FeatureFlagSet m_246046_() { return FeatureFlagSet.VANILLA; }

    @Override public WorldBorder m_6857_() { return worldBorder; }

    @Override public LevelLightEngine m_5518_() { return lightEngine; }

    @Override public int m_7445_() { return 0; }

    @Override public int m_5736_() { return 63; }

    @Override public RandomSource m_213780_() { return random; }

    @Override public long m_183596_() { return subTicks++; }

    /**
     * Scheduled block and fluid ticks are dropped, so nothing scheduled ever runs.
     */
    @Override public LevelTickAccess<Block> m_183326_() { return BlackholeTickAccess.m_193145_(); }

    @Override public LevelTickAccess<Fluid> m_183324_() { return BlackholeTickAccess.m_193145_(); }

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        // Chunk inhabited time is always 0 here; Minecraft takes it from the loaded chunk.
        return new DifficultyInstance(m_46791_(), m_46468_(), 0L, m_46940_());
    }

    @Nullable @Override public MinecraftServer m_7654_() { return null; }

    /** getShade: the fixed face shading of a lit world. */
    @Override
    public float m_7717_(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    // ---- effects nobody sees here ----

    @Override public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    @Override public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    @Override public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {}

    @Override public void m_214171_(GameEvent event, Vec3 pos, GameEvent.Context context) {}

    // ---- chunks ----

    @Override public abstract ChunkSource m_7726_();

    /** Whether reading a block of a chunk that is not loaded loads it (the server's levels do). */
    protected boolean loadsOnRead() { return true; }

    @Nullable
    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require) {
        return m_7726_().getChunk(x, z, status, require);
    }

    @Override public boolean m_7232_(int x, int z) { return m_7726_().m_5563_(x, z); }

    /** isLoaded: inside the build height and its chunk loaded. */
    public boolean m_46749_(BlockPos pos) { return !m_151570_(pos) && m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** getChunkAt: the chunk holding a block, loading it. */
    public LevelChunk m_46745_(BlockPos pos) { return (LevelChunk) m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.FULL, true); }

    @Nullable
    private LevelChunk chunkFor(BlockPos pos, boolean load) {
        return m_6522_(pos.m_123341_() >> 4, pos.m_123343_() >> 4, ChunkStatus.FULL, load) instanceof LevelChunk c ? c : null;
    }

    // ---- blocks ----

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Outside the build height this gives the same state as an unloaded chunk; Minecraft gives
        // void air there.
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        LevelChunk chunk = chunkFor(pos, loadsOnRead());
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.m_8055_(pos);
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_151570_(pos) ? Fluids.EMPTY.source() : m_8055_(pos).m_60819_();
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        if (m_151570_(pos)) return null;
        LevelChunk chunk = chunkFor(pos, loadsOnRead());
        return chunk == null ? null : chunk.m_7702_(pos);
    }

    @Override public boolean m_7433_(BlockPos pos, Predicate<BlockState> predicate) { return predicate.test(m_8055_(pos)); }

    @Override public boolean m_142433_(BlockPos pos, Predicate<FluidState> predicate) { return predicate.test(m_6425_(pos)); }

    /** getHeight: one above the top matching block of a loaded column; the lowest y for a column not loaded. */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = m_6522_(x >> 4, z >> 4, ChunkStatus.FULL, false) instanceof LevelChunk c ? c : null;
        return chunk == null ? m_141937_() : chunk.m_5885_(type, x & 15, z & 15) + 1;
    }

    /** getHeightmapPos: the column's position at its heightmap height. */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (m_151570_(pos)) return false;
        LevelChunk chunk = chunkFor(pos, true);
        if (chunk == null) return false;
        BlockPos at = pos.m_7949_();
        BlockState old = chunk.m_6978_(at, state, (flags & 64) != 0);
        if (old == null) return false;
        if (m_8055_(at) == state) {
            // Flag 4 is not read here; Minecraft skips this send on the client side when it is
            // set.
            if ((flags & 2) != 0) m_7260_(at, old, state, flags);
            // Passes the new block; Minecraft passes the block that was replaced.
            if ((flags & 1) != 0) updateNeighborsAt(at, state.m_60734_());
            if ((flags & 16) == 0 && recursionLeft > 0) updateNeighbourShapes(at, state, flags & ~(1 | 32), recursionLeft - 1);
        }
        return true;
    }

    /** Lets the six neighbours react to the block at {@code pos}: a neighbour that can no longer stay drops off, connections follow. */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            if (m_151570_(n) || !m_7232_(n.m_123341_() >> 4, n.m_123343_() >> 4)) continue;
            BlockState old = m_8055_(n);
            if (old.m_60795_()) continue;
            BlockState updated = NeighbourRules.updateShape(old, d.m_122424_(), state, this, n, pos);
            if (updated == old) continue;
            // Any change of block destroys here; Minecraft destroys only when the new state is air
            // and otherwise sets it.
            if (updated.m_60734_() != old.m_60734_()) {
                m_7740_(n, (flags & 32) == 0, null, recursionLeft);
            } else {
                m_6933_(n, updated, flags & ~32, recursionLeft);
            }
        }
    }

    /** updateNeighborsAt: runs neighborChanged on the six neighbours of a changed block. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        // Calls each neighbour at once in Direction.values() order; Minecraft queues the calls and
        // goes west, east, down, up, north, south.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            if (m_151570_(n) || !m_7232_(n.m_123341_() >> 4, n.m_123343_() >> 4)) continue;
            BlockState s = m_8055_(n);
            s.m_60734_().m_6861_(s, this, n, changed, pos, false);
        }
    }

    /** blockUpdated: tells the neighbours the block at {@code pos} changed. */
    public void m_6289_(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    /** sendBlockUpdated: tells the listeners (the client side) that a block changed. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (Consumer<BlockPos> l : blockListeners) l.accept(pos);
    }

    /** Runs {@code listener} with every block position whose change is sent to clients. */
    public void addBlockChangeListener(Consumer<BlockPos> listener) { blockListeners.add(listener); }

    /** hasNeighborSignal: some neighbour gives a redstone signal. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            if (!m_151570_(n) && m_7232_(n.m_123341_() >> 4, n.m_123343_() >> 4) && NeighbourRules.signal(m_8055_(n)) > 0) return true;
        }
        return false;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_6933_(pos, m_6425_(pos).m_76188_(), 3 | (isMoving ? 64 : 0), 512);
    }

    /** destroyBlock: the block becomes its fluid (or air); no item entities are made here. */
    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        return m_6933_(pos, m_6425_(pos).m_76188_(), 3, recursionLeft);
    }

    /** mayInteract: inside the world border. */
    public boolean m_7966_(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    // ---- biomes ----

    @Override
    public BiomeManager m_7062_() {
        BiomeManager m = biomeManager;
        if (m == null) biomeManager = m = new BiomeManager(this, BiomeManager.m_47877_(biomeSeed()));
        return m;
    }

    /** The seed biome lookups are scrambled with. */
    protected long biomeSeed() { return 0L; }

    @Override
    public Holder<Biome> m_203675_(int x, int y, int z) {
        // One biome for every position; Minecraft reads the biomes stored in the chunk.
        return m_9598_().m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48202_);
    }

    // ---- entities ----

    @Override
    public boolean m_7967_(Entity entity) { return addEntityInternal(entity); }

    /** Adds an entity; false when it is removed or an entity with its UUID is already here. */
    public boolean addEntityInternal(Entity entity) {
        synchronized (entities) {
            if (entity.isRemoved() || entities.containsKey(entity.m_20148_())) return false;
            entity.setLevel(this);
            entities.put(entity.m_20148_(), entity);
            return true;
        }
    }

    /** Takes an entity out (called when it is removed). */
    public void removeEntityInternal(Entity entity) {
        synchronized (entities) { entities.remove(entity.m_20148_(), entity); }
    }

    /** The entity with this UUID, or null. */
    @Nullable
    public Entity entityByUuid(UUID id) {
        synchronized (entities) { return entities.get(id); }
    }

    /** Every entity of this level, in the order they were added. */
    public List<Entity> allEntities() {
        synchronized (entities) { return new ArrayList<>(entities.values()); }
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            // Parts of multipart entities are not listed; Minecraft adds them.
            if (e != except && e.m_20191_().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            T t = test.tryCast(e);
            if (t != null && e.m_20191_().intersects(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : allEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** Ticks the clocks and every entity still in the level. */
    protected void tickLevel() {
        levelData.tick();
        for (Entity e : allEntities()) if (!e.isRemoved()) e.tick();
    }
}
