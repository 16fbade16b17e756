// Stand-in for Mojang's blaze3d: collects vertices into a byte buffer between begin and end. Plain here: it counts vertices and keeps no picture.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private VertexFormat format;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    /** begin: starts a batch; a second begin before end throws. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) throw new IllegalStateException("Already building!");
        this.building = true;
        this.format = format;
        this.vertices = 0;
    }

    /** building: between begin and end. */
    public boolean m_85732_() {
        return building;
    }

    /** endOrDiscardIfEmpty: ends the batch; null when no vertex was added. */
    public RenderedBuffer m_231168_() {
        RenderedBuffer r = m_231175_();
        return r.vertexCount == 0 ? null : r;
    }

    /** end: ends the batch and returns what was added (maybe nothing). */
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(vertices, format);
    }

    private void added() {
        if (!building) throw new IllegalStateException("Not building!");
        vertices++;
    }

    /**
     * Element setters store nothing here; only endVertex and the whole-vertex call count a vertex.
     */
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
        added();
    }

    @Override
    public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                        int overlay, int light, float nx, float ny, float nz) {
        added();
    }

    /**
     * The default colour is ignored here.
     */
    @Override
    public void m_7404_(int r, int g, int b, int a) {
    }

    @Override
    public void m_141991_() {
    }

    /** A finished batch, until it is uploaded or released. */
    public static final class RenderedBuffer {
        final int vertexCount;
        private final ByteBuffer data;

        RenderedBuffer(int vertexCount, VertexFormat format) {
            this.vertexCount = vertexCount;
            this.data = ByteBuffer.allocate(vertexCount * (format == null ? 0 : format.vertexSize()));
        }

        /** vertexBuffer: the vertex bytes (zeros here: no picture is kept). */
        public ByteBuffer m_231196_() {
            return data;
        }

        /** release */
        public void m_231200_() {
        }
    }
}
