/*
 * Draws one block state as a faded, colour-tinted ghost from its baked model. The packed colour is
 * split into red, green and blue fractions and multiplied by the block's own colour tint when the
 * lookup reports one. The model is then drawn once per render type it names, every pass going
 * through a wrapper that scales vertex alpha. Nothing is kept between calls.
 */
package de.peldedor.blueprints.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Renders blueprint blocks as translucent ghosts via their block model. */
public final class GhostBlocks {

    private GhostBlocks() {}

    public static void render(PoseStack pose, VertexConsumer out, BlockState state, int color, float alpha, int light) {
        // A state whose render shape is not MODEL draws nothing, since only those have a model to
        // fetch.
        if (state.m_60799_() != RenderShape.MODEL) return; // only blocks drawn from a baked model
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        BakedModel model = dispatcher.m_110910_(state);
        // Only the low three bytes are read, so opacity comes from alpha alone; 0xFF8040 gives r
        // 1.0, g 128/255 ≈ 0.50, b 64/255 ≈ 0.25.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        // The tint is asked for with no level and the origin position, so it is the same wherever
        // the ghost stands; -1 is taken as no tint.
        int biomeTint = Minecraft.m_91087_().m_91298_().m_92577_(state, null, BlockPos.f_121853_, 0);
        if (biomeTint != -1) { // leaves, grass, lilies and friends get their ghost tinted likewise
            // Each channel is multiplied, so a tint of 0x80FF00 turns r 1.0 into about 0.50 and b
            // into 0.
            r *= ((biomeTint >> 16) & 0xFF) / 255f;
            g *= ((biomeTint >> 8) & 0xFF) / 255f;
            b *= (biomeTint & 0xFF) / 255f;
        }
        VertexConsumer tinted = new AlphaConsumer(out, alpha);
        // The fixed seed makes the list of render types repeat identically on every call.
        for (RenderType type : model.getRenderTypes(state, RandomSource.m_216335_(42L), ModelData.EMPTY)) {
            dispatcher.m_110937_().renderModel(pose.m_85850_(), tinted, state, model, r, g, b,
                    light, OverlayTexture.f_118083_, ModelData.EMPTY, type);
        }
    }

    /** Scales each vertex's alpha by a constant before passing it on. */
    private record AlphaConsumer(VertexConsumer delegate, float alpha) implements VertexConsumer {
        /**
         * Pass-through calls return this wrapper rather than the delegate, so the next chained
         * call is also seen here.
         */
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // The integer alpha is scaled and truncated: 255 at factor 0.5 gives 127.
            delegate.m_6122_(r, g, b, (int) (a * alpha));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                           float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // The single-call vertex path fades alpha by the same factor as the per-element path.
            delegate.m_5954_(x, y, z, r, g, b, a * alpha, u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
