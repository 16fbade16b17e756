// Stand-in for Minecraft 1.20.1: a loaded chunk of a level. Setting a block creates the block entity of an entity block and
// removes a block entity whose block goes.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(pos, level, biome);
        this.level = level;
    }

    /** getLevel. */
    public Level m_62953_() { return level; }

    /** isEmpty: false for a real chunk. */
    public boolean m_6430_() { return false; }

    @Nullable
    @Override
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = super.m_6978_(pos, state, isMoving);
        if (old == null) return null;
        BlockPos at = pos.m_7949_();
        BlockEntity be = m_7702_(at);
        if (be != null && (!old.m_60713_(state.m_60734_()) || !state.m_155947_())) {
            // The block changed kind or lost its block entity: the block entity goes with it.
            m_8113_(at);
            be = null;
        }
        if (state.m_155947_() && state.m_60734_() instanceof EntityBlock eb) {
            if (be == null) {
                BlockEntity created = eb.m_142194_(at, state);
                if (created != null) {
                    created.setLevel(level);
                    // The block entity is only stored here. In the game, addAndRegisterBlockEntity
                    // also sets up its ticker and game-event listener.
                    setBlockEntity(created);
                }
            } else {
                be.m_155250_(state);
            }
        }
        return old;
    }
}
