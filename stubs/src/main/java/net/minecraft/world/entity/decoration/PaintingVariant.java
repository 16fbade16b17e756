// Stand-in for Minecraft 1.20.1: a painting variant (its size in pixels, 16 per block); the vanilla ones are registered by
// the entity content.
package net.minecraft.world.entity.decoration;

public class PaintingVariant {
    private final int width, height;

    public PaintingVariant(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() { return width; }

    public int height() { return height; }
}
