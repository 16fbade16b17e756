// Stand-in for Minecraft 1.20.1: PlacementModifier, one placement rule: from a position to the positions that follow from it.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class PlacementModifier {
    public abstract Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos);
}
