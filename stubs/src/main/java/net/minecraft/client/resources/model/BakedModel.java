// Stand-in for Minecraft 1.20.1 with Forge 47: a block model baked to quads. Plain here: no quads, one solid layer, a sprite without pixels.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class BakedModel {
    private static final TextureAtlasSprite PARTICLE = new TextureAtlasSprite(new SpriteContents(16, 16, null));

    public BakedModel() {
    }

    /** The quads facing the side (null side: the unculled quads) for one layer. */
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                    RenderType renderType) {
        return List.of();
    }

    /** The layers this model draws in for the state. */
    public List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return List.of(RenderType.m_110451_());
    }

    /** The model data for the block at the position, starting from the given data. */
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        return data;
    }

    public TextureAtlasSprite getParticleIcon(ModelData data) {
        return PARTICLE;
    }
}
