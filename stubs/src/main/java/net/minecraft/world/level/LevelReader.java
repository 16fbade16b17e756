// Stand-in for Minecraft 1.20.1: read access to a world: chunks, heights, biomes, dimension and the rest a reader of the world asks.
// Build height, tints, biome lookups, loaded checks and the collision and liquid tests come from the abstract members.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.Mth;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockAndTintGetter, BiomeManager.NoiseBiomeSource {
    /** getChunk: the chunk at chunk coordinates; null when it is not there and {@code require} is false. */
    @Nullable
    ChunkAccess m_6522_(int x, int z, ChunkStatus status, boolean require);

    /** hasChunk: the chunk is loaded. */
    boolean m_7232_(int x, int z);

    /** getHeight: the heightmap value (one above the top matching block) at a block column. */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** getSkyDarken. */
    int m_7445_();

    /** getBiomeManager. */
    BiomeManager m_7062_();

    /** getUncachedNoiseBiome: the biome the generator gives a 4x4x4 cell. */
    Holder<Biome> m_203675_(int x, int y, int z);

    /** isClientSide. */
    boolean m_5776_();

    /** getSeaLevel. */
    int m_5736_();

    /** dimensionType. */
    DimensionType m_6042_();

    /** registryAccess. */
    RegistryAccess m_9598_();

    /** enabledFeatures. */
    FeatureFlagSet m_246046_();

    /** getWorldBorder. */
    WorldBorder m_6857_();

    @Override default int m_141928_() { return m_6042_().height(); }

    @Override default int m_141937_() { return m_6042_().minY(); }

    @Override
    default int m_6171_(BlockPos pos, ColorResolver resolver) {
        return resolver.m_130045_(m_204166_(pos).m_203334_(), pos.m_123341_(), pos.m_123343_());
    }

    /** getBiome at a block. */
    default Holder<Biome> m_204166_(BlockPos pos) { return m_7062_().m_204214_(pos); }

    /** getNoiseBiome: the stored biome of a 4x4x4 cell (quart coordinates), else the generator's. */
    @Override
    default Holder<Biome> m_203495_(int x, int y, int z) {
        ChunkAccess chunk = m_6522_(x >> 2, z >> 2, ChunkStatus.BIOMES, false);
        return chunk != null ? chunk.m_203495_(x, y, z) : m_203675_(x, y, z);
    }

    /** hasChunkAt: the chunk holding the block is loaded. */
    default boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }

    /** getChunk at chunk coordinates, loading it. */
    default ChunkAccess m_6325_(int x, int z) { return m_6522_(x, z, ChunkStatus.FULL, true); }

    /** noCollision: no block's collision shape touches the box. */
    default boolean m_45772_(AABB box) {
        // Only block shapes count here; the game's noCollision also fails on entity collisions and
        // on the world border.
        int x0 = Mth.m_14107_(box.minX), x1 = Mth.m_14107_(box.maxX - 1.0E-7);
        int y0 = Mth.m_14107_(box.minY) - 1, y1 = Mth.m_14107_(box.maxY - 1.0E-7);
        int z0 = Mth.m_14107_(box.minZ), z1 = Mth.m_14107_(box.maxZ - 1.0E-7);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            p.m_122178_(x, y, z);
            VoxelShape shape = m_8055_(p).m_60812_(this, p);
            for (AABB part : shape.boxes()) {
                if (part.m_82386_(x, y, z).intersects(box)) return false;
            }
        }
        return true;
    }

    /** containsAnyLiquid: some block the box touches holds a fluid. */
    default boolean m_46855_(AABB box) {
        int x0 = Mth.m_14107_(box.minX), x1 = (int) Math.ceil(box.maxX);
        int y0 = Mth.m_14107_(box.minY), y1 = (int) Math.ceil(box.maxY);
        int z0 = Mth.m_14107_(box.minZ), z1 = (int) Math.ceil(box.maxZ);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) {
            if (!m_8055_(p.m_122178_(x, y, z)).m_60819_().m_76178_()) return true;
        }
        return false;
    }
}
