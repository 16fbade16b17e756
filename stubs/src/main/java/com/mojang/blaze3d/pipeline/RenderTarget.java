// Stand-in for Mojang's blaze3d: a framebuffer to draw into and read from. Plain here (no GPU memory, no picture).
package com.mojang.blaze3d.pipeline;

/**
 * Every method here does nothing, where the game's target drives OpenGL.
 */
public class RenderTarget {
    public RenderTarget() {
    }

    /** setClearColor */
    public void m_83931_(float r, float g, float b, float a) {
    }

    /** clear */
    public void m_83954_(boolean onOsx) {
    }

    /** bindWrite (setting the viewport when true) */
    public void m_83947_(boolean setViewport) {
    }

    /** bindRead: the colour texture is bound for reading. */
    public void m_83956_() {
    }

    /** unbindRead */
    public void m_83963_() {
    }

    /** destroyBuffers */
    public void m_83930_() {
    }
}
