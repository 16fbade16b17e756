// Stand-in for Minecraft 1.20.1: internal, not a vanilla class: the host's tree feature: a straight trunk with a leaf
// crown, on dirt-like ground with room above; the ground under the trunk becomes dirt.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class SmallTreeFeature extends Feature<SmallTreeFeature.Config> {
    /** Trunk and leaf blocks and the trunk height range. */
    public record Config(BlockState trunk, BlockState leaves, int minHeight, int maxHeight) {}

    @Override
    public boolean place(FeaturePlaceContext<Config> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        RandomSource random = context.random();
        Config config = context.config();
        if (!level.m_8055_(origin.m_7495_()).m_204336_(BlockTags.f_144274_)) return false;
        int height = config.minHeight() + random.m_188503_(config.maxHeight() - config.minHeight() + 1);
        if (origin.m_123342_() <= level.m_141937_() || origin.m_123342_() + height + 1 >= level.m_151558_()) return false;
        for (int y = 0; y <= height; y++) {
            if (!free(level.m_8055_(origin.m_6630_(y)))) return false;
        }
        level.m_7731_(origin.m_7495_(), Blocks.f_50493_.m_49966_(), 19);
        for (int dy = height - 3; dy <= height; dy++) {
            int radius = dy >= height - 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    boolean corner = Math.abs(dx) == radius && Math.abs(dz) == radius;
                    if (corner && (dy == height || random.m_188499_())) continue;
                    BlockPos p = origin.m_7918_(dx, dy, dz);
                    if (free(level.m_8055_(p))) level.m_7731_(p, config.leaves(), 19);
                }
            }
        }
        for (int y = 0; y < height; y++) level.m_7731_(origin.m_6630_(y), config.trunk(), 19);
        return true;
    }

    private static boolean free(BlockState state) {
        return state.m_60795_() || state.m_247087_() || state.m_204336_(BlockTags.f_13035_);
    }

    @Override
    public String toString() { return "SmallTreeFeature"; }
}
