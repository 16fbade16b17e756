/*
 * Everything generate returns: the block changes, a before/after height grid, column counts, tool
 * metadata lists, warnings and whether the changes were cut. empty builds a result with no
 * changes, a null heightDiff and one warning, so readers must expect heightDiff to be null.
 */
package de.peldedor.blueprints.terraform;

import de.peldedor.blueprints.terraform.lock.LockSpec;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The complete calculation result: the block changes plus the height diff and
 * the spatial metadata collected by the tools.
 */
public record TerraformResult(
        List<TerrainChange> changes,
        HeightDiff heightDiff,
        int coreColumns,
        int blendColumns,
        int unknownColumns,
        List<FlowSample> flow,
        List<BlockPos> waterfalls,
        List<Lock> locks,
        List<Section> sections,
        List<Crossing> crossings,
        List<String> warnings,
        boolean truncated,
        List<BlockPos> elevators,
        List<LockSpec> lockSpecs,
        List<BlockPos> obstructions) {

    public record FlowSample(double x, double z, int level, double distance,
                             int halfWidth, int edgeFrom, int edgeTo) {
    }

    public record Lock(BlockPos pos, int upper, int lower,
                       double dirX, double dirZ, int length, int terrainChange) {
    }

    public record Section(int edgeFrom, int edgeTo, double from, double to, int level) {
    }

    public record Crossing(BlockPos pos, double dirX, double dirZ, int span, int networkIndex) {
    }

    /**
     * heightDiff is null here, unlike the results generate builds.
     */
    public static TerraformResult empty(String warning) {
        return new TerraformResult(List.of(), null, 0, 0, 0, List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(warning), false, List.of(),
                List.of(), List.of());
    }

    /**
     * before, after and roles are row-major grids sx wide and sz deep, starting at minX and minZ.
     */
    public record HeightDiff(int minX, int minZ, int sx, int sz,
                             short[] before, short[] after, byte[] roles) {
        public int delta(int x, int z) {
            // Outside the grid the delta is 0. Columns whose before value is Short.MIN_VALUE are unsampled
            // and also report 0.
            if (x < minX || z < minZ || x >= minX + sx || z >= minZ + sz) return 0;
            // With minX 10, minZ 20 and sx 5, column x 12, z 21 maps to index 1 * 5 + 2 = 7.
            int i = (z - minZ) * sx + (x - minX);
            return before[i] == Short.MIN_VALUE ? 0 : after[i] - before[i];
        }
    }
}
