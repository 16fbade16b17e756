package de.peldedor.blueprints.kit;

import de.peldedor.blueprints.terraform.worldgen.RecordingLevel;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.BooleanSupplier;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * The intercepting {@link WorldGenLevel} for structure capture: block writes go to a
 * {@link RecordingLevel}, block entities and spawned entities are captured, and chunks
 * outside {@code available} are served as empty stand-ins that report a flat height
 * when one is set. Sounds, particles and game events are no-ops.
 */
public final class CaptureLevel implements WorldGenLevel {
    /** An entity as NBT plus its exact position. */
    public record CapturedEntity(net.minecraft.nbt.CompoundTag nbt, net.minecraft.world.phys.Vec3 pos) {}

    /**
     * Every block read and write passes through the recording, which holds the captured states.
     */
    private final RecordingLevel rec;
    private final ServerLevel level;
    private final LongPredicate available;
    /** Recorded block entities, keyed by block position. */
    private final it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<BlockEntity> blockEntities =
            new it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap<>();
    /** Recorded entities (world coords). */
    private final java.util.List<CapturedEntity> entities = new java.util.ArrayList<>();
    @Nullable private Holder<Biome> fallbackBiome;
    /** Empty stand-in chunks for unavailable chunks. */
    private final Long2ObjectOpenHashMap<ChunkAccess> emptyChunks = new Long2ObjectOpenHashMap<>();
    /** Terrain height reported for unavailable chunks, or null to use the recorded heightmap. */
    @Nullable private Integer flatHeight;
    /** Lets the service abort a recording mid-walk. */
    @Nullable private BooleanSupplier cancelled;
    /** Cached biome manager, so repeated requests don't allocate. */
    @Nullable private BiomeManager biomeManager;

    /**
     * @param available chunks that are read from the world; everything else is
     *                  served as empty stand-in chunks
     */
    public CaptureLevel(ServerLevel level, LongPredicate available, long seed, int limit) {
        // limit goes to the recording; whether it was exceeded is reported by overflow().
        this.rec = new RecordingLevel(level, available, seed, limit);
        this.level = level;
        this.available = available;
    }

    /** Installs a fixed terrain height for unavailable chunks. */
    public CaptureLevel flat(int y) {
        // Applies only to columns in unavailable chunks; available ones keep the recorded
        // heightmap.
        this.flatHeight = y;
        return this;
    }

    /** Makes recording abort with {@link java.util.concurrent.CancellationException}. */
    public CaptureLevel cancelWhen(BooleanSupplier cancelled) {
        this.cancelled = cancelled;
        return this;
    }

    public Long2ObjectLinkedOpenHashMap<BlockState> recorded() {
        // The recording's own map is returned, so later writes show up in it.
        return rec.recorded();
    }

    public boolean overflow() {
        return rec.overflow();
    }

    /** Recorded block-entity NBT, or null for plain blocks. */
    @Nullable
    public CompoundTag blockEntityData(long pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null ? null : be.m_187481_();
    }

    public java.util.List<CapturedEntity> entities() {
        // The live list is returned, not a copy.
        return entities;
    }

    // ---- recording: store own block entities ----

    @Override
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Checked on every write, so a cancel aborts the surrounding generation by exception
        // rather than by a return value.
        if (cancelled != null && cancelled.getAsBoolean())
            throw new java.util.concurrent.CancellationException("structure recording cancelled");
        long key = pos.m_121878_();
        // Read before the write, because the write replaces it.
        BlockState old = rec.recorded().get(key); // null = not recorded yet
        // A rejected write leaves any recorded block entity as it was.
        if (!rec.m_6933_(pos, state, flags, recursionLeft)) return false;
        BlockEntity be = blockEntities.get(key);
        // The block entity goes when the block kind changes or the new state has no block entity;
        // a same-kind update keeps its data.
        if (be != null && (old == null || !old.m_60713_(state.m_60734_()) || !state.m_155947_())) {
            // Block changed kind (the plan overwrote a chest with stone): its BE dies.
            blockEntities.remove(key);
            be = null;
        }
        if (state.m_155947_() && state.m_60734_() instanceof EntityBlock eb) {
            if (be == null) {
                // Only created when none survives; a null result records a plain block.
                BlockEntity created = eb.m_142194_(pos.m_7949_(), state);
                if (created != null) blockEntities.put(key, created);
            } else {
                be.m_155250_(state);
            }
        }
        return true;
    }

    @Override
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        FluidState fluid = m_6425_(pos);
        // Removal writes the fluid's own block state, so water stays water and a dry position
        // becomes air.
        return m_6933_(pos, fluid.m_76188_(), 3, 512);
    }

    @Override
    public boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft) {
        // Destroying records air; nothing drops.
        return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, recursionLeft);
    }

    @Override
    public boolean m_7967_(Entity entity) {
        // Spawned entities are recorded as NBT instead of being added to the world.
        CompoundTag tag = new CompoundTag();
        // An entity that will not serialise is neither recorded nor added anywhere.
        if (entity.m_20086_(tag)) {
            entities.add(new CapturedEntity(tag, entity.m_20182_()));
            return true;
        }
        return false;
    }

    // ---- block reads: go through the recording ----

    @Override public BlockState m_8055_(BlockPos pos) { return rec.m_8055_(pos); }
    @Override public FluidState m_6425_(BlockPos pos) { return rec.m_6425_(pos); }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        // Only block entities created during recording are visible; the real world's block
        // entities are never read.
        return blockEntities.get(pos.m_121878_());
    }

    @Override
    public boolean m_7433_(BlockPos pos, java.util.function.Predicate<BlockState> predicate) {
        return predicate.test(m_8055_(pos));
    }

    @Override
    public boolean m_142433_(BlockPos pos, java.util.function.Predicate<FluidState> predicate) {
        return predicate.test(m_6425_(pos));
    }

    // ---- terrain adaptation: flat level for unavailable chunks when set, recorded heightmaps otherwise ----

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // Block to chunk by arithmetic shift, so x = -1 falls in chunk -1 and x = 16 in chunk 1.
        if (flatHeight != null && !available.test(ChunkPos.m_45589_(x >> 4, z >> 4)))
            return flatHeight;
        return rec.m_6924_(type, x, z);
    }

    // ---- chunks: real where available, empty stand-ins elsewhere ----

    @Nullable
    @Override
    public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require) {
        if (available.test(ChunkPos.m_45589_(x, z)))
            return level.m_6522_(x, z, status, false);
        if (!require) return null;
        if (fallbackBiome == null)
            fallbackBiome = level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256952_)
                    .m_246971_(net.minecraft.world.level.biome.Biomes.f_48202_);
        return emptyChunks.computeIfAbsent(ChunkPos.m_45589_(x, z),
                key -> new net.minecraft.world.level.chunk.EmptyLevelChunk(level, new ChunkPos(x, z), fallbackBiome) {
                    public void m_8113_(BlockPos pos) {} // ignored on the stand-in chunk
                });
    }

    @Override
    public boolean m_7232_(int x, int z) {
        return available.test(ChunkPos.m_45589_(x, z));
    }

    // ---- the rest: delegated or inert ----

    @Override
    public DifficultyInstance m_6436_(BlockPos pos) {
        // Regional difficulty as if the chunk had never been inhabited.
        return new DifficultyInstance(level.m_46791_(), level.m_46468_(), 0L, level.m_46940_());
    }

    @Override
    public long m_7328_() {
        return rec.m_7328_();
    }

    @Override public ServerLevel m_6018_() { return level; }
    /**
     * Always 0 for every caller.
     */
    @Override public long m_183596_() { return 0L; }
    @Override public LevelTickAccess<Block> m_183326_() { return rec.m_183326_(); }
    @Override public LevelTickAccess<Fluid> m_183324_() { return rec.m_183324_(); }
    @Override public LevelData m_6106_() { return rec.m_6106_(); }
    @Override @Nullable public MinecraftServer m_7654_() { return level.m_7654_(); }
    @Override public ChunkSource m_7726_() { return rec.m_7726_(); }
    @Override public RandomSource m_213780_() { return rec.m_213780_(); }

    /**
     * Sounds, particles and events are dropped so recording has no visible side effects.
     */
    @Override public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {}
    @Override public void m_214171_(GameEvent event, Vec3 pos, GameEvent.Context context) {}

    @Override public RegistryAccess m_9598_() { return rec.m_9598_(); }
    @Override public FeatureFlagSet m_246046_() { return rec.m_246046_(); }
    @Override public float m_7717_(Direction direction, boolean shade) { return rec.m_7717_(direction, shade); }
    @Override public LevelLightEngine m_5518_() { return rec.m_5518_(); }
    @Override public WorldBorder m_6857_() { return rec.m_6857_(); }

    // Entity queries see no entities.
    @Override public java.util.List<net.minecraft.world.entity.Entity> m_6249_(@Nullable net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> predicate) { return java.util.List.of(); }
    @Override public <T extends net.minecraft.world.entity.Entity> java.util.List<T> m_142425_(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> test, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> predicate) { return java.util.List.of(); }
    @Override public java.util.List<? extends net.minecraft.world.entity.player.Player> m_6907_() { return java.util.List.of(); }

    @Override public int m_7445_() { return rec.m_7445_(); }

    @Override
    public BiomeManager m_7062_() {
        // Built on this level, so biome lookups go through m_203495_ and respect chunk
        // availability.
        if (biomeManager == null)
            biomeManager = new BiomeManager(this, BiomeManager.m_47877_(level.m_7328_()));
        return biomeManager;
    }

    @Override
    public Holder<Biome> m_203495_(int x, int y, int z) {
        // Coordinates here are 4-block cells, so shifting by 2 gives the chunk; cell 5 covers
        // blocks 20 to 23 in chunk 1.
        if (available.test(ChunkPos.m_45589_(x >> 2, z >> 2)))
            return level.m_203495_(x, y, z);
        return m_203675_(x, y, z);
    }

    @Override public Holder<Biome> m_203675_(int x, int y, int z) { return rec.m_203675_(x, y, z); }
    @Override public boolean m_5776_() { return false; }
    @Override public int m_5736_() { return rec.m_5736_(); }
    @Override public DimensionType m_6042_() { return rec.m_6042_(); }
}
