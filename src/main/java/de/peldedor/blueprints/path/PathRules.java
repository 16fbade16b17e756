package de.peldedor.blueprints.path;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Compiled path ruleset: material slots resolved to concrete blocks and all
 * parameters and modules filled with defaults. Fed to the {@link PathGenerator}.
 */
public final class PathRules {
    /**
     * The lamp styles a ruleset can choose from.
     */
    public enum LampType {LANTERN, TORCH, SOUL_LANTERN, STREET, PAGODA, END_ROD}

    public static final String LAMP_POST = "lampPost";
    public static final String BENCH = "bench";
    public static final String INLAY = "inlay";
    public static final String FLOWER_BED = "flowerBed";
    public static final String STEP_STONE = "stepStone";
    public static final String DECORATION = "decoration";

    /**
     * These are the module names that intervals can refer to.
     */
    public static final Set<String> MODULES = Set.of(
            LAMP_POST, BENCH, INLAY, FLOWER_BED, STEP_STONE, DECORATION);

    /** Material slot → resolved block id. */
    public final Map<String, ResourceLocation> materials = new LinkedHashMap<>();
    /** Walkable width in blocks. */
    public int walkWidth = 3;
    /**
     * Slot names are keys into materials; a slot that has no entry resolves to null through
     * material().
     */
    public String walkSlot = "surface";
    /** Optional secondary material slot for the walkable area. */
    @Nullable
    public String walkSlot2;
    /**
     * Share of the walkable area given to walkSlot2 when that slot is set.
     */
    public int walkPercent;
    /** Additional material bands; their total width is {@link #bandsWidth()}. */
    public final List<Band> bands = new ArrayList<>();
    /**
     * Defaults below apply when a ruleset leaves a value unset.
     */
    public int curveSmoothing = 50;
    public PathStyle.Terrain terrain = PathStyle.Terrain.SMOOTH;
    /**
     * Largest height step allowed between neighbouring path blocks, per its name.
     */
    public int maxSlope = 1;
    public boolean slopeBlocks = true;
    public int clearance = 3;
    public boolean fillBelow = true;
    public int fillDepth = 6;
    public String supportSlot = "support";
    public boolean bridges = true;
    /**
     * Smallest gap that is treated as needing a bridge.
     */
    public int bridgeMinGap = 2;
    public String deckSlot = "deck";
    @Nullable
    public String railingSlot = "railing";
    public String pillarSlot = "pillar";
    /**
     * Distance between bridge pillars along the path.
     */
    public int pillarSpacing = 6;
    /**
     * False by default, unlike bridges and plazas.
     */
    public boolean tunnels;
    public String liningSlot = "lining";
    /**
     * Number of blocks over which the path blends into the terrain.
     */
    public int blend = 4;
    public final List<Interval> intervals = new ArrayList<>();
    public boolean plazas = true;
    public int plazaRadius = 3;
    @Nullable
    public String plazaBorderSlot;
    public boolean signposts = true;
    public String postSlot = "post";
    @Nullable
    public String wood;
    public boolean flowerBorders;

    /** The material a slot resolved to, or null. */
    @Nullable
    public ResourceLocation material(@Nullable String slot) {
        // A null slot is allowed and gives null, like a slot that has no mapping.
        return slot == null ? null : materials.get(slot);
    }

    public int bandsWidth() {
        // An empty band list gives a width of 0.
        int sum = 0;
        for (Band b : bands) {
            sum += b.width();
        }
        return sum;
    }

    /** The lampPost interval if the ruleset schedules one, else null. */
    @Nullable
    public Interval lampInterval() {
        // If several intervals name this module, only the first one in the list is returned.
        for (Interval i : intervals) {
            if (i.module().equals(LAMP_POST)) {
                return i;
            }
        }
        return null;
    }

    /** The inlay interval if the ruleset schedules one, else null. */
    @Nullable
    public Interval inlayInterval() {
        // As with lamps, the first matching interval wins.
        for (Interval i : intervals) {
            if (i.module().equals(INLAY)) {
                return i;
            }
        }
        return null;
    }

    /** A material band; {@code raiseSlot} and {@code plantSlot} are optional material slots. */
    public record Band(@Nullable String slot, @Nullable String slot2, int percent, int width,
                       int raise, int plants, @Nullable String raiseSlot, @Nullable String plantSlot) {
        public Band(@Nullable String slot, @Nullable String slot2, int percent, int width, int raise, int plants) {
            // This overload leaves both optional slots null.
            this(slot, slot2, percent, width, raise, plants, null, null);
        }
    }

    /** An along-path module placement rule. */
    public record Interval(String module, int every, int offset, PathStyle.Sides side,
                           Map<String, Object> args) {
        public String string(String key, String fallback) {
            Object v = args.get(key);
            // Any value other than null is turned into a string, so a number stored under the key
            // gives its decimal form.
            return v == null ? fallback : v.toString();
        }

        public int integer(String key, int fallback) {
            Object v = args.get(key);
            // A value that is not a number, such as a numeric string, uses the fallback; decimals
            // are cut to an int, so 2.9 gives 2.
            return v instanceof Number n ? n.intValue() : fallback;
        }
    }
}
