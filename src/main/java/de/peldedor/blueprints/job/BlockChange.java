package de.peldedor.blueprints.job;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** One block of a job tick: place or remove at a position. */
public record BlockChange(BlockPos pos, BlockState state, Mode mode) {
    /**
     * Mode says whether the state is placed or the block removed.
     */
    public enum Mode {PLACE, REMOVE}
}
