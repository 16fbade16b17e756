// Stand-in for Mojang's blaze3d: an image in memory. Real pixels here: one int per pixel, in the ABGR order the callers write and read.
package com.mojang.blaze3d.platform;

public final class NativeImage {
    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * useCalloc is ignored here: pixels always start at zero.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid image size " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    /** getPixelRGBA: the pixel as ABGR (alpha in the top byte, red in the low byte). */
    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    /** setPixelRGBA: the pixel as ABGR. */
    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    /** downloadTexture: reads the bound texture level back; with no GPU the pixels stay as they are. */
    public void m_85045_(int level, boolean opaque) {
    }

    /** flipY: turns the image upside down. */
    public void m_85122_() {
        int[] row = new int[width];
        for (int y = 0; y < height / 2; y++) {
            int a = y * width, b = (height - 1 - y) * width;
            System.arraycopy(pixels, a, row, 0, width);
            System.arraycopy(pixels, b, pixels, a, width);
            System.arraycopy(row, 0, pixels, b, width);
        }
    }

    private void check(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height + " image");
    }

    /** Pixel layout. */
    public enum Format {
        RGBA
    }
}
