/*
 * Resolves a spawn placement and a weighted list of entity designs into concrete spawn spots in a
 * level. plan rejects unusable design lists, builds a random source from the placement's seed, and
 * runs one per-call Ctx through one of three modes: clusters around points, groups scattered over
 * an area, or samples along a network's edges. Every mode goes through place, which checks the
 * spot cap, asks locate for an exact landing height (standing, in water or hanging) and then
 * chooses a yaw. Ctx collects the spots, the requested and invalid counts and the truncated flag,
 * and plan copies them into the returned Plan.
 */
package de.peldedor.blueprints.spawn;

import de.peldedor.blueprints.terraform.Area;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;

/** Turns a spawn placement into world spawn positions. */
public final class SpawnPlanner
{
    /** One resolved spawn: continuous position, facing yaw, and which design it is. */
    public record Spot(double x, double y, double z, float yaw, int design, @Nullable Direction hang) {
        /**
         * Floors each coordinate, so a spot at (3.5, 64.0625, -2.5) maps to block (3, 64, -3).
         */
        public BlockPos blockPos() { return BlockPos.m_274561_(x, y, z); }
    }

    /**
     * requested counts the spawns the placement asked for, invalid those that found no spot, and
     * truncated is set once the maxSpots cap stopped further placement.
     */
    public record Plan(List<Spot> spots, int requested, int invalid, boolean truncated) {}

    private SpawnPlanner() {}

    /**
     * Returns an empty, non-truncated plan when there are no designs or any design has a null
     * entity type; a negative maxSpots is clamped to 0, which makes every placement attempt hit
     * the cap and report truncated.
     */
    public static Plan plan(SpawnPlacement p, List<EntityDesign> designs, LevelReader level, int maxSpots)
    {
        var types = new ArrayList<EntityType<?>>();
        int totalWeight = 0;
        for (var d : designs)
        {
            types.add(d.entityType());
            // Weights below 1 count as 1, so weights 3, 0, 2 give totalWeight 6 and no design is
            // ever impossible to pick.
            totalWeight += Math.max(1, d.weight);
        }
        if (designs.isEmpty() || types.contains(null))
        {
            return new Plan(List.of(), 0, 0, false);
        }
        var ctx = new Ctx(p, designs, types, totalWeight, level, RandomSource.m_216335_(p.seed), Math.max(0, maxSpots));
        switch (p.mode)
        {
            case POINT -> ctx.points();
            case AREA -> ctx.area();
            case NETWORK -> ctx.network();
        }
        return new Plan(List.copyOf(ctx.spots), ctx.requested, ctx.invalid, ctx.truncated);
    }

    /**
     * Mutable state for a single plan call; spots, requested, invalid and truncated are written by
     * the mode methods and read back by plan once the mode returns.
     */
    private static final class Ctx
    {
        final SpawnPlacement p;
        final List<EntityDesign> designs;
        final List<EntityType<?>> types;
        final int totalWeight;
        final LevelReader level;
        final RandomSource rand;
        final int max;

        final List<Spot> spots = new ArrayList<>();
        int requested;
        int invalid;
        boolean truncated;
        double centreX;
        double centreZ;

        Ctx(SpawnPlacement p, List<EntityDesign> designs, List<EntityType<?>> types, int totalWeight,
                LevelReader level, RandomSource rand, int max)
        {
            this.p = p;
            this.designs = designs;
            this.types = types;
            this.totalWeight = totalWeight;
            this.level = level;
            this.rand = rand;
            this.max = max;
            if (!p.points.isEmpty())
            {
                // The centre used by TOWARD, AWAY and OUTWARD facing is the block-centred average
                // of the placement points, unless a target is set, which overrides it below;
                // network mode may replace it again with the node average.
                centreX = p.points.stream().mapToInt(Vec3i::m_123341_).average().orElse(0) + 0.5;
                centreZ = p.points.stream().mapToInt(Vec3i::m_123343_).average().orElse(0) + 0.5;
            }
            if (p.target != null)
            {
                centreX = p.target.m_123341_() + 0.5;
                centreZ = p.target.m_123343_() + 0.5;
            }
        }

        /* ---- shared helpers ---- */

        /** A weighted-random design index. */
        int pickDesign()
        {
            // Walks the designs subtracting each weight until the draw goes negative; with weights
            // 3, 1, 2 a draw of 3 gives 0 after the first design and -1 after the second, so index
            // 1 is returned.
            int r = rand.m_188503_(totalWeight);
            for (int i = 0; i < designs.size(); i++)
            {
                r -= Math.max(1, designs.get(i).weight);
                if (r < 0) return i;
            }
            return 0;
        }

        boolean full()
        {
            // Sets truncated as a side effect, so any caller that checks the cap while at it marks
            // the plan as truncated even if nothing more would have been placed.
            if (spots.size() >= max)
            {
                truncated = true;
                return true;
            }
            return false;
        }

        boolean farEnough(double x, double z, double min)
        {
            // Compares squared distances in the horizontal plane only; the test is strict, so a
            // spot exactly min away passes and a min of 0 always passes.
            double minSquared = min * min;
            for (var s : spots)
            {
                double dx = s.x - x;
                double dz = s.z - z;
                if (dx * dx + dz * dz < minSquared) return false;
            }
            return true;
        }

        float yaw(double x, double z, double tx, double tz, double side)
        {
            return switch (p.facing)
            {
                case RANDOM -> rand.m_188501_() * 360f;
                case FIXED -> p.yaw;
                case TOWARD -> yawTo(centreX - x, centreZ - z);
                case AWAY -> yawTo(x - centreX, z - centreZ);
                // Point and area modes pass a zero tangent, so ALONG falls back to a random yaw
                // there and OUTWARD falls back to facing away from the centre.
                case ALONG -> (tx == 0 && tz == 0) ? rand.m_188501_() * 360f : yawTo(tx, tz);
                case OUTWARD -> (tx == 0 && tz == 0) ? yawTo(x - centreX, z - centreZ)
                        : yawTo(-tz * side, tx * side);
            };
        }

        /** Place design {@code d} at column (x,z); returns whether it fit. */
        boolean place(int d, int x, int z, @Nullable Integer hint, double tx, double tz, double side)
        {
            if (full()) return false;
            var at = locate(types.get(d), x, z, hint, d);
            if (at == null) return false;
            // Hanging spots take their yaw from the hang direction, ignoring the facing mode
            // entirely.
            float yaw = at.hang() != null ? at.hang().m_122435_() : yaw(at.x(), at.z(), tx, tz, side);
            spots.add(new Spot(at.x(), at.y(), at.z(), yaw, d, at.hang()));
            return true;
        }

        /** Resolves an exact landing spot for a design at a column, or null. */
        @Nullable
        Spot locate(EntityType<?> type, int x, int z, @Nullable Integer hint, int d)
        {
            // A column that fails this level check yields no spot at all, before any height
            // search.
            if (!level.m_46805_(new BlockPos(x, 0, z))) return null;

            if (EntityCatalog.isHanging(type))
            {
                return hanging(type, x, z, hint, d);
            }

            if (hint != null)
            {
                // A known height is searched first, nearest levels before farther ones.
                for (int dy : new int[] { 0, 1, -1, 2, -2, 3, -3 })
                {
                    var y = stand(type, x, hint + dy, z);
                    if (y != null) return new Spot(x + 0.5, y, z + 0.5, 0f, d, null);
                }
            }

            int top = surface(level, x, z);
            if (SpawnPlacements.m_21752_(type) == SpawnPlacements.Type.IN_WATER)
            {
                int depth = 0; // water depth below the surface, capped at 24
                while (depth < 24 && level.m_6425_(new BlockPos(x, top - 1 - depth, z))
                        .m_205070_(FluidTags.f_13131_)) depth++;
                if (depth == 0) return null;
                // Centres the entity in the water column when there is room: with 6 water blocks
                // below top and a subtracted size of 2, y is top - 6 + 2 = top - 4; if the size
                // exceeds the depth the entity rests on the bottom.
                double y = top - depth + Math.max(0, (depth - type.m_20679_()) / 2.0);
                var box = type.m_20585_(x + 0.5, y, z + 0.5);
                return level.m_45772_(box) ? new Spot(x + 0.5, y, z + 0.5, 0f, d, null) : null;
            }

            // Without a hint, or when no hinted level fits, land entities stand only on the top
            // surface found by surface.
            var y = stand(type, x, top, z);
            return y == null ? null : new Spot(x + 0.5, y, z + 0.5, 0f, d, null);
        }

        /** Standing y at a feet level, or null if it doesn't fit there. */
        @Nullable
        Double stand(EntityType<?> type, int x, int y, int z)
        {
            if (SpawnPlacements.m_21752_(type) == SpawnPlacements.Type.IN_WATER)
            {
                var fluid = new BlockPos(x, y, z);
                // In water the feet block itself must be water; no ground is needed below it.
                if (!level.m_6425_(fluid).m_205070_(FluidTags.f_13131_)) return null;
                var box = type.m_20585_(x + 0.5, y, z + 0.5);
                return level.m_45772_(box) ? (double) y : null;
            }
            var below = new BlockPos(x, y - 1, z);
            var ground = level.m_8055_(below);
            var shape = ground.m_60812_(level, below);
            // An empty collision shape below (air, grass and the like) gives no footing.
            if (shape.m_83281_()) return null;
            // Feet rest on the top of the block below's collision shape: a full block gives feet
            // at y, a carpet about y - 0.94.
            double feet = below.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            if (feet < y - 1 + 0.01) return null; // ground top barely above the block's bottom
            var box = type.m_20585_(x + 0.5, feet, z + 0.5);
            // The entity box must be free and must fail the second level check, otherwise the spot
            // is rejected.
            if (!level.m_45772_(box) || level.m_46855_(box)) return null;
            return feet;
        }

        @Nullable
        Spot hanging(EntityType<?> type, int x, int z, @Nullable Integer hint, int d)
        {
            // With a hint the search starts one block above it; otherwise at the surface y.
            int y0 = hint != null ? hint + 1 : surface(level, x, z);
            for (int dy = 0; dy <= 1; dy++)
            {
                var pos = new BlockPos(x, y0 + dy, z);
                if (!level.m_8055_(pos).m_247087_()) continue;
                // Checks at y0 first, then y0 + 1, and within each level takes the first
                // horizontal direction with a sturdy wall face, so the iteration order decides the
                // wall when several fit.
                for (var facing : Direction.Plane.HORIZONTAL)
                {
                    var wall = pos.m_121945_(facing);
                    if (level.m_8055_(wall).m_60783_(level, wall, facing.m_122424_()))
                    {
                        var hang = facing.m_122424_(); // faces away from the wall
                        return new Spot(x + 0.5, pos.m_123342_(), z + 0.5, 0f, d, hang);
                    }
                }
            }
            if (!EntityCatalog.id(type).m_135815_().equals("painting"))
            {
                // paintings never fit the floor; other hanging entities may
                var pos = new BlockPos(x, y0, z);
                var below = pos.m_7495_();
                if (level.m_8055_(pos).m_247087_()
                        && level.m_8055_(below).m_60783_(level, below, Direction.UP))
                {
                    return new Spot(x + 0.5, pos.m_123342_(), z + 0.5, 0f, d, Direction.UP);
                }
            }
            return null;
        }

        /* ---- mode: point ---- */

        void points()
        {
            // A count below 1 still places one entity per point.
            int n = Math.max(1, p.count);
            for (var pt : p.points)
            {
                requested += n;
                int d = pickDesign();
                double r = clusterRadius(n);
                for (int i = 0; i < n; i++)
                {
                    if (full())
                    {
                        // Once the cap is reached the remaining members of this point count as
                        // invalid, and full() also marks truncation.
                        invalid += n - i;
                        break;
                    }
                    boolean ok = false;
                    for (int attempt = 0; attempt < 16 && !ok; attempt++)
                    {
                        int x = pt.m_123341_(), z = pt.m_123343_();
                        // Only the first member on its first try lands exactly on the point with
                        // no spacing check; every retry and later member samples a disc of radius
                        // r, where the square root keeps samples uniform over the disc's area.
                        if (i > 0 || attempt > 0)
                        {
                            double ang = rand.m_188500_() * Math.PI * 2;
                            double dist = Math.sqrt(rand.m_188500_()) * r;
                            x = Mth.m_14107_(pt.m_123341_() + 0.5 + Math.cos(ang) * dist);
                            z = Mth.m_14107_(pt.m_123343_() + 0.5 + Math.sin(ang) * dist);
                        }
                        if (farEnough(x + 0.5, z + 0.5, i == 0 && attempt == 0 ? 0 : p.minDistance))
                        {
                            // The point's own y is the height hint, so clusters stay near the
                            // point's level before any surface search.
                            ok = place(d, x, z, pt.m_123342_(), 0, 0, 1);
                        }
                    }
                    if (!ok) invalid++;
                    // With groupSize above 1 or a single design, the whole cluster keeps the
                    // design picked for the point.
                    if (designs.size() > 1 && p.groupSize <= 1) d = pickDesign();
                }
            }
        }

        /** Cluster radius: grow with the group so spacing stays sane, ≥ 2. */
        double clusterRadius(int n)
        {
            // With 4 members and minDistance 3 the radius is 1 + 2 * 3 = 7; one member with
            // minDistance 0 gives 1 + 1.5 = 2.5.
            return Math.max(2.0, 1.0 + Math.sqrt(n) * Math.max(1.5, p.minDistance));
        }

        /* ---- mode: area ---- */

        void area()
        {
            if (p.points.isEmpty()) return;
            var a = Area.of(p.points, p.shape, Area.Shape.ELLIPSE, p.radius);
            int cells = 0;
            // Each side of the bounding box is capped at 1024 blocks, for counting cells and for
            // sampling group centres.
            int w = Math.min(1024, a.maxX - a.minX + 1), h = Math.min(1024, a.maxZ - a.minZ + 1);
            for (int x = 0; x < w; x++)
                for (int z = 0; z < h; z++)
                    if (a.contains(a.minX + x, a.minZ + z)) cells++;
            if (cells == 0) return;

            // A positive density is a percentage of covered cells, so 200 cells at density 5 give
            // 10 spawns; otherwise count is used as given.
            int total = p.density > 0 ? Math.max(1, Math.round(cells * p.density / 100f)) : p.count;
            requested = total;
            int group = Math.max(1, p.groupSize);
            int placed = 0;
            int failedGroups = 0;

            // Each round places one group; placed + invalid grows every round, so the loop ends
            // once all requested members are accounted for or the cap is hit.
            while (placed + invalid < total && !full())
            {
                int members = Math.min(group, total - placed - invalid);
                int d = pickDesign();
                double r = group > 1 ? clusterRadius(group) : 0;
                // group centre: uniform over cells, centre must pass spacing too
                int cx = 0, cz = 0;
                boolean found = false;
                for (int attempt = 0; attempt < 40 && !found; attempt++)
                {
                    cx = a.minX + rand.m_188503_(w);
                    cz = a.minZ + rand.m_188503_(h);
                    // A group centre must keep at least the cluster radius from earlier spots,
                    // leaving room for its members.
                    if (a.contains(cx, cz) && farEnough(cx + 0.5, cz + 0.5,
                            group > 1 ? Math.max(p.minDistance, r) : p.minDistance))
                    {
                        found = place(d, cx, cz, null, 0, 0, 1);
                    }
                }
                if (found)
                {
                    placed++;
                    for (int m = 1; m < members; m++)
                    {
                        boolean ok = false;
                        for (int attempt = 0; attempt < 16 && !ok; attempt++)
                        {
                            double ang = rand.m_188500_() * Math.PI * 2;
                            // Members land between 1 and 1 + r blocks from the centre and only
                            // need a spacing of at most 2 among themselves and other spots.
                            double dist = 1 + rand.m_188500_() * r;
                            int x = Mth.m_14107_(cx + 0.5 + Math.cos(ang) * dist);
                            int z = Mth.m_14107_(cz + 0.5 + Math.sin(ang) * dist);
                            if (a.contains(x, z) && farEnough(x + 0.5, z + 0.5, Math.min(p.minDistance, 2)))
                            {
                                ok = place(d, x, z, null, 0, 0, 1);
                            }
                        }
                        if (ok) placed++;
                        else invalid++;
                    }
                }
                else
                {
                    invalid += members;
                    // after too many failed groups, count the rest as invalid
                    if (++failedGroups > 8)
                    {
                        invalid += total - placed - invalid;
                        break;
                    }
                }
            }
            // Clamps invalid so it never exceeds the spawns that found no spot, nor drops below
            // zero.
            invalid = Math.max(0, Math.min(invalid, total - spots.size()));
        }

        /* ---- mode: network ---- */

        void network()
        {
            var g = p.network;
            if (g == null) return;
            double sx = 0, sz = 0;
            for (var n : g.nodes)
            {
                sx += n.pos().m_123341_() + 0.5;
                sz += n.pos().m_123343_() + 0.5;
            }
            // Without a target, TOWARD and AWAY face the average of all node positions instead of
            // the placement points.
            if (p.target == null && !g.nodes.isEmpty())
            {
                centreX = sx / g.nodes.size();
                centreZ = sz / g.nodes.size();
            }
            // A second, mirrored side is only used when both sides are wanted and the offset
            // actually moves entities off the path.
            int[] sides = p.bothSides && p.offset != 0 ? new int[] { 1, -1 } : new int[] { 1 };
            for (var e : g.edges)
            {
                var samples = g.sample(e, Math.max(1, p.spacing));
                for (var s : samples)
                {
                    for (int side : sides)
                    {
                        if (full()) return;
                        // Offsets perpendicular to the sample's tangent: a tangent of (1, 0) with
                        // offset 2 gives (0, 2) on side 1 and (0, -2) on side -1.
                        double ox = -s.tz() * p.offset * side;
                        double oz = s.tx() * p.offset * side;
                        double x = s.x() + ox, z = s.z() + oz;
                        // spacing must not collapse entities onto neighbouring samples
                        if (!farEnough(x, z, Math.max(0.9, Math.min(p.minDistance, p.spacing - 0.1))))
                            continue;
                        // Samples skipped for spacing count as neither requested nor invalid.
                        requested++;
                        int d = pickDesign();
                        // Passes the side actually used, so OUTWARD yaw follows the offset's sign;
                        // with offset 0 the only side is 1.
                        double sign = p.offset == 0 ? side : Math.signum(p.offset) * side;
                        if (!place(d, Mth.m_14107_(x), Mth.m_14107_(z), Mth.m_14107_(s.y()), s.tx(), s.tz(), sign))
                        {
                            invalid++;
                        }
                    }
                }
            }
        }
    }

    /** Minecraft yaw (0 = south/+z, 90 = west/−x) pointing along (dx, dz). */
    static float yawTo(double dx, double dz)
    {
        return (float) (Mth.m_14136_(dz, dx) * 57.2957763671875) - 90f;
    }

    /** Tests cap a column's highest standing Y to simulate bridges/overhangs. */
    public static int ceilingForTests = Integer.MIN_VALUE;

    /** Highest ground-like surface at (x, z), ignoring canopy/foliage. */
    public static int surface(LevelReader level, int x, int z)
    {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
        // Tests lower the starting height to this cap before the descent, so a column can be made
        // to report ground below a bridge.
        if (ceilingForTests != Integer.MIN_VALUE) y = Math.min(y, ceilingForTests);
        int min = level.m_141937_();
        while (y > min)
        {
            var s = level.m_8055_(new BlockPos(x, y - 1, z));
            // Descends past air, leaves, logs and fluid-free replaceable blocks, and stops on
            // the first other block. The result is the y just above it.
            if (s.m_60795_() || s.m_204336_(BlockTags.f_13035_) || s.m_204336_(BlockTags.f_13106_)
                    || (s.m_247087_() && s.m_60819_().m_76178_()))
            {
                y--;
                continue;
            }
            break;
        }
        // Returns the level's minimum y if every block down to it is passable.
        return y;
    }
}
