// Stand-in for Minecraft 1.20.1: the baked model of each block state. Plain here: one empty model for all.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockModelShaper {
    private final BakedModel model = new BakedModel();

    public BlockModelShaper() {
    }

    /** getBlockModel */
    public BakedModel m_110893_(BlockState state) {
        return model;
    }

    /** getParticleIcon of the state's model. */
    public TextureAtlasSprite m_110882_(BlockState state) {
        return m_110893_(state).getParticleIcon(ModelData.EMPTY);
    }
}
