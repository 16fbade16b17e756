package de.peldedor.blueprints.terraform;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Vegetation pass: puts trees and ground cover on dry surface columns, picked by climate,
 * into the tool's change set.
 */
public final class Vegetation {
    public enum Tree { OAK, BIRCH, SPRUCE, JUNGLE, OLIVE, PALM, CHERRY, BUSH }

    private Vegetation() {}

    /**
     * @param ctx   the tool context whose surface is vegetated
     * @param box   x0,z0,x1,z1 of the cells being vegetated
     * @param flora 0..1 fraction of surface that gets ground cover (grass, flowers, fern)
     * @param trees 0..1 chance per tree candidate
     * @param edit  vegetate every editable column instead of only the changed ones
     * @param forced tree type, or null for climate-picked
     */
    public static void restore(ToolContext ctx, int[] box, double flora, double trees,
                               boolean edit, @Nullable Tree forced) {
        Heightfield hf = ctx.hf;
        for (int z = box[1]; z <= box[3]; z++) {
            for (int x = box[0]; x <= box[2]; x++) {
                if (!hf.in(x, z) || !(edit ? hf.editable(x, z) : hf.changed(x, z))) continue;
                // Any column with effective water is skipped; MIN_VALUE is the "no water" answer.
                if (hf.effectiveWater(x, z) != Integer.MIN_VALUE) continue;
                int s = hf.surface(x, z);
                TerrainSampler.Climate climate = hf.column(x, z).climate();

                // a placed tree takes the column, no ground cover under it
                if (trees > 0 && treeCandidate(ctx.seed, x, z) && ctx.rand(x, z, 41) < trees) {
                    // A null type means the climate grows no trees, so the column goes on to
                    // ground cover.
                    Tree type = forced != null ? forced : treeFor(climate, ctx.rand(x, z, 43));
                    // Only when a tree was really built does the column skip ground cover; a
                    // refused tree falls through to planting.
                    if (type != null && tree(ctx.out, x, s + 1, z, type, ctx.seed)) continue;
                }
                if (ctx.rand(x, z, 47) >= flora) continue;
                plant(ctx.out, x, s, z, climate, ctx.rand(x, z, 53));
            }
        }
    }

    /** Candidate trees sit on a 6x6 grid, one per cell at a hashed offset, not per block. */
    public static boolean treeCandidate(long seed, int x, int z) {
        // floorDiv and floorMod keep the grid regular across zero; with plain division and
        // remainder, x=-1 would land in cell 0 and the cell would shift at the origin.
        int cx = Math.floorDiv(x, 6), cz = Math.floorDiv(z, 6);
        long h = Noise.hash(seed + 99L, cx, 0, cz);
        // The two offsets come from different bits of one hash and fall in 1..4, so a candidate
        // never sits on the cell's edge rows 0 or 5 and two neighbouring candidates are at least
        // two blocks apart.
        int ox = (int) Math.floorMod(h, 4) + 1, oz = (int) Math.floorMod(h >> 8, 4) + 1;
        return Math.floorMod(x, 6) == ox && Math.floorMod(z, 6) == oz;
    }

    /** Climate default tree type, or null where no trees grow. */
    @Nullable
    static Tree treeFor(TerrainSampler.Climate c, double r) {
        return switch (c) {
            case TAIGA, SNOWY -> Tree.SPRUCE;
            case JUNGLE -> r < 0.6 ? Tree.JUNGLE : Tree.BUSH;
            case FOREST -> r < 0.35 ? Tree.BIRCH : Tree.OAK;
            case SWAMP -> Tree.OAK;
            case DESERT, BADLANDS, BEACH, OCEAN, NETHER, END -> null;
            default -> r < 0.15 ? Tree.BIRCH : r < 0.4 ? Tree.BUSH : Tree.OAK;
        };
    }

    /** Puts one patch of ground cover on top of the given surface block. */
    public static void plant(ChangeSet out, int x, int y, int z, TerrainSampler.Climate c, double r) {
        BlockPos ground = new BlockPos(x, y, z), at = ground.m_7494_();
        BlockState top = out.planned(ground);
        // Both blocks above the ground must be planned as air, even for a short plant, so a tall
        // plant never needs a separate check.
        if (!out.planned(at).m_60795_() || !out.planned(at.m_7494_()).m_60795_()) return;

        boolean soil = top.m_204336_(BlockTags.f_144274_);
        boolean sand = top.m_204336_(BlockTags.f_13029_);
        BlockState plant = null;
        boolean tall = false;
        if (soil) {
            plant = switch (c) {
                case FOREST -> r < 0.1 ? Blocks.f_50071_.m_49966_() : r < 0.2 ? Blocks.f_50035_.m_49966_() : Blocks.f_50034_.m_49966_();
                case TAIGA, SNOWY -> r < 0.5 ? Blocks.f_50035_.m_49966_() : r < 0.62 ? Blocks.f_50360_.m_49966_() : Blocks.f_50034_.m_49966_();
                case JUNGLE -> r < 0.4 ? Blocks.f_50035_.m_49966_() : r < 0.55 ? Blocks.f_50360_.m_49966_() : Blocks.f_50034_.m_49966_();
                case SWAMP -> r < 0.1 ? Blocks.f_50113_.m_49966_() : Blocks.f_50034_.m_49966_();
                case NETHER, END -> null;
                default -> r < 0.62 ? Blocks.f_50034_.m_49966_()
                        : r < 0.74 ? Blocks.f_50359_.m_49966_()
                        : new Block[] {Blocks.f_50111_, Blocks.f_50112_, Blocks.f_50120_, Blocks.f_50121_, Blocks.f_50115_, Blocks.f_50114_}[(int) ((r - 0.74) / 0.26 * 6) % 6].m_49966_();
            };
            // On this ground block, any plant the climate picked becomes an even split between two
            // fixed choices by r; climates that give none stay empty.
            if (top.m_60713_(Blocks.f_152544_) && plant != null) plant = r < 0.5 ? Blocks.f_152543_.m_49966_() : Blocks.f_50034_.m_49966_();
        } else if (sand && (c == TerrainSampler.Climate.DESERT || c == TerrainSampler.Climate.BADLANDS) && r < 0.12) {
            plant = Blocks.f_50036_.m_49966_();
        }
        if (plant == null) return;

        // The tall flag is derived from the chosen block, not from the climate table, so new
        // double plants in the table are handled without change.
        tall = plant.m_60734_() instanceof DoublePlantBlock;
        if (tall) {
            // a tall plant takes two blocks: lower and upper half
            out.put(at, plant.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.LOWER),
                    TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
            out.put(at.m_7494_(), plant.m_61124_(DoublePlantBlock.f_52858_, DoubleBlockHalf.UPPER),
                    TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
        } else {
            out.put(at, plant, TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
        }
    }

    // ---------- trees ----------------------------------------------------------------

    /** Marks leaves persistent so they do not decay. */
    private static BlockState persistent(BlockState leaves) {
        // States without this property are returned unchanged.
        return leaves.m_61138_(LeavesBlock.f_54419_)
                ? leaves.m_61124_(LeavesBlock.f_54419_, true) : leaves;
    }

    /** Builds one tree into the change set. Returns false if the ground or the trunk
     *  column does not allow it. */
    public static boolean tree(ChangeSet out, int x, int y, int z, Tree type, long seed) {
        BlockPos base = new BlockPos(x, y, z);
        BlockState ground = out.planned(base.m_7495_());
        // Trees need soil below; palms alone accept sand as well.
        if (!ground.m_204336_(BlockTags.f_144274_) && !(type == Tree.PALM && ground.m_204336_(BlockTags.f_13029_))) return false;

        BlockState log, leaves;
        int height;
        // The draw is keyed by position and seed, so the same tree rebuilds identically for the
        // same input.
        double r = Noise.rand(seed + 5, x, y, z);
        switch (type) {
            case SPRUCE -> { log = Blocks.f_50000_.m_49966_(); leaves = Blocks.f_50051_.m_49966_(); height = 6 + (int) (r * 3); }
            case JUNGLE -> { log = Blocks.f_50002_.m_49966_(); leaves = Blocks.f_50053_.m_49966_(); height = 5 + (int) (r * 3); }
            case BIRCH -> { log = Blocks.f_50001_.m_49966_(); leaves = Blocks.f_50052_.m_49966_(); height = 5 + (int) (r * 2); }
            case OLIVE -> { log = Blocks.f_49999_.m_49966_(); leaves = Blocks.f_152470_.m_49966_(); height = 2 + (int) (r * 2); }
            case PALM -> { log = Blocks.f_50002_.m_49966_(); leaves = Blocks.f_50053_.m_49966_(); height = 5 + (int) (r * 3); }
            case CHERRY -> { log = Blocks.f_271170_.m_49966_(); leaves = Blocks.f_271115_.m_49966_(); height = 4 + (int) (r * 2); }
            case BUSH -> { log = Blocks.f_49999_.m_49966_(); leaves = Blocks.f_50050_.m_49966_(); height = 1; }
            default -> { log = Blocks.f_49999_.m_49966_(); leaves = Blocks.f_50050_.m_49966_(); height = 4 + (int) (r * 2); }
        }
        leaves = persistent(leaves);

        // the trunk column must be clear, or we do not build
        for (int dy = 0; dy <= height + 1; dy++) {
            if (!out.planned(base.m_6630_(dy)).m_60795_()) return false;
        }

        List<BlockPos> crown = new ArrayList<>();
        // top is the highest log, so a height of 1 puts top on the base itself.
        int top = y + height - 1;
        switch (type) {
            case SPRUCE -> { // needle cone
                int radius = 1;
                for (int ly = top + 1; ly >= y + 2; ly--) {
                    // Layers alternate between radius 1 and 2 from the tip down; the tip layer at
                    // top+1 is forced to a single block.
                    int rr = (top + 1 - ly) % 2 == 0 ? Math.min(radius, 1) : Math.min(2, radius);
                    disc(crown, x, ly, z, ly == top + 1 ? 0 : rr, false);
                    radius++;
                }
            }
            case PALM -> {
                crown.add(new BlockPos(x, top + 1, z));
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    for (int k = 1; k <= 3; k++) {
                        // The third block of each frond sits one lower than the first two, giving
                        // a drooping arm.
                        crown.add(new BlockPos(x + d.m_122429_() * k, top + (k == 3 ? 0 : 1), z + d.m_122431_() * k));
                    }
                }
            }
            case OLIVE -> { disc(crown, x, top + 1, z, 2, true); disc(crown, x, top + 2, z, 1, false); }
            case CHERRY -> { disc(crown, x, top, z, 3, true); disc(crown, x, top + 1, z, 2, true); disc(crown, x, top + 2, z, 1, false); }
            // The bush's lower disc sits at the base height and overlaps its only log; that spot
            // is skipped below because it is no longer air.
            case BUSH -> { disc(crown, x, y, z, 1, false); disc(crown, x, y + 1, z, 1, true); }
            default -> { disc(crown, x, top - 1, z, 2, true); disc(crown, x, top, z, 2, true); disc(crown, x, top + 1, z, 1, false); disc(crown, x, top + 2, z, 1, true); }
        }

        for (int dy = 0; dy < height; dy++) {
            out.put(base.m_6630_(dy), log.m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y),
                    TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
        }
        for (BlockPos p : crown) {
            // Crown positions already taken in the plan, including the logs just put, are left
            // alone so leaves never overwrite solids.
            if (!out.planned(p).m_60795_()) continue;
            // a touch of irregularity keeps the canopy from looking turned out of a lathe
            if (Noise.rand(seed + 11, p.m_123341_(), p.m_123342_(), p.m_123343_()) < 0.93) {
                out.put(p, leaves, TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
            }
        }
        // soil block under the trunk, except for bushes, palms and olives
        if (type != Tree.BUSH && type != Tree.PALM && type != Tree.OLIVE) {
            // Soil under the trunk is put as FILL, replacing the grass or sand the ground check
            // accepted.
            out.put(base.m_7495_(), Blocks.f_50493_.m_49966_(), TerrainChange.Kind.FILL, TerrainChange.Zone.CORE);
        }
        return true;
    }

    /** Filled disc of blocks at one height, optionally with the corners cut. */
    private static void disc(List<BlockPos> list, int cx, int y, int cz, int r, boolean roundCorner) {
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (r > 0 && roundCorner && Math.abs(dx) == r && Math.abs(dz) == r) continue;
            list.add(new BlockPos(cx + dx, y, cz + dz));
        }
    }
}
