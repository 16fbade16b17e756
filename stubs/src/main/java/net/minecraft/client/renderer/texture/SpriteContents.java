// Stand-in for Minecraft 1.20.1: the pixels and size of one sprite. Here a size and an optional image.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class SpriteContents {
    private final int width;
    private final int height;
    private final NativeImage image;

    public SpriteContents(int width, int height, NativeImage image) {
        this.width = width;
        this.height = height;
        this.image = image;
    }

    /** width */
    public int m_246492_() {
        return width;
    }

    /** height */
    public int m_245330_() {
        return height;
    }

    /** The sprite's source image (null when none is kept). */
    public NativeImage getOriginalImage() {
        return image;
    }
}
