// Stand-in for Minecraft 1.20.1: hands out a vertex consumer per render layer. Plain here: the buffer source drops what is written at the end of each batch.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

public interface MultiBufferSource {
    /** getBuffer: the consumer for a layer. */
    VertexConsumer m_6299_(RenderType type);

    /** The batching source: one buffer for every layer, dropped at endBatch. */
    class BufferSource implements MultiBufferSource {
        private final BufferBuilder buffer = new BufferBuilder(0);

        public BufferSource() {
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return buffer;
        }

        /** endBatch: draws every pending layer (here: drops what was written). */
        public void m_109911_() {
            buffer.m_231175_();
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
        }

        /** endBatch of one layer. */
        public void m_109912_(RenderType type) {
            // Flushes every layer, where the real method ends only that layer's batch.
            m_109911_();
        }
    }
}
