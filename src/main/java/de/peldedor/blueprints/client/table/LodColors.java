package de.peldedor.blueprints.client.table;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Flat colours for little boxes: the average colour of a block's top face, with its biome tint
 * applied. The untinted face colour and tint index are cached per block state.
 */
final class LodColors {
    /**
     * Concurrent map, since colours may be looked up from the preview thread; two threads can both
     * compute the same state, but the result is identical.
     */
    private static final Map<BlockState, int[]> TOPS = new ConcurrentHashMap<>();

    private LodColors() {}

    static void clear() {
        TOPS.clear();
    }

    /**
     * @param waterLevel when positive, the block is coloured as water of this depth, darker the
     *     deeper it is
     */
    static int color(BlockState state, @Nullable Holder<Biome> biome, int waterLevel, int x, int y, int z) {
        var pos = new BlockPos(x, y, z);
        // Water depth wins over the given state: the block is coloured as water no matter what it
        // is.
        if (waterLevel > 0) {
            // Water's own top colour, tinted with the biome's water colour.
            int base = top(Blocks.f_49990_.m_49966_())[0];
            // With no biome the default water tint 0x3F76E4 is used.
            int tint = biome == null ? 0x3F76E4 : biome.m_203334_().m_47560_();
            int rgb = multiply(base, tint);
            // Darker the deeper the water, down to 55 %.
            float depth = Math.max(0.55F, 1F - (Math.min(waterLevel, 64) - 1) * 0.035F);
            return scale(rgb, depth);
        }
        int[] top = top(state);
        // Untinted faces (index -1) and blocks without a biome keep the plain colour.
        if (top[1] < 0 || biome == null) return top[0];
        int tint;
        try {
            // The tint goes through the game's block colours with a fake world, so grass, foliage
            // and similar resolvers see the biome.
            tint = Minecraft.m_91087_().m_91298_().m_92577_(state, new BiomeTint(biome, state), pos, top[1]);
        } catch (RuntimeException e) {
            tint = -1;
        }
        // A tint result of -1 means no colour applies; otherwise the alpha byte is dropped before
        // multiplying.
        return tint == -1 ? top[0] : multiply(top[0], tint & 0xFFFFFF);
    }

    /**
     * [average of the top-face sprite, tint index of that face's quad] — index -1 when nothing
     * tints the face.
     */
    private static int[] top(BlockState state) {
        var colors = TOPS.get(state);
        if (colors == null) {
            colors = compute(state);
            TOPS.put(state, colors);
        }
        return colors;
    }

    private static int[] compute(BlockState state) {
        try {
            var mc = Minecraft.m_91087_();
            // Water and lava are measured from their particle sprite and never tinted here.
            if (state.m_60734_() == Blocks.f_49990_ || state.m_60734_() == Blocks.f_49991_) {
                var sprite = mc.m_91304_()
                        .m_119430_()
                        .m_110882_(state);
                int avg = average(sprite);
                // When the sprite has no usable pixels, the block's map colour stands in.
                return new int[] {avg < 0 ? state.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).f_283871_ : avg, -1};
            }
            var model = mc.m_91304_().m_119430_().m_110893_(state);
            // A fixed seed makes the choice among random model variants repeatable, so the cached
            // colour is stable; it is reset before the second query for the same reason.
            var random = RandomSource.m_216335_(42L);
            var quad = first(model.getQuads(state, Direction.UP, random, ModelData.EMPTY, null));
            if (quad == null) {
                // No culled up quad: look for an unculled quad facing up.
                random.m_188584_(42L);
                for (var q : model.getQuads(state, null, random, ModelData.EMPTY, null))
                    if (q.m_111306_() == Direction.UP) {
                        quad = q;
                        break;
                    }
            }
            var sprite = quad != null ? quad.m_173410_() : model.getParticleIcon(ModelData.EMPTY);
            int avg = average(sprite);
            if (avg < 0) return new int[] {state.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).f_283871_, -1};
            // The found quad's tint index; leaves without an up quad are taken as tint index 0.
            int tintIndex =
                    quad != null && quad.m_111304_()
                            ? quad.m_111305_()
                            : quad == null && state.m_60734_() instanceof LeavesBlock ? 0 : -1;
            return new int[] {avg, tintIndex};
        } catch (RuntimeException e) {
            // Any failure while reading the model falls back to the map colour and is cached like
            // a normal result.
            return new int[] {state.m_284242_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).f_283871_, -1};
        }
    }

    @Nullable
    private static BakedQuad first(List<BakedQuad> quads) {
        return quads.isEmpty() ? null : quads.get(0);
    }

    /** Straight alpha-weighted average of the sprite's base frame; -1 when it has no pixels. */
    private static int average(@Nullable TextureAtlasSprite sprite) {
        if (sprite == null) return -1;
        var contents = sprite.m_245424_();
        var img = contents.getOriginalImage();
        if (img == null) return -1;
        // Only the first frame is used; clamping to the image size keeps animated or mismatched
        // sprites within bounds.
        int w = Math.min(contents.m_246492_(), img.m_84982_());
        int h = Math.min(contents.m_245330_(), img.m_85084_());
        long r = 0, g = 0, b = 0, a = 0;
        for (int py = 0; py < h; py++)
            for (int px = 0; px < w; px++) {
                // Pixels are stored as ABGR: red is the low byte and blue the third.
                int abgr = img.m_84985_(px, py);
                int alpha = abgr >>> 24 & 255;
                if (alpha == 0) continue;
                // Weighting by alpha keeps nearly transparent pixels from pulling the average
                // toward their hidden colour.
                r += (abgr & 255) * (long) alpha;
                g += (abgr >> 8 & 255) * (long) alpha;
                b += (abgr >> 16 & 255) * (long) alpha;
                a += alpha;
            }
        if (a == 0) return -1;
        return (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
    }

    /** Tint multiply: texture times colour, both 0-255 per channel. */
    static int multiply(int rgb, int tint) {
        // For example a channel of 200 times a tint of 128 gives 100; a tint of 255 leaves the
        // channel unchanged.
        int r = (rgb >> 16 & 255) * (tint >> 16 & 255) / 255;
        int g = (rgb >> 8 & 255) * (tint >> 8 & 255) / 255;
        int b = (rgb & 255) * (tint & 255) / 255;
        return r << 16 | g << 8 | b;
    }

    private static int scale(int rgb, float factor) {
        int r = Math.round((rgb >> 16 & 255) * factor);
        int g = Math.round((rgb >> 8 & 255) * factor);
        int b = Math.round((rgb & 255) * factor);
        return r << 16 | g << 8 | b;
    }

    /** A stand-in world that only answers biome tints; every block in it is air. */
    private record BiomeTint(Holder<Biome> biome, BlockState state) implements BlockAndTintGetter {
        @Override
        public int m_6171_(BlockPos pos, ColorResolver resolver) {
            // Only x and z matter to the resolver, and the biome is the same at every position.
            return resolver.m_130045_(biome.m_203334_(), pos.m_123341_(), pos.m_123343_());
        }

        @Override
        public float m_7717_(Direction direction, boolean shade) {
            return 1F;
        }

        @Override
        public LevelLightEngine m_5518_() {
            throw new UnsupportedOperationException();
        }

        @Override
        public @Nullable BlockEntity m_7702_(BlockPos pos) {
            return null;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            return Blocks.f_50016_.m_49966_();
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return Blocks.f_50016_.m_49966_().m_60819_();
        }

        @Override
        public int m_141928_() {
            return 384;
        }

        @Override
        public int m_141937_() {
            return -64;
        }
    }
}
