// Stand-in for Minecraft 1.20.1: a chunk of nothing: all air, one biome, ignores writes.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Drops block writes, but setBlockEntity still stores block entities, unlike Minecraft's empty
 * chunk, which ignores them.
 */
public class EmptyLevelChunk extends LevelChunk {
    private final Holder<Biome> biome;

    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos, biome);
        this.biome = biome;
    }

    @Nullable
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) { return null; }

    @Override
    public Holder<Biome> m_203495_(int x, int y, int z) { return biome; }

    @Override
    public boolean m_6430_() { return true; }
}
