// Stand-in for Minecraft 1.20.1: a texture whose pixels live in a NativeImage and are uploaded on demand. Here it holds the image; upload is plain.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    /** upload: sends the pixels to the GPU (nothing to send to here). */
    public void m_117985_() {
    }
}
