// Stand-in for Minecraft 1.20.1: a block's shape as a few boxes in block-local coordinates (0 to 1).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private final List<AABB> boxes;

    private VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /** One box, in block-local coordinates. */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public List<AABB> boxes() { return boxes; }

    /** isEmpty. */
    public boolean m_83281_() { return boxes.isEmpty(); }

    /** max: the largest coordinate on an axis (0 when empty). */
    public double m_83297_(Direction.Axis axis) {
        // Empty gives 0 here, unlike Minecraft, which gives negative infinity.
        double max = boxes.isEmpty() ? 0 : Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis == Direction.Axis.X ? b.maxX : axis == Direction.Axis.Y ? b.maxY : b.maxZ);
        return max;
    }
}
