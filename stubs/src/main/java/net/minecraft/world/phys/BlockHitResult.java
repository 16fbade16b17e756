// Stand-in for Minecraft 1.20.1: BlockHitResult, a look ray's hit on a block face (or a miss). Keeps the block, the face and the point.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos blockPos;
    private final boolean miss;

    /**
     * Ignores inside, which Minecraft keeps for isInside.
     */
    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location, direction, blockPos);
    }

    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos blockPos) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
    }

    /** A miss that ended at the given point. */
    public static BlockHitResult missAt(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos);
    }

    /** getBlockPos. */
    public BlockPos m_82425_() { return blockPos; }

    /** getDirection: the face that was hit. */
    public Direction m_82434_() { return direction; }

    @Override
    public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
