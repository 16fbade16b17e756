// Stand-in for Mojang's blaze3d: the sink a renderer writes vertices into, element by element. Plain here (implementations keep no picture).
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** vertex: position. */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color, 0-255 per channel. */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    /** uv: texture coordinates. */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords */
    VertexConsumer m_7122_(int u, int v);

    /** uv2: light coordinates (block, sky). */
    VertexConsumer m_7120_(int u, int v);

    /** normal */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex */
    void m_5752_();

    /** One whole vertex; overlay and light are packed (low 16 bits, high 16 bits). */
    void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                 int overlay, int light, float nx, float ny, float nz);

    /** defaultColor: a colour used for every vertex until unset. */
    void m_7404_(int r, int g, int b, int a);

    /** unsetDefaultColor */
    void m_141991_();
}
