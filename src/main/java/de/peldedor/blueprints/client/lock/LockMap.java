package de.peldedor.blueprints.client.lock;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/** A top-down map - one texel per block, 256 across - each column shaded against its
 *  northern neighbour's height, water at a flat shade, and terrain without loaded
 *  chunks behind it drawn as a dark dotted pattern. */
final class LockMap implements AutoCloseable {
    static final int SIZE = 256;
    private static final int PER_FRAME = 8_000;      // column budget per frame
    private final NativeImage image = new NativeImage(NativeImage.Format.RGBA, SIZE, SIZE, false);
    private final DynamicTexture texture = new DynamicTexture(image);
    private final ResourceLocation id;
    private final short[] heights = new short[SIZE * SIZE];   // surface Y per column (Short.MIN_VALUE: unloaded)
    private int originX, originZ;                    // world position of texel (0,0)
    /**
     * Starts full so nothing is surveyed until centre() is first called.
     */
    private int sampled = SIZE * SIZE;               // columns filled for the current origin
    private boolean dirty;

    LockMap() {
        id = Minecraft.m_91087_().m_91097_().m_118490_("architectblueprints_lock_map", texture);
    }

    ResourceLocation texture() { return id; }
    int originX() { return originX; }
    int originZ() { return originZ; }

    /** Re-centre on the given position; the survey then refills over the coming frames. */
    void centre(double x, double z) {
        // The given position lands at texel (128,128); x = 10.7 puts texel 0 at world X -118.
        originX = (int) Math.floor(x) - SIZE / 2;
        originZ = (int) Math.floor(z) - SIZE / 2;
        sampled = 0;
    }

    void update(ClientLevel level) {
        if (sampled < SIZE * SIZE) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // At 8000 columns per frame the 65536 columns of a full map take 9 frames.
            int end = Math.min(SIZE * SIZE, sampled + PER_FRAME);
            for (int i = sampled; i < end; i++) {
                // Row-major fill: texel column is i % SIZE, texel row is i / SIZE, so rows run
                // north to south.
                int wx = originX + i % SIZE, wz = originZ + i / SIZE;
                int argb;
                // Chunk coordinates are block coordinates shifted right by 4.
                if (!level.m_7726_().m_5563_(wx >> 4, wz >> 4)) {
                    heights[i] = Short.MIN_VALUE;
                    argb = ((wx + wz) & 3) == 0 ? 0xFF22384F : 0xFF1B2E42;   // unexplored: dotted pattern
                } else {
                    // The heightmap gives the first free Y above the surface, hence minus one.
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, wx, wz) - 1;
                    BlockState state = level.m_8055_(pos.m_122178_(wx, y, wz));
                    int fuse = 0;   // step down past blocks without a map colour
                    // At most four steps down, and never below the minimum build height.
                    while (fuse++ < 4 && state.m_284242_(level, pos) == MapColor.f_283808_
                            && y > level.m_141937_())
                        state = level.m_8055_(pos.m_122178_(wx, --y, wz));
                    heights[i] = (short) y;
                    boolean water = state.m_60819_().m_205070_(FluidTags.f_13131_);
                    int base = water ? 0x3F76E4 : state.m_284242_(level, pos).f_283871_;
                    // The northern row is filled earlier in the same pass; with no loaded
                    // neighbour or on row 0 the slope is flat.
                    int north = i >= SIZE && heights[i - SIZE] != Short.MIN_VALUE ? heights[i - SIZE] : y;
                    // Higher than the northern neighbour draws brighter, lower draws darker.
                    float slope = water ? 0.9f : y > north ? 1f : y < north ? 0.72f : 0.86f;
                    argb = 0xFF000000 | (int) (((base >> 16) & 0xFF) * slope) << 16
                            | (int) (((base >> 8) & 0xFF) * slope) << 8 | (int) ((base & 0xFF) * slope);
                }
                // Swaps the red and blue bytes from ARGB into the image's ABGR layout.
                image.m_84988_(i % SIZE, i / SIZE, 0xFF000000 | (argb & 0xFF) << 16
                        | (argb & 0xFF00) | (argb >> 16 & 0xFF));   // NativeImage pixels are ABGR
            }
            sampled = end;
            dirty = true;
        }
        // Uploads to the GPU once per frame that changed pixels.
        if (dirty) {
            texture.m_117985_();
            dirty = false;
        }
    }

    @Override
    public void close() {
        Minecraft.m_91087_().m_91097_().m_118513_(id);
    }
}
