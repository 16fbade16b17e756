// Stand-in for Forge 47: BlockSnapshot, a block's state at one position taken before a change. Here it keeps the block state and can put it back (restore).
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replacedBlock;

    private BlockSnapshot(LevelAccessor level, BlockPos pos, BlockState replacedBlock) {
        this.level = level;
        this.pos = pos.m_7949_();
        this.replacedBlock = replacedBlock;
    }

    /** Takes the block at {@code pos} now. */
    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(level, pos, level.m_8055_(pos));
    }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    /**
     * Puts the taken state back. Unless {@code force}, only when the block there is still of the
     * same kind as the taken one; {@code notifyNeighbors} updates the neighbours too (flags 3,
     * else 2). Returns whether it was put back.
     */
    public boolean restore(boolean force, boolean notifyNeighbors) {
        BlockState current = level.m_8055_(pos);
        if (!force && current.m_60734_() != replacedBlock.m_60734_()) return false;
        // Puts back only the state, while Forge also restores saved block entity data.
        level.m_7731_(pos, replacedBlock, notifyNeighbors ? 3 : 2);
        return true;
    }
}
