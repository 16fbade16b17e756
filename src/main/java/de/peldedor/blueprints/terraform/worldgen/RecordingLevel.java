/*
 * Lets world-gen placement code run against a ServerLevel while capturing its block writes in a
 * map instead of applying them. Every block write (m_6933_, m_7471_, m_7740_) goes through
 * m_6933_, which keeps a map keyed by position, bounded by limit, and sets overflow once a new
 * position would go past that limit; callers read recorded() and overflow() afterwards. Block
 * reads lay the recorded states over the real level and consult the real level only for chunks the
 * available predicate accepts. Scheduled ticks, entities, sounds and particles are dropped, and
 * randomness comes from a source seeded once at construction.
 */
package de.peldedor.blueprints.terraform.worldgen;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.List;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.BlackholeTickAccess;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * A WorldGenLevel that records block writes instead of performing them, up to a limit. Reads see
 * the recorded blocks first and fall back to the real ServerLevel only for available chunks; the
 * real level itself is never written to.
 */
public final class RecordingLevel implements WorldGenLevel {
  private final ServerLevel level;
  /**
   * Tested with the long chunk key from ChunkPos.m_45589_; every chunk check in this class
   * (loaded, m_6924_, m_6522_, m_7232_) uses this same key.
   */
  private final LongPredicate available;
  /**
   * Built once from the constructor seed, so two instances made with the same seed hand placement
   * code the same random sequence.
   */
  private final RandomSource random;
  private final int limit;
  /**
   * Maps the long key from BlockPos.m_121878_ to the last state written there; the linked map
   * keeps entries in insertion order when iterated.
   */
  private final Long2ObjectLinkedOpenHashMap<BlockState> recorded = new Long2ObjectLinkedOpenHashMap<>();
  /**
   * Sticky: once set by a refused write it is never cleared.
   */
  private boolean overflow;

  public RecordingLevel(ServerLevel level, LongPredicate available, long seed, int limit) {
    this.level = level;
    this.available = available;
    this.random = RandomSource.m_216335_(seed);
    this.limit = limit;
  }

  /**
   * Returns the live map itself, so later writes still show up through it.
   */
  public Long2ObjectLinkedOpenHashMap<BlockState> recorded() { return recorded; }
  public boolean overflow() { return overflow; }

  private boolean loaded(BlockPos pos) {
    // Shifting by 4 gives the chunk coordinate with floor rounding for negatives, e.g. block x =
    // -1 gives chunk -1 and x = 17 gives chunk 1.
    return available.test(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
  }

  @Override
  public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
    // Positions for which m_151570_ holds are refused without touching the map or the overflow
    // flag.
    if (m_151570_(pos)) return false;
    long key = pos.m_121878_();
    // Only a position not yet recorded counts against the limit. With limit 2 and A, B already
    // recorded, writing A again still succeeds, while writing C is refused and sets overflow; with
    // limit 0, every write is refused.
    if (!recorded.containsKey(key) && recorded.size() >= limit) {
      overflow = true;
      return false;
    }
    recorded.put(key, state);
    return true;
  }

  @Override
  public boolean m_7471_(BlockPos pos, boolean isMoving) {
    // Records the block that m_76188_ yields for the fluid currently read at pos, so this write is
    // bound by the same limit as any other.
    return m_6933_(pos, m_6425_(pos).m_76188_(), 3, 512);
  }

  @Override
  public boolean m_7740_(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft) {
    // Records air no matter what drop and entity are; recursionLeft is passed on to m_6933_
    // unchanged.
    return m_6933_(pos, Blocks.f_50016_.m_49966_(), 3, recursionLeft);
  }

  /**
   * Entities are never added.
   */
  @Override
  public boolean m_7967_(Entity entity) { return false; }

  @Override
  public BlockState m_8055_(BlockPos pos) {
    // A recorded state always wins over the real level. Unavailable chunks read as air, so
    // they never trigger loading.
    BlockState state = recorded.get(pos.m_121878_());
    if (state != null) return state;
    // Positions rejected by m_151570_ also read as air, matching the writes that m_6933_ refuses
    // there.
    if (m_151570_(pos) || !loaded(pos)) return Blocks.f_50016_.m_49966_();
    return level.m_8055_(pos);
  }

  /**
   * Derived from m_8055_, so a recorded block's fluid wins over the real level's fluid.
   */
  @Override
  public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

  @Nullable
  @Override
  public BlockEntity m_7702_(BlockPos pos) {
    // A recorded state replaces whatever block the real level holds, so the real block entity
    // there is hidden and null is returned; unavailable chunks give null without being read.
    if (recorded.containsKey(pos.m_121878_()) || !loaded(pos)) return null;
    return level.m_7702_(pos);
  }

  @Override
  public boolean m_7433_(BlockPos pos, Predicate<BlockState> predicate) {
    return predicate.test(m_8055_(pos));
  }

  @Override
  public boolean m_142433_(BlockPos pos, Predicate<FluidState> predicate) {
    return predicate.test(m_6425_(pos));
  }

  @Override
  public int m_6924_(Heightmap.Types type, int x, int z) {
    // Here x and z are block coordinates, shifted to a chunk key like in loaded().
    if (available.test(ChunkPos.m_45589_(x >> 4, z >> 4)))
      return level.m_6924_(type, x, z);
    // For unavailable chunks the height is computed through the chunk source's m_8481_().m_214096_
    // instead of being read from the level.
    return level.m_7726_().m_8481_().m_214096_(x, z, type, level,
        level.m_7726_().m_214994_());
  }

  @Nullable
  @Override
  public ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require) {
    // Unlike m_8055_, x and z here are chunk coordinates; the real level is always asked with
    // require false.
    if (available.test(ChunkPos.m_45589_(x, z)))
      return level.m_6522_(x, z, status, false);
    // When a chunk is required but unavailable, an EmptyLevelChunk stands in, with its biome
    // sampled at the chunk's corner at y 64, e.g. chunk (2, -1) samples block (32, 64, -16).
    return require ? new EmptyLevelChunk(level, new ChunkPos(x, z),
        level.m_204166_(new BlockPos(x << 4, 64, z << 4))) : null;
  }

  @Override public boolean m_7232_(int x, int z) { return available.test(ChunkPos.m_45589_(x, z)); }
  @Override public long m_7328_() { return level.m_7328_(); }
  @Override public ServerLevel m_6018_() { return level; }
  /**
   * The game time is always reported as 0.
   */
  @Override public long m_183596_() { return 0L; }
  @Override
  public LevelTickAccess<Block> m_183326_() {
    // Block and fluid ticks scheduled during generation are discarded.
    return BlackholeTickAccess.m_193145_();
  }
  @Override
  public LevelTickAccess<Fluid> m_183324_() {
    return BlackholeTickAccess.m_193145_();
  }
  @Override public LevelData m_6106_() { return level.m_6106_(); }
  @Override public DifficultyInstance m_6436_(BlockPos pos) { return level.m_6436_(pos); }
  @Nullable @Override public MinecraftServer m_7654_() { return level.m_7654_(); }
  @Override public ChunkSource m_7726_() { return level.m_7726_(); }
  @Override public RandomSource m_213780_() { return random; }
  /**
   * Sound, particle, level event and game event calls do nothing, and entity queries return empty
   * lists.
   */
  @Override public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound,
      SoundSource source, float volume, float pitch) {}
  @Override public void m_7106_(ParticleOptions particle, double x, double y, double z,
      double dx, double dy, double dz) {}
  @Override public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {}
  @Override public void m_214171_(GameEvent event, Vec3 pos, GameEvent.Context context) {}
  @Override public RegistryAccess m_9598_() { return level.m_9598_(); }
  @Override public FeatureFlagSet m_246046_() { return level.m_246046_(); }
  @Override public float m_7717_(Direction direction, boolean shade) { return level.m_7717_(direction, shade); }
  @Override public LevelLightEngine m_5518_() { return level.m_5518_(); }
  @Override public WorldBorder m_6857_() { return level.m_6857_(); }
  @Override public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) { return List.of(); }
  @Override public <T extends Entity> List<T> m_142425_(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) { return List.of(); }
  @Override public List<? extends Player> m_6907_() { return List.of(); }
  @Override public int m_7445_() { return level.m_7445_(); }
  @Override public BiomeManager m_7062_() { return level.m_7062_(); }
  @Override public Holder<Biome> m_203675_(int x, int y, int z) { return level.m_203675_(x, y, z); }
  /**
   * Always reports a server-side, non-client level.
   */
  @Override public boolean m_5776_() { return false; }
  @Override public int m_5736_() { return level.m_5736_(); }
  @Override public DimensionType m_6042_() { return level.m_6042_(); }
}
