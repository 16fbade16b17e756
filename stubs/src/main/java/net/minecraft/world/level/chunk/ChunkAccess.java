// Stand-in for Minecraft 1.20.1: a 16x16 column of the world: sections of blocks and biomes, heightmaps and block entities.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final LevelHeightAccessor heightAccessor;
    protected final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private volatile boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, Holder<Biome> biome) {
        this.chunkPos = pos;
        this.heightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[heightAccessor.sectionCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biome);
        for (Heightmap.Types t : Heightmap.Types.values()) heightmaps.put(t, new Heightmap(this, t));
    }

    /** getPos. */
    public ChunkPos m_7697_() { return chunkPos; }

    @Override public int m_141928_() { return heightAccessor.m_141928_(); }

    @Override public int m_141937_() { return heightAccessor.m_141937_(); }

    public LevelChunkSection[] sections() { return sections; }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) return Blocks.f_50016_.m_49966_();
        return sections[sectionIndex(y)].getBlockState(pos.m_123341_(), y, pos.m_123343_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        synchronized (blockEntities) { return blockEntities.get(pos); }
    }

    /** Every block entity of this chunk. */
    public Collection<BlockEntity> blockEntities() {
        synchronized (blockEntities) { return java.util.List.copyOf(blockEntities.values()); }
    }

    /** removeBlockEntity. */
    public void m_8113_(BlockPos pos) {
        BlockEntity be;
        synchronized (blockEntities) { be = blockEntities.remove(pos); }
        if (be != null) be.setRemoved();
    }

    /** Puts a block entity at its position, replacing any there. */
    public void setBlockEntity(BlockEntity be) {
        BlockEntity old;
        synchronized (blockEntities) { old = blockEntities.put(be.pos(), be); }
        if (old != null && old != be) old.setRemoved();
    }

    /**
     * setBlockState: sets a block and keeps heightmaps up to date; returns the state it replaced, or null when nothing
     * changed. Block entities are the level chunk's business.
     */
    @Nullable
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        // isMoving is never read here; the game passes it to the old state's onRemove and the new
        // state's onPlace, and this stub calls neither.
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (isOutsideBuildHeight(y)) return null;
        BlockState old = sections[sectionIndex(y)].setBlockState(x, y, z, state);
        if (old == state) return null;
        // Every heightmap type is kept current here. The game's full chunk updates only
        // MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR and WORLD_SURFACE.
        synchronized (heightmaps) {
            for (Heightmap map : heightmaps.values()) map.update(x & 15, y, z & 15, state);
        }
        unsaved = true;
        return old;
    }

    /** getHeight: the y of the top block matching the type in a column (chunk-local x and z), one below the lowest y when none. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        synchronized (heightmaps) { return heightmaps.get(type).get(x, z) - 1; }
    }

    /** Recomputes every heightmap from the blocks. */
    public void primeHeightmaps() {
        synchronized (heightmaps) {
            for (Heightmap map : heightmaps.values())
                for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) map.recompute(x, z);
        }
    }

    /** The top y of the highest section holding anything but air (one below the lowest y when all air). */
    public int highestFilledY() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) return ((m_141937_() >> 4) + i) * 16 + 15;
        }
        return m_141937_() - 1;
    }

    /** getNoiseBiome: the biome of a cell (quart coordinates of the world; y clamped to the chunk). */
    public Holder<Biome> m_203495_(int x, int y, int z) {
        int minQ = m_141937_() >> 2, maxQ = (m_151558_() >> 2) - 1;
        int qy = Math.max(minQ, Math.min(maxQ, y));
        return sections[(qy - minQ) >> 2].getNoiseBiome(x & 3, qy & 3, z & 3);
    }

    /** fillBiomesFromNoise: asks the resolver for every cell of the chunk (quart coordinates of the world). */
    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx0 = chunkPos.f_45578_ << 2, qz0 = chunkPos.f_45579_ << 2, qy0 = m_141937_() >> 2;
        for (int s = 0; s < sections.length; s++) {
            for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) {
                sections[s].setNoiseBiome(x, y, z, resolver.m_203407_(qx0 + x, qy0 + s * 4 + y, qz0 + z, sampler));
            }
        }
        unsaved = true;
    }

    /** setUnsaved. */
    public void m_8092_(boolean unsaved) { this.unsaved = unsaved; }

    public boolean isUnsaved() { return unsaved; }
}
