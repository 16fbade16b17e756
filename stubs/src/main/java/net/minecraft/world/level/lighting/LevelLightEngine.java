// Stand-in for Minecraft 1.20.1: a world's light. Simplified here: full sky light above the surface heightmap, none below,
// and block light from the light a block gives off.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelLightEngine {
    /** Light of one layer at a position of a world (0-15). */
    public int brightness(BlockGetter level, LightLayer layer, BlockPos pos) {
        // Own emission only; Minecraft spreads block light to neighbours.
        if (layer == LightLayer.BLOCK) return level.m_8055_(pos).lightEmission();
        if (level instanceof LevelReader reader && reader.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
            return pos.m_123342_() >= reader.m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_()) ? 15 : 0;
        }
        return 15;
    }
}
