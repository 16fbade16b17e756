// Stand-in for Minecraft 1.20.1: a 16x16x16 slice of a chunk: its block states (a palette of states and an index per block)
// and its biomes (one per 4x4x4 cell).
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes are serialised by locking here. The game's section instead detects concurrent writes and
 * throws.
 */
public class LevelChunkSection {
    private BlockState[] palette;
    private final Map<BlockState, Integer> paletteIndex = new IdentityHashMap<>();
    /** Palette index per block ((y * 16 + z) * 16 + x); null while every block is palette[0]. */
    private short[] data;
    private int nonAir;
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[64];

    public LevelChunkSection(Holder<Biome> biome) {
        palette = new BlockState[] {Blocks.f_50016_.m_49966_()};
        paletteIndex.put(palette[0], 0);
        Arrays.fill(biomes, biome);
    }

    private static int index(int x, int y, int z) { return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15); }

    public synchronized BlockState getBlockState(int x, int y, int z) {
        return data == null ? palette[0] : palette[data[index(x, y, z)]];
    }

    /** Sets a block (section-local coordinates) and returns the state it had. */
    public synchronized BlockState setBlockState(int x, int y, int z, BlockState state) {
        int i = index(x, y, z);
        BlockState old = data == null ? palette[0] : palette[data[i]];
        if (old == state) return old;
        Integer p = paletteIndex.get(state);
        if (p == null) {
            p = paletteIndex.size();
            palette = Arrays.copyOf(palette, p + 1);
            palette[p] = state;
            paletteIndex.put(state, p);
        }
        if (data == null) data = new short[4096];
        data[i] = (short) (int) p;
        if (old.m_60795_() && !state.m_60795_()) nonAir++;
        else if (!old.m_60795_() && state.m_60795_()) nonAir--;
        return old;
    }

    /** Fills the whole section with one state. */
    public synchronized void fill(BlockState state) {
        palette = new BlockState[] {state};
        paletteIndex.clear();
        paletteIndex.put(state, 0);
        data = null;
        nonAir = state.m_60795_() ? 0 : 4096;
    }

    public synchronized boolean hasOnlyAir() { return nonAir == 0; }

    /** The biome of a cell (section-local quart coordinates, 0-3). */
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes[((y & 3) << 4) | ((z & 3) << 2) | (x & 3)]; }

    public void setNoiseBiome(int x, int y, int z, Holder<Biome> biome) { biomes[((y & 3) << 4) | ((z & 3) << 2) | (x & 3)] = biome; }
}
