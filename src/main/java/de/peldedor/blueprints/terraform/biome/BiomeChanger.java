/*
 * Plans and applies biome changes on a grid of 4-block cells. plan resolves the tool parameters,
 * builds a shape as a signed distance, either from a path network's samples or from an area of
 * input points, then walks every cell in the shape's padded bounds. It keeps cells by their
 * distance to the border, thinned by a dither band, and collects cell keys over a vertical range
 * until a cell budget runs out. write groups target cells by chunk, skips cells it cannot or need
 * not change, rewrites chunk biomes and resends those chunks. It returns the replaced biome ids,
 * which restore feeds back through write.
 */
package de.peldedor.blueprints.terraform.biome;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.Noise;
import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.TerraformTools;
import de.peldedor.blueprints.terraform.TerrainRuleSet;
import de.peldedor.blueprints.terraform.TerrainRuleSets;
import de.peldedor.blueprints.terraform.TerrainSampler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToDoubleBiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Biome repaint: plans and writes biome changes on the 4x4x4 cell grid biomes are
 * stored at, with a dithered edge along the shape's border.
 */
public final class BiomeChanger {
    /**
     * Fallback rule set, used when the op's own rule set id does not resolve.
     */
    public static final String RULE_SET = "terrain_biome";
    /** Default cell budget for one plan. */
    public static final int DEFAULT_MAX_CELLS = 65536;

    /**
     * cells holds packed (qx,qy,qz) cell keys; columns holds packed block (x,0,z) keys from
     * surface-range cells with a known column; unknownColumns counts in-shape cells skipped
     * because their column was not loaded.
     */
    public record Plan(List<Long> cells, Set<Long> columns, int unknownColumns,
                       boolean truncated, List<String> warnings) {}

    private BiomeChanger() {}

    // ---------- plan ----------------------------------------------------------------

    public static Plan plan(TerraformOp op, @Nullable String biome, LevelReader level, int maxCells) {
        List<String> warnings = new ArrayList<>();
        TerrainRuleSet rs = TerrainRuleSets.get(op.ruleSet());
        if (rs == null) rs = TerrainRuleSets.get(RULE_SET);
        TerrainRuleSet.ToolParams p = rs.resolve(op.params(), op.materials(), TerraformTools.seed(op));

        TerrainSampler sampler = new TerrainSampler(level, op.input().hintY());
        ShapeRec shape = shape(op, p);
        // With neither network edges nor points there is nothing to shape, so the plan is empty
        // and carries one warning.
        if (shape == null) return new Plan(List.of(), Set.of(), 0, false, List.of("table.architectblueprints.terraform.warn.no_input"));

        int dither = p.i("dither", 1);
        boolean checker = p.s("ditherStyle", "noise").equals("checker");
        String range = p.s("range", "surface");
        int depth = p.i("depth", 16), above = p.i("above", 32);
        int from = p.i("from", 0), to = p.i("to", 64);
        ResourceLocation target = biome == null ? null : ResourceLocation.m_135820_(biome);

        List<Long> cells = new ArrayList<>();
        Set<Long> columns = new LinkedHashSet<>();
        int unknown = 0;
        boolean truncated = false;
        // Pads the scan bounds so the dither band, which reaches dither*4 blocks outside the
        // border, is covered, plus one cell of slack; dither 1 gives a margin of 8.
        int margin = dither * 4 + GRID;

        // The shift floors negative coordinates too, so -9 >> 2 is -3, the cell holding blocks
        // -12..-9.
        for (int qz = (shape.minZ() - margin) >> 2; qz <= (shape.maxZ() + margin) >> 2 && !truncated; qz++) {
            for (int qx = (shape.minX() - margin) >> 2; qx <= (shape.maxX() + margin) >> 2 && !truncated; qx++) {
                int cx = QuartPos.m_175402_(qx) + 2, cz = QuartPos.m_175402_(qz) + 2;
                double d = shape.distance(cx, cz);
                boolean in;
                // Inside the band, t rises linearly from 0 at the outer edge to 1 at the inner
                // edge, and a cell is kept when t beats its threshold. With dither 1, d = 2 gives
                // t = 0.75 and is kept, d = -2 gives t = 0.25 and is dropped, and d = 0 gives t =
                // 0.5, kept only on checker cells whose threshold is 0.3.
                if (dither > 0 && Math.abs(d) < dither * 4) {
                    double t = (d + dither * 4) / (dither * 8.0);
                    // The noise is seeded from the op's seed, so replanning the same op dithers
                    // the same cells.
                    double n = checker ? (((qx + qz) & 1) == 0 ? 0.3 : 0.7)
                            : Noise.rand(TerraformTools.seed(op) + 77, qx, qz);
                    in = t > n;
                } else in = d > 0;
                if (!in) continue;
                // Unloaded cells are counted for the warning but contribute no cells.
                if (!sampler.loaded(cx, cz)) { unknown++; continue; }

                int y0, y1;
                // "column" spans the full build height, "custom" takes from and to in either
                // order, and anything else is relative to the surface.
                switch (range) {
                    case "column" -> { y0 = level.m_141937_(); y1 = level.m_151558_() - 1; }
                    case "custom" -> { y0 = Math.min(from, to); y1 = Math.max(from, to); }
                    default -> {
                        TerrainSampler.Column c = sampler.column(cx, cz);
                        // Without a known surface the hint Y stands in; a surface of 70 with depth
                        // 16 and above 32 covers y 54..102.
                        int g = c.known() ? c.surface() : op.input().hintY();
                        y0 = g - depth; y1 = g + above;
                        // Only surface-range cells over a known column record their 16 block
                        // columns.
                        if (c.known()) for (int x = 0; x < GRID; x++)
                            for (int z = 0; z < GRID; z++)
                                columns.add(BlockPos.m_121882_(QuartPos.m_175402_(qx) + x, 0, QuartPos.m_175402_(qz) + z));
                    }
                }
                // Clamped to the level's build height before converting to cell rows.
                y0 = Math.max(level.m_141937_(), y0);
                y1 = Math.min(level.m_151558_() - 1, y1);
                for (int qy = QuartPos.m_175400_(y0); qy <= QuartPos.m_175400_(y1); qy++) {
                    // Cells already at the target biome are skipped; with no target every cell is
                    // kept.
                    if (target != null && level.m_203495_(qx, qy, qz).m_203373_(target)) continue;
                    // Hitting the budget sets truncated, which also ends both outer loops; cells
                    // added so far stay in the plan.
                    if (cells.size() >= maxCells) { truncated = true; break; }
                    cells.add(BlockPos.m_121882_(qx, qy, qz));
                }
            }
        }
        if (unknown > 0) warnings.add("table.architectblueprints.terraform.warn.unloaded");
        if (truncated) warnings.add("table.architectblueprints.terraform.warn.too_many_cells");
        return new Plan(List.copyOf(cells), Set.copyOf(columns), unknown, truncated, List.copyOf(warnings));
    }

    /**
     * Cell edge length in blocks, used for the margin and for enumerating a cell's block columns.
     */
    private static final int GRID = 4;

    /** How far inside the shape each point sits, in blocks; positive inside. */
    record ShapeRec(int minX, int minZ, int maxX, int maxZ, ToDoubleBiFunction<Integer, Integer> f) {
        /**
         * Evaluates the stored distance function.
         */
        double distance(int x, int z) { return f.applyAsDouble(x, z); }
    }

    @Nullable
    private static ShapeRec shape(TerraformOp op, TerrainRuleSet.ToolParams p) {
        PathNetwork net = op.input().network();
        if (net != null && !net.edges.isEmpty()) {
            double half = p.i("width", 8) / 2.0;
            List<PathNetwork.Sample> pts = new ArrayList<>();
            // Each edge is sampled about every block, and the shape is the union of discs around
            // those samples.
            for (PathNetwork.Edge e : net.edges) pts.addAll(net.sample(e, 1.0));
            int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            for (PathNetwork.Sample s : pts) {
                x0 = Math.min(x0, (int) Math.floor(s.x())); z0 = Math.min(z0, (int) Math.floor(s.z()));
                x1 = Math.max(x1, (int) Math.floor(s.x())); z1 = Math.max(z1, (int) Math.floor(s.z()));
            }
            // Bounds are padded by the half width, rounded up, so the whole strip fits.
            int m = (int) Math.ceil(half);
            // Measures from the block's center to the nearest sample by a linear scan; width 8
            // gives half 4, so a center 3 blocks from the nearest sample is 1 inside.
            return new ShapeRec(x0 - m, z0 - m, x1 + m, z1 + m, (x, z) -> {
                double best = Double.MAX_VALUE;
                for (PathNetwork.Sample s : pts)
                    best = Math.min(best, Math.hypot(x + 0.5 - s.x(), z + 0.5 - s.z()));
                return half - best;
            });
        }
        if (op.input().points().isEmpty()) return null;
        // ELLIPSE and the radius parameter, default 12, are passed as defaults for the area.
        Area a = Area.of(op.input().points(), op.input().shape(), Area.Shape.ELLIPSE, p.i("radius", 12));
        // A positive distance grows the shape outward by shifting both the bounds and the signed
        // distance.
        int grow = p.i("distance", 0);
        return new ShapeRec(a.minX - grow, a.minZ - grow, a.maxX + grow, a.maxZ + grow,
                (x, z) -> a.signedDistance(x, z) + grow);
    }

    // ---------- apply ---------------------------------------------------------------

    @Nullable
    public static Holder<Biome> biome(ServerLevel level, String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        // An id that does not parse yields null.
        if (rl == null) return null;
        // Looks the key up in the level's biome registry; an unregistered key also yields null.
        Optional<Holder.Reference<Biome>> h = level.m_9598_()
                .m_175515_(Registries.f_256952_).m_203636_(ResourceKey.m_135785_(Registries.f_256952_, rl));
        return h.orElse(null);
    }

    /**
     * Writes biomes into the 4x4x4 grid and returns the previous biomes, keyed the same
     * way. Grouped by chunk; unloaded chunks and cells the player may not edit are skipped,
     * changed chunks are marked unsaved and resent to clients.
     */
    public static Map<Long, String> write(ServerLevel level, @Nullable ServerPlayer player,
                                          Map<Long, Holder<Biome>> targets) {
        // Grouping lets each chunk be fetched and rewritten once.
        Map<Long, Map<Long, Holder<Biome>>> byChunk = new LinkedHashMap<>();
        for (Map.Entry<Long, Holder<Biome>> e : targets.entrySet()) {
            BlockPos q = BlockPos.m_122022_(e.getKey());
            long chunk = ChunkPos.m_45589_(QuartPos.m_175406_(q.m_123341_()), QuartPos.m_175406_(q.m_123343_()));
            byChunk.computeIfAbsent(chunk, k -> new HashMap<>()).put(e.getKey(), e.getValue());
        }

        Map<Long, String> old = new LinkedHashMap<>();
        List<ChunkAccess> touched = new ArrayList<>();
        Climate.Sampler sampler = level.m_7726_().m_214994_().m_224579_();
        for (Map.Entry<Long, Map<Long, Holder<Biome>>> e : byChunk.entrySet()) {
            int cx = ChunkPos.m_45592_(e.getKey()), cz = ChunkPos.m_45602_(e.getKey());
            if (!level.m_7232_(cx, cz)) continue; // not placing biomes by generating the world
            ChunkAccess chunk = level.m_6325_(cx, cz);
            Map<Long, Holder<Biome>> cells = new HashMap<>();
            for (Map.Entry<Long, Holder<Biome>> c : e.getValue().entrySet()) {
                BlockPos q = BlockPos.m_122022_(c.getKey());
                // permission check on a block inside the cell
                BlockPos block = new BlockPos(QuartPos.m_175402_(q.m_123341_()) + 2,
                        QuartPos.m_175402_(q.m_123342_()) + 2, QuartPos.m_175402_(q.m_123343_()) + 2);
                // A null player, as in restore, bypasses the permission check.
                if (player != null && !level.m_7966_(player, block)) continue;
                Holder<Biome> cur = chunk.m_203495_(q.m_123341_(), q.m_123342_(), q.m_123343_());
                // Unchanged cells are left out of old, so undoing touches only real changes.
                if (cur == c.getValue()) continue;
                cells.put(c.getKey(), c.getValue());
                // A holder without a key is recorded as plains.
                old.put(c.getKey(), cur.m_203543_().map(k -> k.m_135782_().toString()).orElse("minecraft:plains"));
            }
            if (cells.isEmpty()) continue;
            // Cells in the map get their target; every other position returns its current biome,
            // so the rest of the chunk keeps its biomes. The lookup key uses the same packing as
            // the plan's cells.
            chunk.m_183442_((x, y, z, s) -> {
                Holder<Biome> target = cells.get(BlockPos.m_121882_(x, y, z));
                return target != null ? target : chunk.m_203495_(x, y, z);
            }, sampler);
            chunk.m_8092_(true);
            touched.add(chunk);
        }
        // All changed chunks are resent to clients in one call.
        if (!touched.isEmpty()) level.m_7726_().f_8325_.m_274524_(touched);
        // Holds only cells that were actually changed.
        return old;
    }

    /** Restore = write the old biomes back through the same path, so it broadcasts too. */
    public static Map<Long, String> restore(ServerLevel level, Map<Long, String> biomes) {
        Map<Long, Holder<Biome>> targets = new LinkedHashMap<>();
        for (Map.Entry<Long, String> e : biomes.entrySet()) {
            // Ids that no longer resolve are dropped without notice.
            Holder<Biome> b = biome(level, e.getValue());
            if (b != null) targets.put(e.getKey(), b);
        }
        // The returned map holds the biomes this restore replaced, so it can in turn be restored.
        return write(level, null, targets);
    }
}
