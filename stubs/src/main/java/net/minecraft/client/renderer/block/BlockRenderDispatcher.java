// Stand-in for Minecraft 1.20.1: tessellates blocks and fluids from their models. Plain here: every block has the same empty model and nothing is written.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    private final BlockModelShaper shaper;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(BlockModelShaper shaper) {
        this.shaper = shaper;
    }

    /** getBlockModel */
    public BakedModel m_110910_(BlockState state) {
        return shaper.m_110893_(state);
    }

    /** getModelRenderer */
    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    /** Tessellates a block model at the pose into the consumer, culling faces against the level when asked. */
    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose,
                              VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data,
                              RenderType renderType) {
    }

    /** renderLiquid: a fluid's surface, in positions local to its 16-block section. */
    public void m_234363_(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState state,
                          FluidState fluid) {
    }

    /** renderSingleBlock: one block at the pose, with light and overlay. */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
