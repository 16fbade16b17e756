/*
 * Runs terraform ops through a fixed pipeline. Each op's rule set is resolved and given its own
 * palette and context, joint bounds are checked against the area limit, and each op then shapes
 * one shared Heightfield. After that the field is contained, blended, guarded around structures,
 * layered into a ChangeSet and decorated. Because the Heightfield, ChangeSet and Results are
 * shared, later ops see what earlier ones did. preview builds the sampler from the first op's hint
 * height, and footprint repeats the bounds step without sampling.
 */
package de.peldedor.blueprints.terraform;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.tool.AreaTools;
import de.peldedor.blueprints.terraform.tool.CanalTool;
import de.peldedor.blueprints.terraform.tool.CliffTool;
import de.peldedor.blueprints.terraform.tool.CorridorTool;
import de.peldedor.blueprints.terraform.tool.LakeTool;
import de.peldedor.blueprints.terraform.tool.RiverTool;
import de.peldedor.blueprints.terraform.tool.TunnelTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/**
 * Assembly and execution of terraform operations.
 */
public final class TerraformTools {

    private TerraformTools() {
    }

    /**
     * maxArea counts columns including the blend margin; maxBlocks caps the number of changes
     * returned.
     */
    public record Limits(int maxArea, int maxBlocks) {
        public static final Limits DEFAULT = new Limits(65536, 250000);
    }

    /**
     * The switch covers every constant, so adding a TerrainTool without a case will not compile;
     * BIOME maps to an operation named NO_TERRAIN.
     */
    public static TerrainOperation operation(TerrainTool tool) {
        return switch (tool) {
            case FLATTEN -> AreaTools.FLATTEN;
            case RAISE_LOWER -> AreaTools.RAISE_LOWER;
            case SMOOTH -> AreaTools.SMOOTH;
            case TERRACES -> AreaTools.TERRACES;
            case VEGETATION -> AreaTools.VEGETATION;
            case GARDEN -> AreaTools.GARDEN;
            case CLIFF -> CliffTool.INSTANCE;
            case LAKE -> LakeTool.INSTANCE;
            case RIVER -> RiverTool.INSTANCE;
            case CANAL -> CanalTool.INSTANCE;
            case CORRIDOR -> CorridorTool.INSTANCE;
            case TUNNEL -> TunnelTool.INSTANCE;
            case BIOME -> AreaTools.NO_TERRAIN;
        };
    }

    public static TerraformResult preview(TerrainRuleSet ruleSet, Map<String, Object> params,
                                          Map<String, String> materials, TerraformInput input, LevelReader level) {
        return preview(List.of(new TerraformOp(ruleSet.id, params, materials, input)), level, Limits.DEFAULT);
    }

    public static TerraformResult preview(TerraformOp op, LevelReader level) {
        return preview(List.of(op), level, Limits.DEFAULT);
    }

    public static TerraformResult preview(List<TerraformOp> ops, LevelReader level, Limits limits) {
        // An empty list uses 64, the same fallback as hintY.
        int hint = ops.isEmpty() ? 64 : ops.get(0).input().hintY();
        return generate(ops, new TerrainSampler(level, hint), limits);
    }

    /**
     * Deterministic seed from the rule set, the input points, the network nodes
     * and the {@code variant} parameter.
     */
    public static long seed(TerraformOp op) {
        // The id's hash is mixed with each point, each node and the variant, in order, so
        // reordering the points changes the seed; a variant that is not an Integer counts as 0.
        long h = op.ruleSet().hashCode();
        for (BlockPos p : op.input().points()) h = Noise.mix(h, p.m_121878_());
        PathNetwork n = op.input().network();
        if (n != null) for (PathNetwork.Node node : n.nodes) h = Noise.mix(h, node.pos().m_121878_());
        Object s = op.params().get("variant");
        return Noise.mix(h, s instanceof Integer i ? i : 0);
    }

    /**
     * Bounds of all ops plus the largest blend margin, or null if no op has
     * bounds.
     */
    public static int[] footprint(List<TerraformOp> ops) {
        return footprint(ops, true);
    }

    /**
     * Bounds of all ops; with {@code blend} false only the core area is
     * returned, without the blend margin.
     */
    public static int[] footprint(List<TerraformOp> ops, boolean blend) {
        // These stay at their sentinels when no op yields bounds, which is how a null return is
        // detected.
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int cap = 0;
        for (TerraformOp op : ops) {
            // Unknown rule sets are skipped silently here, while generate warns about them.
            TerrainRuleSet rs = TerrainRuleSets.get(op.ruleSet());
            if (rs == null) continue;
            TerrainRuleSet.ToolParams p = rs.resolve(op.params(), op.materials(), seed(op));
            // bounds gets no sampler and a default Palette here, so it works only from params,
            // input and seed.
            int[] b = operation(rs.tool).bounds(new ToolContext(p, op.input(), null, seed(op),
                    new Palette(), new ToolContext.Results()));
            if (b == null) continue;
            minX = Math.min(minX, b[0]);
            minZ = Math.min(minZ, b[1]);
            maxX = Math.max(maxX, b[2]);
            maxZ = Math.max(maxZ, b[3]);
            cap = Math.max(cap, p.i("blend", 8));
        }
        if (minX == Integer.MAX_VALUE) return null;
        // Margin is the largest blend plus 2; with blend 8 and bounds 0 to 10 the result is -10 to
        // 20.
        int m = blend ? cap + 2 : 0;
        return new int[]{minX - m, minZ - m, maxX + m, maxZ + m};
    }

    /**
     * Keeps each op's context, operation, tool and bounds between the later passes.
     */
    private record Prepared(ToolContext ctx, TerrainOperation op, TerrainTool tool, int[] bounds) {
    }

    public static TerraformResult generate(List<TerraformOp> ops, TerrainSampler sampler, Limits limits) {
        ToolContext.Results results = new ToolContext.Results();
        List<Prepared> prepared = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int cap = 0;
        // Ends as the smallest blend slope among ops whose blend is positive; if it stays
        // MAX_VALUE, blending is skipped.
        double slope = Double.MAX_VALUE;
        for (TerraformOp op : ops) {
            TerrainRuleSet rs = TerrainRuleSets.get(op.ruleSet());
            if (rs == null) {
                results.warn("unknown_tool");
                continue;
            }
            long seed = seed(op);
            TerrainRuleSet.ToolParams p = rs.resolve(op.params(), op.materials(), seed);
            Palette palette = new Palette();
            palette.top = p.mat("top");
            palette.soil = p.mat("soil");
            palette.stone = p.mat("stone");
            palette.bed = p.mat("bed");
            palette.soilDepth = p.i("soilDepth", 3);
            palette.seed = seed;
            ToolContext ctx = new ToolContext(p, op.input(), sampler, seed, palette, results);
            TerrainOperation operation = operation(rs.tool);
            int[] b = operation.bounds(ctx);
            // An op without bounds is dropped with a warning, and the remaining ops still run.
            if (b == null) {
                results.warn("no_input");
                continue;
            }
            prepared.add(new Prepared(ctx, operation, rs.tool, b));
            minX = Math.min(minX, b[0]);
            minZ = Math.min(minZ, b[1]);
            maxX = Math.max(maxX, b[2]);
            maxZ = Math.max(maxZ, b[3]);
            int blend = p.i("blend", 8);
            cap = Math.max(cap, blend);
            if (blend > 0) slope = Math.min(slope, operation.blendSlope(p));
        }
        // Returns the first collected warning, or a generic no-input key if there is none.
        if (prepared.isEmpty()) return TerraformResult.empty(
                results.warnings.isEmpty() ? "table.architectblueprints.terraform.warn.no_input" : results.warnings.get(0));
        int margin = cap + 2;
        // The margin is added on both sides, and the long cast stops overflow; bounds 0 to 99 with
        // blend 8 give margin 10 and 120 * 120 = 14400 columns.
        long area = (long) (maxX - minX + 1 + 2 * margin) * (maxZ - minZ + 1 + 2 * margin);
        if (area > limits.maxArea())
            return TerraformResult.empty("table.architectblueprints.terraform.warn.too_large");

        Heightfield hf = new Heightfield(sampler, minX - margin, minZ - margin, maxX + margin, maxZ + margin);
        for (Prepared pr : prepared) {
            // Ops shape the shared field in list order, each with its own palette set first.
            hf.usePalette(pr.ctx.palette);
            pr.ctx.hf = hf;
            pr.op.shape(pr.ctx);
        }
        // Containment runs after shaping and again after blending.
        hf.contain();
        int blendColumns = 0;
        if (cap > 0 && slope != Double.MAX_VALUE) {
            blendColumns = hf.blend(slope, cap);
            hf.contain();
        }
        // Structure protection runs after blending and before layering, so the layered blocks
        // follow the protected heights.
        hf.protectStructures();
        if (hf.leaks() > 0) results.warn("water_leak");

        ChangeSet out = new ChangeSet(sampler);
        // Layering fills out first, so decorate runs against the layered terrain.
        hf.layer(out);
        for (Prepared pr : prepared) {
            pr.ctx.out = out;
            pr.op.decorate(pr.ctx);
        }
        TreeCleanup.run(out);

        // vegetation responds to the new terrain (unless the tool itself
        // already decorated)
        for (Prepared pr : prepared) {
            // Vegetation is restored over the margin-extended bounds, with trees read as a
            // percent: 25 becomes 0.25. The VEGETATION tool is skipped here.
            double veg = pr.ctx.vegetation();
            if (veg > 0 && pr.tool != TerrainTool.VEGETATION) {
                int[] b = pr.bounds;
                Vegetation.restore(pr.ctx, new int[]{b[0] - margin, b[1] - margin, b[2] + margin, b[3] + margin},
                        veg, pr.ctx.p.i("trees", 0) / 100.0, false, null);
            }
        }
        // finish runs after vegetation, and tree cleanup repeats afterwards.
        for (Prepared pr : prepared) pr.op.finish(pr.ctx);
        TreeCleanup.run(out);

        int unknown = hf.count(Heightfield.UNKNOWN);
        if (unknown > 0) results.warn("unloaded");
        if (hf.count(Heightfield.FIXED) > 0) results.warn("structures");

        List<TerrainChange> changes = out.sorted();
        boolean truncated = false;
        // Keeps the first maxBlocks entries of the sorted list: 300000 changes become the first
        // 250000 in sort order, with a warning.
        if (changes.size() > limits.maxBlocks()) {
            changes = new ArrayList<>(changes.subList(0, limits.maxBlocks()));
            truncated = true;
            results.warn("too_many_blocks");
        }
        return new TerraformResult(List.copyOf(changes), hf.diff(), hf.count(Heightfield.CORE),
                blendColumns, unknown, List.copyOf(results.flow), List.copyOf(results.waterfalls),
                List.copyOf(results.locks), List.copyOf(results.sections),
                List.copyOf(results.crossings), List.copyOf(results.warnings), truncated,
                List.copyOf(results.elevators), List.copyOf(results.lockSpecs), List.copyOf(results.obstructions));
    }

    /**
     * Change count per kind.
     */
    public static Map<TerrainChange.Kind, Integer> summary(TerraformResult result) {
        // TreeMap orders the kinds by their declaration order in Kind.
        Map<TerrainChange.Kind, Integer> map = new TreeMap<>();
        for (TerrainChange c : result.changes()) map.merge(c.kind(), 1, Integer::sum);
        return map;
    }
}
