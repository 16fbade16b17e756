package de.peldedor.blueprints.terraform.corridor;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

/**
 * Per-column terrain changes for corridors: clearing a column, filling support below it, banking
 * a column toward a target height and drawing tunnel columns.
 *
 * <p>Nothing is written directly; every planned change is reported through a {@link Sink}.
 */
public final class Corridor {
    /** State used for cut blocks. */
    public static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /** Most blocks a single column cut scans upward from its start. */
    public static final int MAX_CUT = 24;

    /** Kind of a planned change. */
    public enum Change { CUT, FILL, LINING }

    /** Receives one planned state change. */
    @FunctionalInterface
    public interface Sink {
        void accept(BlockPos pos, BlockState state, Change kind);
    }

    private Corridor() {}

    /**
     * Clears column {@code (x, z)} upward from {@code fromY}, scanning at most {@link #MAX_CUT}
     * blocks above it.
     *
     * <p>Cut are: the solid run starting at {@code fromY} (until the first air block), vegetation
     * at or below {@code clearTo}, and the first two blocks of the column. The scan stops at air at
     * or above {@code clearTo}, at block entities, at non-solid blocks holding a fluid, and at any
     * other block above {@code clearTo} that is not cut.
     */
    public static void cut(LevelReader level, int x, int z, int fromY, int clearTo, Sink sink) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, fromY, z);
        boolean solid = true;
        // The loop inspects MAX_CUT + 1 blocks, fromY through fromY + MAX_CUT inclusive.
        for (int y = fromY; y <= fromY + MAX_CUT; y++) {
            BlockState state = level.m_8055_(pos.m_142448_(y));
            // Air ends the solid run; below clearTo the scan continues so vegetation up to the
            // clearance plane is still cut.
            if (state.m_60795_()) { solid = false; if (y >= clearTo) return; continue; }
            // Block entities are never cut, and a non-solid block holding fluid ends the column so
            // fluids are not opened up.
            if (state.m_155947_() || !state.m_60819_().m_76178_() && !state.m_280555_()) return;
            boolean loose = GroundScan.isVegetation(state);
            // The first two blocks (fromY and fromY + 1) are always cleared, giving at least two
            // blocks of headroom even past air.
            if (solid && !loose || loose && y <= clearTo || y < fromY + 2) {
                sink.accept(pos.m_7949_(), AIR, Change.CUT);
            } else if (y > clearTo) {
                // Anything else above the clearance plane ends the column.
                return;
            }
        }
    }

    /**
     * Fills column {@code (x, z)} downward from {@code topY} with {@code support} until it meets
     * ground, a block entity, or {@code maxDepth} blocks.
     */
    public static void fill(LevelReader level, int x, int z, int topY, int maxDepth, BlockState support, Sink sink) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, topY, z);
        // Writes at most maxDepth blocks, topY down to topY - maxDepth + 1; maxDepth <= 0 writes
        // nothing.
        for (int d = 0; d < maxDepth; d++) {
            BlockState state = level.m_8055_(pos.m_142448_(topY - d));
            if (GroundScan.isGround(state) || state.m_155947_()) return;
            sink.accept(pos.m_7949_(), support, Change.FILL);
        }
    }

    /**
     * Number of blocks from {@code topY} down to the first ground block of column
     * {@code (x, z)}, or {@code max} if none is found within {@code max} blocks.
     */
    public static int depthToGround(LevelReader level, int x, int z, int topY, int max) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, topY, z);
        for (int d = 0; d < max; d++)
            if (GroundScan.isGround(level.m_8055_(pos.m_142448_(topY - d)))) return d;
        return max;
    }

    /**
     * Moves the surface of column {@code (x, z)} from {@code ground} to {@code target} when the
     * two differ by at most {@code maxChange} and the surface block is natural
     * ({@link #isNatural}).
     *
     * <p>Raising fills with soil up to the target and caps it with the original surface block,
     * then clears above it; lowering clears above the target and sets the surface block there.
     */
    public static void bank(LevelReader level, int x, int z, int ground, int target, int maxChange, Sink sink) {
        // Both bounds are inclusive, so a difference equal to maxChange is still banked.
        if (ground == target || Math.abs(target - ground) > maxChange) return;
        BlockState surface = level.m_8055_(new BlockPos(x, ground, z));
        if (!isNatural(surface)) return;
        // Blocks in the f_144274_ tag use the Blocks.f_50493_ state as fill soil beneath the
        // surface block; other surfaces are stacked from themselves.
        BlockState soil = surface.m_204336_(BlockTags.f_144274_) ? Blocks.f_50493_.m_49966_() : surface;
        if (target > ground) {
            // Fill up to the target, then clear above it.
            if (!surface.m_60713_(Blocks.f_50493_)) sink.accept(new BlockPos(x, ground, z), soil, Change.FILL);
            for (int y = ground + 1; y < target; y++) sink.accept(new BlockPos(x, y, z), soil, Change.FILL);
            sink.accept(new BlockPos(x, target, z), surface, Change.FILL);
            // Clears the two blocks above the raised surface; clearTo of target + 2 also removes
            // vegetation there.
            cut(level, x, z, target + 1, target + 2, sink);
        } else {
            // Clear above the target, then set the surface block at it.
            cut(level, x, z, target + 1, ground + 2, sink);
            sink.accept(new BlockPos(x, target, z), surface, Change.FILL);
        }
    }

    /** Whether {@code state} is a natural ground block that {@link #bank} may reshape. */
    public static boolean isNatural(BlockState state) {
        return state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13062_)
                || state.m_204336_(BlockTags.f_13077_)
                || state.m_204336_(BlockTags.f_198156_)
                || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_50136_)
                || state.m_60713_(Blocks.f_50135_)
                || state.m_60713_(Blocks.f_50259_)
                || state.m_60713_(Blocks.f_50062_)
                || state.m_60713_(Blocks.f_50394_);
    }

    /** Role of a tunnel column: carved inside, arch edge, or wall. */
    public enum TunnelPart { INSIDE, ARCH, WALL }

    /**
     * Draws one tunnel column from {@code clearFrom} up to the ceiling at
     * {@code floorY + headroom + 1}: WALL columns are lined throughout, ARCH columns get an
     * upside-down {@code archStair} facing {@code towardsWall} just below the ceiling, everything
     * else is cleared. The ceiling block is always lining.
     */
    public static void tunnel(int x, int z, int floorY, int clearFrom, int headroom, TunnelPart part,
            BlockState lining, @Nullable BlockState archStair, @Nullable Direction towardsWall, Sink sink) {
        // Headroom counts open blocks above floorY, e.g. floorY 64, headroom 3 puts the ceiling at
        // 68.
        int ceiling = floorY + headroom + 1;
        for (int y = clearFrom; y < ceiling; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (part == TunnelPart.WALL) sink.accept(pos, lining, Change.LINING);
            else if (part == TunnelPart.ARCH && y == ceiling - 1 && archStair != null && towardsWall != null
                    && archStair.m_60734_() instanceof StairBlock) {
                sink.accept(pos, archStair.m_61124_(StairBlock.f_56841_, towardsWall)
                        .m_61124_(StairBlock.f_56842_, Half.TOP), Change.LINING);
            } else {
                sink.accept(pos, AIR, Change.CUT);
            }
        }
        sink.accept(new BlockPos(x, ceiling, z), lining, Change.LINING);
    }
}
