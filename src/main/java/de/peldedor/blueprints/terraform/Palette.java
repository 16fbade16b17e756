/*
 * Picks block states for terraformed columns: a set top, soil, stone or bed field wins, and a null
 * field falls back to a static auto choice. The auto choice works from the sampled column's top
 * state, its structure flag and its climate. Soil is derived from the chosen top, and stone from
 * soil, so overriding top can change the derived soil and stone. Bed choices mix seeded noise over
 * the column's x and z, so the same seed gives the same bed pattern. isTopOnly tests states
 * against a fixed set of blocks plus one tag.
 */
package de.peldedor.blueprints.terraform;

import javax.annotation.Nullable;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block choices for top, soil, stone and water bed. Null fields fall back to
 * automatic choices derived from the sampled column and its climate.
 */
public final class Palette {

    /**
     * A null field means automatic; generate fills these from the op's material params, one fresh
     * Palette per op.
     */
    public @Nullable BlockState top;
    public @Nullable BlockState soil;
    public @Nullable BlockState stone;
    public @Nullable BlockState bed;

    /**
     * generate overwrites this from the soilDepth param, with the same fallback of 3.
     */
    public int soilDepth = 3;
    /**
     * Passed to autoBed as its noise seed; generate sets it to the op's seed.
     */
    public long seed;

    /**
     * Shared instance with no overrides, so every choice it makes is automatic.
     */
    public static final Palette AUTO = new Palette();

    /**
     * An underwater column takes the bed choice even when top is overridden.
     */
    public BlockState top(TerrainSampler.Column c, boolean underwater, int x, int z) {
        if (underwater) return bed(c, x, z);
        if (top != null) return top;
        return autoTop(c);
    }

    public static BlockState autoTop(TerrainSampler.Column c) {
        BlockState t = c.top();
        Block b = t.m_60734_();
        // A column's own top is reused only when it is natural and not flagged as structure;
        // anything else falls through to the climate table.
        if (!c.structure() && TerrainSampler.isNatural(t)) {
            // Four specific top blocks are replaced by one common block, and one other block is
            // swapped, instead of being copied as they are.
            if (b == Blocks.f_152481_
                    || b == Blocks.f_50093_
                    || b == Blocks.f_50493_
                    || b == Blocks.f_152549_) return Blocks.f_50440_.m_49966_();
            if (b == Blocks.f_50752_) return Blocks.f_50069_.m_49966_();
            return b.m_49966_();
        }
        // DESERT, BEACH and OCEAN share one block; every climate not listed gets the default arm.
        return switch (c.climate()) {
            case DESERT, BEACH -> Blocks.f_49992_.m_49966_();
            case BADLANDS -> Blocks.f_49993_.m_49966_();
            case NETHER -> Blocks.f_50134_.m_49966_();
            case END -> Blocks.f_50259_.m_49966_();
            case OCEAN -> Blocks.f_49992_.m_49966_();
            default -> Blocks.f_50440_.m_49966_();
        };
    }

    public BlockState soil(TerrainSampler.Column c) {
        if (soil != null) return soil;
        // The explicit top is used when set, so a top override alone also steers the automatic
        // soil.
        BlockState t = top != null ? top : autoTop(c);
        Block b = t.m_60734_();
        // Tops in this list or in either tag repeat themselves as soil, so such a column is the
        // same block all the way down.
        if (b == Blocks.f_49992_
                || b == Blocks.f_49993_
                || b == Blocks.f_49994_
                || b == Blocks.f_50134_
                || b == Blocks.f_50259_
                || t.m_204336_(BlockTags.f_198156_)
                || t.m_204336_(BlockTags.f_13061_)
                || b == Blocks.f_50135_
                || b == Blocks.f_50136_) return b.m_49966_();
        // A top in this tag gets the same block that autoTop uses for NETHER; the list above is
        // checked first and wins.
        if (t.m_204336_(BlockTags.f_13077_)) return Blocks.f_50134_.m_49966_();
        return Blocks.f_50493_.m_49966_();
    }

    /**
     * NETHER and END use fixed blocks. Otherwise two specific soils map to their own stone, and
     * any other soil gives one block below y 0 and another from y 0 up, so y -1 and y 0 differ.
     */
    public BlockState stone(TerrainSampler.Column c, int y) {
        if (stone != null) return stone;
        TerrainSampler.Climate cl = c.climate();
        if (cl == TerrainSampler.Climate.NETHER) return Blocks.f_50134_.m_49966_();
        if (cl == TerrainSampler.Climate.END) return Blocks.f_50259_.m_49966_();
        // Goes through soil(c), so a soil or top override also changes the automatic stone.
        BlockState s = soil(c);
        if (s.m_60713_(Blocks.f_49992_)) return Blocks.f_50062_.m_49966_();
        if (s.m_60713_(Blocks.f_49993_)) return Blocks.f_50394_.m_49966_();
        return y < 0 ? Blocks.f_152550_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    public BlockState bed(TerrainSampler.Column c, int x, int z) {
        if (bed != null) return bed;
        return autoBed(c, x, z, seed);
    }

    public static BlockState autoBed(TerrainSampler.Column c, int x, int z, long seed) {
        TerrainSampler.Climate cl = c.climate();
        if (cl == TerrainSampler.Climate.NETHER) return Blocks.f_50135_.m_49966_();
        if (cl == TerrainSampler.Climate.END) return Blocks.f_50259_.m_49966_();
        // Weighted mix of smooth noise and per-column noise, shifted down by 0.15; with 0.5 from
        // both calls n is 0.35 + 0.15 - 0.15 = 0.35, which lands on the final default block.
        double n = Noise.value2(seed + 101, x, z, 5.0) * 0.7 + Noise.rand(seed + 7, x, z) * 0.3 - 0.15;
        // SWAMP splits at 0 alone and ignores the thresholds below.
        if (cl == TerrainSampler.Climate.SWAMP) return n < 0 ? Blocks.f_220864_.m_49966_() : Blocks.f_50129_.m_49966_();
        // Below -0.25 and above 0.45 give two other blocks; everything in between gives the
        // default.
        if (n < -0.25) return Blocks.f_49994_.m_49966_();
        if (n > 0.45) return Blocks.f_50129_.m_49966_();
        return Blocks.f_49992_.m_49966_();
    }

    public static boolean isTopOnly(BlockState s) {
        Block b = s.m_60734_();
        return b == Blocks.f_50440_
                || b == Blocks.f_50599_
                || b == Blocks.f_50195_
                || b == Blocks.f_152481_
                || b == Blocks.f_50093_
                || b == Blocks.f_50127_
                || s.m_204336_(BlockTags.f_13077_)
                || b == Blocks.f_152544_;
    }
}
