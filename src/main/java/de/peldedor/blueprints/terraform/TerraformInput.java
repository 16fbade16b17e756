/*
 * Input for one tool run: either placed points with an area shape, or a path network with the
 * networks it crosses. The constructor caps and copies both lists, so save, load and every factory
 * give bounded, unmodifiable lists. save and load round-trip through NBT, and hintY supplies the
 * starting height for sampling.
 */
package de.peldedor.blueprints.terraform;

import de.peldedor.blueprints.path.PathNetwork;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Tool input: placed points with an area shape, or a path network with the
 * networks it crosses. Points and crossings are capped.
 */
public record TerraformInput(
        List<BlockPos> points,
        Area.Shape shape,
        @Nullable PathNetwork network,
        List<PathNetwork> crossing) {

    public static final int MAX_POINTS = 256;

    public TerraformInput {
        // 300 points keep the first 256 in order; the crossing list is cut to 16 the same way.
        // List.copyOf throws on null elements.
        points = List.copyOf(points.size() > MAX_POINTS ? points.subList(0, MAX_POINTS) : points);
        crossing = List.copyOf(crossing.size() > 16 ? crossing.subList(0, 16) : crossing);
    }

    public static TerraformInput area(List<BlockPos> points, Area.Shape shape) {
        return new TerraformInput(points, shape, null, List.of());
    }

    public static TerraformInput line(List<BlockPos> points) {
        return new TerraformInput(points, Area.Shape.AUTO, null, List.of());
    }

    /**
     * A network input has no points, so hintY falls back to the network's first node.
     */
    public static TerraformInput network(PathNetwork network, List<PathNetwork> crossing) {
        return new TerraformInput(List.of(), Area.Shape.AUTO, network, crossing);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        long[] ps = new long[points.size()];
        // Each point is stored as one long, in list order; load rebuilds them in that same order.
        for (int i = 0; i < ps.length; i++) ps[i] = points.get(i).m_121878_();
        tag.m_128388_("Points", ps);
        tag.m_128359_("Shape", shape.name());
        if (network != null) tag.m_128365_("Network", network.save());
        ListTag list = new ListTag();
        for (PathNetwork n : crossing) list.add(n.save());
        tag.m_128365_("Crossing", list);
        return tag;
    }

    public static TerraformInput load(CompoundTag tag) {
        List<BlockPos> points = new ArrayList<>();
        for (long l : tag.m_128467_("Points")) points.add(BlockPos.m_122022_(l));
        Area.Shape shape;
        // A name that matches no constant loads as AUTO instead of failing.
        try {
            shape = Area.Shape.valueOf(tag.m_128461_("Shape"));
        } catch (IllegalArgumentException e) {
            shape = Area.Shape.AUTO;
        }
        PathNetwork network = tag.m_128441_("Network") ? PathNetwork.load(tag.m_128469_("Network")) : null;
        List<PathNetwork> crossing = new ArrayList<>();
        // Each entry of the list read with type 10 is cast to CompoundTag; the constructor caps
        // the result at 16 again.
        for (Tag t : tag.m_128437_("Crossing", 10)) crossing.add(PathNetwork.load((CompoundTag) t));
        return new TerraformInput(points, shape, network, crossing);
    }

    /**
     * Uses the first point's y, else the first node's y, else 64; preview uses only the first op's
     * value.
     */
    public int hintY() {
        if (!points.isEmpty()) return points.get(0).m_123342_();
        if (network != null && !network.nodes.isEmpty()) return network.nodes.get(0).pos().m_123342_();
        return 64;
    }
}
