package de.peldedor.blueprints.terraform.corridor;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the ground surface of a block column and the highest fluid met above it.
 */
public final class GroundScan {
    /** Result of one column scan; {@link #NONE} marks a missing ground or fluid height. */
    public record Column(int ground, int fluidTop) {
        /**
         * Compares against the value of NONE directly.
         */
        public boolean wet() { return fluidTop != Integer.MIN_VALUE; }
        /**
         * Depth is 0 when dry; with ground NONE the subtraction overflows, so callers should check
         * ground first.
         */
        public int fluidDepth() { return wet() ? fluidTop - ground : 0; }
    }

    public static final int NONE = Integer.MIN_VALUE;
    /** How far below the start the scan looks for ground. */
    private static final int MAX_DOWN = 160;
    /** How far the start may move up out of ground or fluid. */
    private static final int MAX_UP = 64;

    private GroundScan() {}

    /**
     * Ground height of column {@code (x, z)} near {@code hintY}. If the (clamped) hint lies in
     * ground or fluid, the start first moves up to the top of it, by at most {@link #MAX_UP}
     * blocks. From there the scan walks down at most {@link #MAX_DOWN} blocks to the first ground
     * block, recording the highest fluid block met on the way. Without ground, the result's
     * ground is {@link #NONE}.
     */
    public static Column scan(LevelReader level, int x, int z, int hintY) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 0, z);
        int min = level.m_141937_(), max = level.m_151558_() - 1;
        // The hint is clamped into the level's build height, so out-of-range hints still scan.
        int y = Math.max(min, Math.min(max, hintY));
        // Starting inside ground or fluid: climb while the block above is ground or fluid too.
        BlockState seed = level.m_8055_(pos.m_142448_(y));
        // Starting inside ground, the climb finds the top of that ground before walking down,
        // giving the surface rather than a buried block.
        if (isGround(seed) || !seed.m_60819_().m_76178_()) {
            int up = 0;
            // up++ < MAX_UP allows at most MAX_UP steps; the walk stops at max.
            while (y < max && up++ < MAX_UP) {
                BlockState st = level.m_8055_(pos.m_142448_(y + 1));
                if (!isGround(st) && st.m_60819_().m_76178_()) break;
                y++;
            }
        }
        // Walk down to the first ground block, noting the first fluid met.
        int fluidTop = NONE;
        // The downward walk covers MAX_DOWN + 1 blocks and never goes below the level minimum.
        for (int cur = y; cur >= Math.max(min, y - MAX_DOWN); cur--) {
            BlockState st = level.m_8055_(pos.m_142448_(cur));
            if (isGround(st)) return new Column(cur, fluidTop);
            // Walking down, the first fluid met is the highest, so fluidTop is the fluid surface
            // above the ground.
            if (fluidTop == NONE && !st.m_60819_().m_76178_()) fluidTop = cur;
        }
        return new Column(NONE, fluidTop);
    }

    /**
     * Solid, non-air and not vegetation; snow layers and plants therefore never count as surface.
     */
    public static boolean isGround(BlockState state) {
        return !state.m_60795_() && state.m_280555_() && !isVegetation(state);
    }

    /** Plants, snow layers, tagged vegetation blocks and other replaceable non-air blocks without
     *  fluid; these never count as ground. */
    public static boolean isVegetation(BlockState state) {
        return state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_13106_)
                || state.m_60734_() instanceof BushBlock
                || state.m_60734_() instanceof SnowLayerBlock
                || state.m_60734_() instanceof VineBlock
                || state.m_60734_() instanceof SugarCaneBlock
                || state.m_60734_() instanceof CactusBlock
                || state.m_60734_() instanceof BambooStalkBlock
                || (state.m_247087_() && state.m_60819_().m_76178_() && !state.m_60795_());
    }
}
