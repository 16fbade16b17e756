// Stand-in for Minecraft 1.20.1: a block getter that also answers face shading, light and biome tints (what block models read).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    /** getShade: brightness factor of a face. */
    float m_7717_(Direction direction, boolean shade);

    /** getLightEngine. */
    LevelLightEngine m_5518_();

    /** getBlockTint: the resolver's colour for the biome at the position. */
    int m_6171_(BlockPos pos, ColorResolver resolver);

    /** getBrightness: light of one layer at a position (0-15). */
    default int m_45517_(LightLayer layer, BlockPos pos) {
        LevelLightEngine light = m_5518_();
        // A null engine gives 15 here; Minecraft does no null check.
        return light == null ? 15 : light.brightness(this, layer, pos);
    }

    /** getRawBrightness: the higher of sky light (less {@code darkening}) and block light. */
    default int m_45524_(BlockPos pos, int darkening) {
        return Math.max(m_45517_(LightLayer.SKY, pos) - darkening, m_45517_(LightLayer.BLOCK, pos));
    }
}
