// Stand-in for Minecraft 1.20.1: makes the blocks and biomes of new chunks. Here the flat world: bedrock at -64, stone up to 59,
// dirt 60-62, a grass block at 63, and one biome from the biome source.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    /** getBiomeSource. */
    public BiomeSource m_62218_() { return biomeSource; }

    /** The flat layer at a y (air outside the layers). */
    public BlockState layerAt(int y) {
        if (y == -64) return Blocks.f_50752_.m_49966_();
        if (y > -64 && y <= 59) return Blocks.f_50069_.m_49966_();
        if (y >= 60 && y <= 62) return Blocks.f_50493_.m_49966_();
        if (y == 63) return Blocks.f_50440_.m_49966_();
        return Blocks.f_50016_.m_49966_();
    }

    /** getBaseHeight: the heightmap value a fresh column would have (one above the top matching layer). */
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState random) {
        for (int y = Math.min(63, height.m_151558_() - 1); y >= height.m_141937_(); y--) {
            if (type.test().test(layerAt(y))) return y + 1;
        }
        return height.m_141937_();
    }

    /** Fills a new chunk with the flat layers and the source's biomes. */
    public void fill(ChunkAccess chunk, RandomState random) {
        int min = chunk.m_141937_();
        LevelChunkSection[] sections = chunk.sections();
        for (int i = 0; i < sections.length; i++) {
            int y0 = min + i * 16;
            BlockState first = layerAt(y0);
            boolean uniform = true;
            for (int y = y0 + 1; y < y0 + 16 && uniform; y++) uniform = layerAt(y) == first;
            if (uniform) {
                sections[i].fill(first);
            } else {
                for (int y = 0; y < 16; y++) {
                    BlockState s = layerAt(y0 + y);
                    if (s.m_60795_()) continue;
                    for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) sections[i].setBlockState(x, y, z, s);
                }
            }
        }
        Climate.Sampler sampler = random.m_224579_();
        chunk.m_183442_(biomeSource, sampler);
        chunk.primeHeightmaps();
        chunk.m_8092_(false);
    }

    /** The biome of the flat world's cells. */
    public Holder<Biome> biomeAt(int qx, int qy, int qz, RandomState random) {
        return biomeSource.m_203407_(qx, qy, qz, random.m_224579_());
    }
}
