// Stand-in for Minecraft 1.20.1: CountPlacement, repeats a position a fixed number of times.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class CountPlacement extends PlacementModifier {
    private final int count;

    private CountPlacement(int count) { this.count = count; }

    public static CountPlacement of(int count) { return new CountPlacement(count); }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        // A negative count throws here, where vanilla gives no positions.
        return Stream.generate(() -> pos).limit(count);
    }
}
