package de.peldedor.blueprints.spawn;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Area;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

/**
 * Everything a mode may need to know about where it is placing: the picked blocks and their selection
 * shape, plus the traced path network.
 */
public record SpawnContext(List<BlockPos> points, Area.Shape shape, @Nullable PathNetwork network) {

    public SpawnContext {
        // The points are copied once, so later changes to the caller's list do not reach the
        // context.
        points = List.copyOf(points);
    }

    public static SpawnContext point(BlockPos pos) {
        return new SpawnContext(List.of(pos), Area.Shape.AUTO, null);
    }

    public static SpawnContext area(List<BlockPos> points, Area.Shape shape) {
        return new SpawnContext(points, shape, null);
    }

    public static SpawnContext network(PathNetwork network) {
        return new SpawnContext(List.of(), Area.Shape.AUTO, network);
    }

    public boolean hasArea() {
        // Any single point counts as an area, the same as two or more points.
        return points.size() >= 2 || points.size() == 1;
    }

    public boolean hasNetwork() {
        // A network with no edges counts as absent.
        return network != null && !network.edges.isEmpty();
    }
}
