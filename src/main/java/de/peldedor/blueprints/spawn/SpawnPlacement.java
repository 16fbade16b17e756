package de.peldedor.blueprints.spawn;

import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Area;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.util.Mth;

/**
 * Where spawned entities stand and how they face.
 *
 * <p>Every mode reads the fields that mean something for it and ignores the rest, so switching modes never
 * discards what was set for another one.
 */
public final class SpawnPlacement {

    public enum Mode {
        /** Around a picked point, within a radius. */
        POINT,
        /** Inside or along a drawn area. */
        AREA,
        /** Along a traced path network. */
        NETWORK
    }

    public enum Facing {
        RANDOM, TOWARD, AWAY, FIXED,
        /** Facing the direction of travel. */
        ALONG,
        /** Square to the corridor, pointing outward. */
        OUTWARD
    }

    public Mode mode = Mode.POINT;

    // --- Source -------------------------------------------------------------
    /** Points, in the order they were picked. */
    public final List<BlockPos> points = new ArrayList<>();
    public Area.Shape shape = Area.Shape.AUTO;
    public int radius = 6;

    // --- Count and spread ---------------------------------------------------
    public int count = 1;
    /** Percent 0–100: how much of the source to fill. */
    public int density;
    public int minDistance = 2;
    /** 1 scatters members alone; larger packs them into groups. */
    public int groupSize = 1;

    // --- Rotation and path --------------------------------------------------
    public Facing facing = Facing.RANDOM;
    /** The yaw for {@link Facing#FIXED}. */
    public int yaw;
    /** The point {@link Facing#TOWARD}/{@link Facing#AWAY} aim at or turn from. */
    @Nullable
    public BlockPos target;
    /** The traced line the path modes run along. */
    @Nullable
    public PathNetwork network;
    /** Blocks between members along the line. */
    public int spacing = 6;
    /** Shift off the centreline: 0 centres, ± offsets to either side. */
    public int offset;
    /** Fill both sides of the line instead of one. */
    public boolean bothSides;
    public long seed = 1L;

    /**
     * The copy goes through save and load, so it is deep, and the copy comes back clamped.
     */
    public SpawnPlacement copy() {
        return load(save());
    }

    /** Clamps the fields to their allowed ranges. */
    public void clamp() {
        radius = Mth.m_14045_(radius, 0, 128);
        count = Mth.m_14045_(count, 1, 1024);
        density = Mth.m_14045_(density, 0, 100);
        minDistance = Mth.m_14045_(minDistance, 0, 32);
        groupSize = Mth.m_14045_(groupSize, 1, 32);
        spacing = Mth.m_14045_(spacing, 1, 64);
        offset = Mth.m_14045_(offset, -16, 16);
        // floorMod keeps negative yaws in range: -90 becomes 270.
        yaw = Math.floorMod(yaw, 360);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("mode", mode.name());
        ListTag pts = new ListTag();
        for (BlockPos p : points) pts.add(LongTag.m_128882_(p.m_121878_()));
        tag.m_128365_("points", pts);
        tag.m_128359_("shape", shape.name());
        tag.m_128405_("radius", radius);
        tag.m_128405_("count", count);
        tag.m_128405_("density", density);
        tag.m_128405_("minDistance", minDistance);
        tag.m_128405_("groupSize", groupSize);
        tag.m_128359_("facing", facing.name());
        tag.m_128405_("yaw", yaw);
        if (target != null) tag.m_128356_("target", target.m_121878_());
        if (network != null) tag.m_128365_("network", network.save());
        tag.m_128405_("spacing", spacing);
        tag.m_128405_("offset", offset);
        tag.m_128379_("bothSides", bothSides);
        tag.m_128356_("seed", seed);
        return tag;
    }

    public static SpawnPlacement load(CompoundTag tag) {
        SpawnPlacement p = new SpawnPlacement();
        p.mode = parse(Mode.class, tag.m_128461_("mode"), Mode.POINT);
        // 4 = long tag type
        ListTag pts = tag.m_128437_("points", 4);
        // At most 256 points are read; any extra points in the tag are dropped.
        for (int i = 0; i < pts.size() && i < 256; i++) {
            p.points.add(BlockPos.m_122022_(((LongTag) pts.get(i)).m_7046_()));
        }
        p.shape = parse(Area.Shape.class, tag.m_128461_("shape"), Area.Shape.AUTO);
        p.radius = tag.m_128441_("radius") ? tag.m_128451_("radius") : 6;
        p.count = tag.m_128441_("count") ? tag.m_128451_("count") : 1;
        p.density = tag.m_128451_("density");
        p.minDistance = tag.m_128441_("minDistance") ? tag.m_128451_("minDistance") : 2;
        p.groupSize = tag.m_128441_("groupSize") ? tag.m_128451_("groupSize") : 1;
        p.facing = parse(Facing.class, tag.m_128461_("facing"), Facing.RANDOM);
        p.yaw = tag.m_128451_("yaw");
        p.target = tag.m_128441_("target") ? BlockPos.m_122022_(tag.m_128454_("target")) : null;
        p.network = tag.m_128441_("network") ? PathNetwork.load(tag.m_128469_("network")) : null;
        p.spacing = tag.m_128441_("spacing") ? tag.m_128451_("spacing") : 6;
        p.offset = tag.m_128451_("offset");
        p.bothSides = tag.m_128471_("bothSides");
        p.seed = tag.m_128441_("seed") ? tag.m_128454_("seed") : 1L;
        // Every value read from the tag goes through clamp, so out-of-range saved data is pulled
        // back into bounds.
        p.clamp();
        return p;
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            // Names that are missing or unknown, including the empty string returned for an absent
            // key, fall back to the default.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
