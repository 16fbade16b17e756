/*
 * Carves a water-filled bowl into the heightfield inside an area and decorates it afterwards.
 * shape lowers the bed, raises an optional central island mound and reshapes or protects the bank
 * ring. decorate then reads the water and changed flags that shape left in the heightfield. Both
 * phases compute the same water level from the area's natural rim. bounds widens the area by
 * beachWidth+2 so that the loops reaching beachWidth+1 cells past the area stay covered.
 */
package de.peldedor.blueprints.terraform.tool;

import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.Heightfield;
import de.peldedor.blueprints.terraform.Noise;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainOperation;
import de.peldedor.blueprints.terraform.ToolContext;
import de.peldedor.blueprints.terraform.Vegetation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lake: excavated bowl area below water level, filled with water, shaped by a beach style — plus decorations (lily pads, reeds, vines, a small island tree).
 *
 * Beach styles: beach (sand layers), rocks (bank shoals), reeds (marsh bank), steep (near-vertical cliff down to the water).
 */
public final class LakeTool implements TerrainOperation {

    /**
     * Shared stateless instance; all state comes from the ToolContext passed to each call.
     */
    public static final LakeTool INSTANCE = new LakeTool();

    @Override public int[] bounds(ToolContext ctx) {
        // With no points there is no area, so null is returned.
        if (ctx.in.points().isEmpty()) return null;
        return ToolContext.bounds(area(ctx), ctx.p.i("beachWidth", 3) + 2);
    }

    private Area area(ToolContext ctx) { return ctx.area(AreaTools.fallback(ctx, Area.Shape.ELLIPSE)); }

    /** The lake's water level: the lowest natural land ring around it, plus the level setting. */
    public static int waterLevel(ToolContext ctx, Area a) {
        // Only cells with -1.5 < d <= 0 count, a thin ring just outside the edge. For example,
        // original heights 64, 62 and 66 with level=1 give 63.
        int water = Integer.MAX_VALUE;
        for (int z = a.minZ - 2; z <= a.maxZ + 2; z++) for (int x = a.minX - 2; x <= a.maxX + 2; x++) {
            double d = a.signedDistance(x, z);
            if (d <= 0 && d > -1.5) {
                int o = ctx.hf.orig(x, z);
                if (o != Integer.MIN_VALUE) water = Math.min(water, o);
            }
        }
        // Used when no ring cell has a known original height.
        if (water == Integer.MAX_VALUE) water = a.y;
        return water + ctx.p.i("level", 0);
    }

    @Override public void shape(ToolContext ctx) {
        Area a = area(ctx); Heightfield hf = ctx.hf;
        int w = waterLevel(ctx, a);
        int depth = ctx.p.i("depth", 5);
        String shore = ctx.p.s("shore", "beach");
        int beach = ctx.p.i("beachWidth", 3);
        double island = ctx.p.i("island", 0) / 100.0;
        double inner = a.innerRadius();

        BlockState beachA = ctx.p.mat("beach", Blocks.f_49992_.m_49966_());
        BlockState beachB = ctx.p.mat("beach2", Blocks.f_49994_.m_49966_());
        BlockState rock = ctx.p.mat("rock", Blocks.f_50079_.m_49966_());
        boolean vertical = shore.equals("steep");

        double cx = a.centreX(), cz = a.centreZ();
        // Scans one cell past the bank width so the whole bank band is reached.
        for (int z = a.minZ - beach - 1; z <= a.maxZ + beach + 1; z++)
        for (int x = a.minX - beach - 1; x <= a.maxX + beach + 1; x++) {
            if (!hf.editable(x, z)) continue;
            double d = a.signedDistance(x, z);
            if (d > 0) {
                // island: a mound of land in the middle
                double ir = island * inner;
                // Noise stretches the distance by up to a quarter, so the island outline is
                // irregular rather than round.
                double dc = Math.hypot(x - cx, z - cz) * (1 + Noise.value2(ctx.seed + 4, x, z, 5) * 0.25);
                // Islands with radius under 1.5 are skipped. With island=30 and innerRadius 10,
                // ir=3; at the centre t=1 and the height is w+1+round(min(3,1.5)) = w+3.
                if (ir >= 1.5 && dc < ir) {
                    double t = 1 - dc / ir;
                    hf.set(x, z, w + 1 + Math.round(t * Math.min(3, ir / 2)), 1);
                } else {
                    // bowl depth: deepest in the middle
                    double t = vertical ? 1.0 : Math.pow(Noise.smoothstep(0, Math.max(1.5, inner * 0.65), d), 0.7);
                    double dd = depth * t + Noise.fractal2(ctx.seed + 2, x, z, 4) * (vertical ? 0.5 : 1.0);
                    // The bed always sits at least one block below the water level, even when
                    // noise drives dd to zero or below.
                    int bed = w - Math.max(1, (int) Math.round(dd));
                    hf.set(x, z, bed, 1);
                    hf.water(x, z, w);
                }
            } else if (!vertical && -d <= beach) {
                // bank: slope down to the water level
                int o = hf.orig(x, z);
                // Only bank cells get this height. With w=62 and d=-2, up is 63.4. It caps at the
                // original height o, so the bank is only lowered, and it floors at w, so a bank
                // originally at 61 is raised to 62.
                double up = w + (-d) * 0.5 + 0.4;
                double target = Math.max(w, Math.min(o, up));
                hf.set(x, z, target, 1);
                double r = Noise.rand(ctx.seed + 3, x, z);
                switch (shore) {
                    // Material only covers the inner three quarters of the bank width; the outer
                    // part keeps its surface.
                    case "beach" -> hf.top(x, z, -d < beach * 0.75 ? (r < 0.75 ? beachA : beachB) : null);
                    case "rocks" -> hf.top(x, z, r < 0.45 ? rock : (r < 0.7 ? beachB : null));
                    case "reeds" -> hf.top(x, z, (-d < 1.5 && r < 0.5) ? Blocks.f_220864_.m_49966_() : null);
                    default -> {}
                }
            } else if (vertical && d > -1.5) {
                hf.touch(x, z);
                hf.noBlend(x, z); // keep the cliff edge from being blended
            }
        }
    }

    @Override public void decorate(ToolContext ctx) {
        Area a = area(ctx); Heightfield hf = ctx.hf;
        int w = waterLevel(ctx, a);
        double lily = ctx.p.i("lilyPads", 15) / 100.0;
        double reeds = ctx.p.i("reeds", 25) / 100.0;
        BlockState lilyState = ctx.p.mat("lily", Blocks.f_50196_.m_49966_());
        BlockState reed = ctx.p.mat("reed", Blocks.f_50130_.m_49966_());
        int beach = ctx.p.i("beachWidth", 3);
        boolean steep = ctx.p.s("shore", "beach").equals("steep");
        double island = ctx.p.i("island", 0) / 100.0;

        // lily pads + reeds on the shore
        for (int z = a.minZ - beach - 1; z <= a.maxZ + beach + 1; z++)
        for (int x = a.minX - beach - 1; x <= a.maxX + beach + 1; x++) {
            // Unlike shape, this checks only that the cell is in the heightfield, not that it is
            // editable.
            if (!hf.in(x, z)) continue;
            double d = a.signedDistance(x, z);
            int wl = hf.water(x, z);
            if (wl != Integer.MIN_VALUE) {
                // Lily pads need water above the bed, and the cell within 3.5 of the edge. They
                // are placed only where nothing is planned yet.
                if (!lilyState.m_60795_() && d < 3.5 && ctx.rand(x, z, 61) < lily && hf.surface(x, z) < wl) {
                    BlockPos p = new BlockPos(x, wl + 1, z);
                    if (ctx.out.planned(p).m_60795_()) ctx.out.put(p, lilyState, TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
                }
            } else if (hf.changed(x, z) && !reed.m_60795_() && ctx.rand(x, z, 62) < reeds) reedAt(ctx, x, z, reed);
        }

        // vines hanging over steep shores
        if (steep && ctx.p.b("vines", true)) {
            for (int z = a.minZ; z <= a.maxZ; z++)
            for (int x = a.minX; x <= a.maxX; x++) {
                // About 35% of water cells inside the area are considered.
                if (hf.water(x, z) == Integer.MIN_VALUE || ctx.rand(x, z, 63) > 0.35) continue;
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    int nx = x + dir.m_122429_(), nz = z + dir.m_122431_();
                    // Vines hang only from a dry neighbour with a known surface.
                    if (hf.water(nx, nz) != Integer.MIN_VALUE || hf.surface(nx, nz) == Integer.MIN_VALUE) continue;
                    // hang from the top of the neighbouring bank
                    int top = hf.surface(nx, nz);
                    // With top=65 and w=60, max(1,4)=4; a roll of 0.5 gives len=4, and the loop
                    // fills y=65 down to 62.
                    int len = 2 + (int) (ctx.rand(x, z, 64) * Math.max(1, top - w - 1));
                    BlockState vine = Blocks.f_50191_.m_49966_().m_61124_(VineBlock.m_57883_(dir), true);
                    for (int y = top; y > Math.max(w, top - len); y--) {
                        BlockPos p = new BlockPos(x, y, z);
                        if (!ctx.out.planned(p).m_60795_()) break;
                        ctx.out.put(p, vine, TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
                    }
                    // Only the first qualifying direction gets a vine column.
                    break;
                }
            }
        }

        // island tree
        if (island > 0 && ctx.p.b("islandTree", true)) {
            int cx = (int) Math.floor(a.centreX()), cz = (int) Math.floor(a.centreZ());
            // The floored centre must be dry land that shape changed, which in practice is the
            // island mound.
            if (hf.water(cx, cz) == Integer.MIN_VALUE && hf.changed(cx, cz)) {
                // Unrecognised tree names fall back to oak.
                Vegetation.Tree t = switch (ctx.p.s("tree", "oak")) {
                    case "spruce" -> Vegetation.Tree.SPRUCE;
                    case "cherry" -> Vegetation.Tree.CHERRY;
                    case "palm" -> Vegetation.Tree.PALM;
                    default -> Vegetation.Tree.OAK;
                };
                Vegetation.tree(ctx.out, cx, hf.surface(cx, cz) + 1, cz, t, ctx.seed);
            }
        }
    }

    /** A reed cluster on the damp land next to water. */
    static void reedAt(ToolContext ctx, int x, int z, BlockState reed) {
        Heightfield hf = ctx.hf;
        int s = hf.surface(x, z);
        // The cell itself must have no effective water.
        if (hf.effectiveWater(x, z) != Integer.MIN_VALUE) return; // not on open water
        boolean nextToWater = false;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            int nx = x + dir.m_122429_(), nz = z + dir.m_122431_();
            int nw = hf.effectiveWater(nx, nz);
            // A neighbour counts only if its water reaches this cell's surface and its own ground
            // is lower, meaning the cell borders a pool and is not just beside it.
            nextToWater |= nw != Integer.MIN_VALUE && nw >= s && hf.surface(nx, nz) < s;
        }
        if (!nextToWater) return;
        BlockPos ground = new BlockPos(x, s, z);
        BlockState g = ctx.out.planned(ground);
        if (reed.m_60734_() instanceof SugarCaneBlock
                && !g.m_204336_(BlockTags.f_144274_) && !g.m_204336_(BlockTags.f_13029_))
            return; // sugar cane grows on sand/dirt only
        // The cluster height is 1 to 3 blocks. Stacking stops at the first position whose planned
        // state fails m_60795_.
        int h = 1 + (int) (ctx.rand(x, z, 65) * 3);
        for (int k = 1; k <= h; k++) {
            BlockPos p = ground.m_6630_(k);
            if (!ctx.out.planned(p).m_60795_()) break;
            ctx.out.put(p, reed, TerrainChange.Kind.PLANT, TerrainChange.Zone.CORE);
        }
    }
}
