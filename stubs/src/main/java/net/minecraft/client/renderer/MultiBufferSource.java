// Stand-in for Minecraft 1.20.1: hands out a vertex consumer per render layer. Plain here: the buffer source discards what is written.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer: the consumer for a layer. */
    VertexConsumer m_6299_(RenderType type);

    /** The batching source: consumers per layer, drawn (here: dropped) at endBatch. */
    class BufferSource implements MultiBufferSource {
        private static final VertexConsumer DISCARD = new Discard();

        public BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return DISCARD;
        }

        /** endBatch: draws every pending layer. */
        public void m_109911_() {
        }

        /** endBatch of one layer. */
        public void m_109912_(RenderType type) {
        }

        /** Takes every vertex and keeps none. */
        private static final class Discard implements VertexConsumer {
            @Override
            public VertexConsumer m_5483_(double x, double y, double z) {
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int r, int g, int b, int a) {
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer m_7122_(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer m_7120_(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer m_5601_(float x, float y, float z) {
                return this;
            }

            @Override
            public void m_5752_() {
            }

            @Override
            public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                                int overlay, int light, float nx, float ny, float nz) {
            }

            @Override
            public void m_7404_(int r, int g, int b, int a) {
            }

            @Override
            public void m_141991_() {
            }
        }
    }
}
