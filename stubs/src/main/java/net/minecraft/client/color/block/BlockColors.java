// Stand-in for Minecraft 1.20.1: the tint colours of blocks. Here grass-like plants take the biome's grass colour, leaves and vines its foliage colour (spruce and birch leaves fixed), water its water colour; without a level a plain default; every other block is untinted (-1).
package net.minecraft.client.color.block;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private static final ColorResolver GRASS = (biome, x, z) -> biome.m_47464_(x, z);
    private static final ColorResolver FOLIAGE = (biome, x, z) -> biome.foliageColor();
    private static final ColorResolver WATER = (biome, x, z) -> biome.m_47560_();

    public BlockColors() {
    }

    /** getColor: the block's tint (0xRRGGBB) at the position, or -1 when the block is not tinted. */
    public int m_92577_(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        String name = id == null ? "" : id.m_135815_();
        switch (name) {
            case "grass_block", "grass", "tall_grass", "fern", "large_fern", "potted_fern", "sugar_cane":
                return tint(level, pos, GRASS, 0x91BD59);
            case "spruce_leaves":
                return 0x619961;
            case "birch_leaves":
                return 0x80A755;
            case "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves":
                return -1;
            case "vine", "oak_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves", "mangrove_leaves":
                return tint(level, pos, FOLIAGE, 0x48B518);
            case "water", "bubble_column", "water_cauldron":
                return tint(level, pos, WATER, 0x3F76E4);
            case "lily_pad":
                return 0x208030;
            default:
                // Minecraft leaves an unregistered LeavesBlock untinted (-1); this stub gives any
                // LeavesBlock the foliage colour.
                return state.m_60734_() instanceof LeavesBlock ? tint(level, pos, FOLIAGE, 0x48B518) : -1;
        }
    }

    private static int tint(@Nullable BlockAndTintGetter level, @Nullable BlockPos pos, ColorResolver resolver, int fallback) {
        return level == null || pos == null ? fallback : level.m_6171_(pos, resolver);
    }
}
