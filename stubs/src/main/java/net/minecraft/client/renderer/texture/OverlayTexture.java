// Stand-in for Minecraft 1.20.1: the overlay texture entities use for hurt and white flashes. Here the packed "no overlay" coordinates.
package net.minecraft.client.renderer.texture;

/**
 * 0 here; the real constant is pack(0, 10), that is 655360.
 */
public class OverlayTexture {
    /** Packed overlay coordinates meaning no overlay. */
    public static final int f_118083_ = 0;
}
