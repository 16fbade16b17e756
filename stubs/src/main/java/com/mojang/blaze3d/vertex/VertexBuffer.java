// Stand-in for Mojang's blaze3d: a GPU vertex buffer a batch is uploaded to and drawn from. Plain here: it accepts uploads and draws nothing.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {
    }

    /** bind */
    public void m_85921_() {
    }

    /** unbind */
    public static void m_85931_() {
    }

    /** upload: takes over a finished batch. */
    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        buffer.m_231200_();
    }

    /** drawWithShader (model-view, projection, shader): draws nothing here. */
    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    @Override
    public void close() {
    }

    /** How often the buffer is expected to change. */
    public enum Usage {
        STATIC
    }
}
