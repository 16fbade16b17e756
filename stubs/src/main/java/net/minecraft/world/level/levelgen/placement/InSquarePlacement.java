// Stand-in for Minecraft 1.20.1: InSquarePlacement, moves a position randomly within the 16x16 square starting at it.
package net.minecraft.world.level.levelgen.placement;

import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public class InSquarePlacement extends PlacementModifier {
    private static final InSquarePlacement INSTANCE = new InSquarePlacement();

    public static InSquarePlacement spread() { return INSTANCE; }

    @Override
    public Stream<BlockPos> getPositions(PlacementContext context, RandomSource random, BlockPos pos) {
        return Stream.of(pos.m_7918_(random.m_188503_(16), 0, random.m_188503_(16)));
    }
}
