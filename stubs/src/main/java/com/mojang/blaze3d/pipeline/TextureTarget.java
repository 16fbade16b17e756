// Stand-in for Mojang's blaze3d: an off-screen framebuffer backed by a texture. Plain here (no GPU memory, no picture).
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    /**
     * The size is ignored here.
     */
    public TextureTarget(int width, int height, boolean useDepth, boolean onOsx) {
    }
}
