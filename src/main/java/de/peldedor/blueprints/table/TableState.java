package de.peldedor.blueprints.table;

import de.peldedor.blueprints.shape.Plan;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The planning terminal's live draft.
 *
 * <p>A draft is a {@link Plan}, the points and the chosen anchor, plus where that anchor came from
 * as a {@link Source}.
 */
public final class TableState {
    /** Three corners of the plot define front edge, depth and height. */
    public static final int MAX_POINTS = 3;

    private static final String TAG = "PlanningTable";

    /**
     * Where the anchor came from. Only {@link #POINTS} lets {@link #applyPoints} recompute it.
     */
    public enum Source {
        /** Follow the plot corners. The normal mode. */
        POINTS,
        /** Set by the wall scan; the points must not set the position. */
        WALL,
        HERE
    }

    public Plan plan = new Plan();
    public Source source = Source.POINTS;
    /** Where the build goes. {@code null} while no position is known. */
    @Nullable
    public GlobalPos anchor;
    /** Plot corners. */
    public final List<BlockPos> points = new ArrayList<>();
    public boolean hologram = true;

    /** A blank draft from the same terminal, with the display options it still uses. */
    public TableState cleared() {
        TableState fresh = new TableState();
        // Only the display option carries over; plan, anchor, source and points return to
        // defaults.
        fresh.hologram = hologram;
        return fresh;
    }

    /** A deep copy, made through the serialised form so no field can be forgotten by a second
     * serialiser. */
    public TableState copy() {
        return load(save());
    }

    /** Recomputes plot size and anchor from the points. Does nothing unless following them. */
    public void applyPoints(ResourceKey<Level> dimension) {
        // A WALL or HERE anchor is kept as set; the points only drive it in POINTS mode.
        if (source != Source.POINTS) {
            return;
        }
        if (points.size() < 2) {
            // With fewer than two corners there is no footprint, so any previous anchor is
            // dropped.
            anchor = null;
            return;
        }
        BlockPos a = points.get(0);
        BlockPos b = points.get(1);
        int minX = Math.min(a.m_123341_(), b.m_123341_());
        int maxX = Math.max(a.m_123341_(), b.m_123341_());
        int minZ = Math.min(a.m_123343_(), b.m_123343_());
        int maxZ = Math.max(a.m_123343_(), b.m_123343_());
        int floor = Math.min(a.m_123342_(), b.m_123342_());
        int overhang = plan.shape.isRoof() ? plan.overhang : 0;
        // The overhang is added on both sides: corners 5 blocks apart with overhang 1 give width 5
        // + 1 + 2 = 8.
        plan.width = maxX - minX + 1 + 2 * overhang;
        plan.depth = maxZ - minZ + 1 + 2 * overhang;
        // Width and depth stay linked only while the plot is square.
        plan.linked = plan.width == plan.depth;
        if (points.size() >= 3) {
            // Height is the rise of the third point above the floor, at least 1 even when that
            // point lies level with or below the floor.
            plan.height = Math.max(1, points.get(2).m_123342_() - floor);
        }
        // Clamping comes after the sizes are set and before the anchor is computed, so the anchor
        // uses the clamped width and depth.
        plan.clamp();
        // The anchor is the centre of the overhang-widened footprint, one block above the lower
        // floor point; for minX 10, overhang 1 and width 7 the x is 10 - 1 + 3 = 12.
        anchor = GlobalPos.m_122643_(dimension, new BlockPos(
                minX - overhang + (plan.width - 1) / 2, floor + 1,
                minZ - overhang + (plan.depth - 1) / 2));
    }

    // ---- persistence ----

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Plan", plan.save());
        tag.m_128359_("Source", source.name());
        tag.m_128379_("Hologram", hologram);
        if (anchor != null) {
            tag.m_128356_("Anchor", anchor.m_122646_().m_121878_());
            tag.m_128359_("AnchorDimension", anchor.m_122640_().m_135782_().toString());
        }
        ListTag list = new ListTag();
        points.forEach(p -> list.add(LongTag.m_128882_(p.m_121878_())));
        tag.m_128365_("Points", list);
        return tag;
    }

    public static TableState load(@Nullable CompoundTag tag) {
        TableState state = new TableState();
        if (tag == null) {
            return state;
        }
        state.plan = Plan.load(tag.m_128469_("Plan"));
        try {
            state.source = Source.valueOf(tag.m_128461_("Source"));
        } catch (IllegalArgumentException ignored) {
            // Unknown names keep the default source.
        }
        // A missing Hologram key reads as true, matching the field default for drafts saved
        // without it.
        state.hologram = !tag.m_128441_("Hologram") || tag.m_128471_("Hologram");
        if (tag.m_128441_("Anchor")) {
            ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("AnchorDimension"));
            // A malformed dimension id leaves the anchor null rather than failing the whole load.
            if (dim != null) {
                state.anchor = GlobalPos.m_122643_(ResourceKey.m_135785_(Registries.f_256858_, dim),
                        BlockPos.m_122022_(tag.m_128454_("Anchor")));
            }
        }
        // 4 is the long tag type
        for (Tag point : tag.m_128437_("Points", 4)) {
            // Points beyond MAX_POINTS are ignored so a loaded draft never holds more than three.
            if (state.points.size() < MAX_POINTS) {
                state.points.add(BlockPos.m_122022_(((LongTag) point).m_7046_()));
            }
        }
        return state;
    }

    /** Reads the draft off a planning tool, defaulting instead of failing on the first use. */
    public static TableState of(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return load(tag != null && tag.m_128441_(TAG) ? tag.m_128469_(TAG) : null);
    }

    /** Stores the draft on a planning tool, clamping the plan on the way so every write keeps the
     * invariants a reader relies on. */
    public void writeTo(ItemStack stack) {
        plan.clamp();
        stack.m_41784_().m_128365_(TAG, save());
    }
}
