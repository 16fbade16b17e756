// Stand-in for Minecraft 1.20.1: PlacedFeature, a configured feature with the placement rules that turn one origin into
// the positions it is placed at.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** @param f_191775_ the configured feature */
public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> f_191775_, List<PlacementModifier> placement) {
    /** place: the rules applied in order to {@code origin}, then the feature at every position they give; true when any placed. */
    public boolean m_226357_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Minecraft's plain place passes an empty top feature; only its biome-checked place passes
        // the feature itself.
        PlacementContext context = new PlacementContext(level, generator, Optional.of(this));
        Stream<BlockPos> positions = Stream.of(origin);
        for (PlacementModifier modifier : placement) {
            positions = positions.flatMap(p -> modifier.getPositions(context, random, p));
        }
        ConfiguredFeature<?, ?> feature = f_191775_.m_203334_();
        boolean any = false;
        for (BlockPos p : positions.toList()) any |= feature.m_224953_(level, generator, random, p);
        return any;
    }

    @Override
    public String toString() { return "Placed " + f_191775_; }
}
