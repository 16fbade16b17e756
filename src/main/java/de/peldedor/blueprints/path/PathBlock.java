package de.peldedor.blueprints.path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** One computed block of a path/fence: where, what, and what to do there. */
public record PathBlock(BlockPos pos, BlockState state, Kind kind) {
    /**
     * CLEAR becomes a removal when the path job turns blocks into changes; every other kind is
     * placed.
     */
    public enum Kind {PLACE, CLEAR, SUPPORT, LIGHT, DECO}
}
