/*
 * Holds the editable parameters of one generated shape and keeps them in valid ranges. `clamp()`
 * bounds every size and tuning value, makes depth follow width while linked, and derives the
 * height for roof shapes when auto-height is on. `save()` and `load()` convert the plan to and
 * from a compound tag. `load()` ends by calling `clamp()`, so every loaded plan and every `copy()`
 * is already bounded. Free-form params survive the round trip only as booleans, doubles or
 * strings.
 */
package de.peldedor.blueprints.shape;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * A flat set of shape parameters that {@link ShapeGenerator} consumes, with clamping and
 * (de)serialization.
 */
public final class Plan {

    /**
     * Each name is stored in a tag by `name()` and read back through `parse`, so renaming a
     * constant makes older saves fall back to the default.
     */
    public enum Shape {
        CIRCLE, DOME, SPHERE, CONE, HIP_ROOF, GABLE_ROOF, SPIRAL_STAIRS, BUILDING;

        /**
         * Exactly these four shapes are roofs: `clamp()` and `roofHeight()` use auto-height only
         * for them.
         */
        public boolean isRoof() {
            return this == DOME || this == CONE || this == HIP_ROOF || this == GABLE_ROOF;
        }

        /**
         * Every shape but `CIRCLE` reports detail.
         */
        public boolean hasDetail() {
            return this != CIRCLE;
        }
    }

    /**
     * Saved by name like `Shape`; `load()` uses `HORIZONTAL` when the name is missing or unknown.
     */
    public enum Orientation { HORIZONTAL, VERTICAL_X, VERTICAL_Z }

    /**
     * `load()` falls back to `SOLID` for a missing or unknown name.
     */
    public enum Pattern { SOLID, CHECKER, BANDS, COLUMNS, WINDOWS, BATTLEMENTS }

    /** How a shell is built. */
    public enum Detail { BLOCKS, SLABS, STAIRS }

    /** Largest extent {@link #clamp()} allows. */
    public static final int MAX_SIZE = 128;
    /**
     * Upper bound for thickness in `clamp()`; the lower bound is 1.
     */
    public static final int MAX_THICKNESS = 16;
    /**
     * `clamp()` keeps overhang in 0..3.
     */
    public static final int MAX_OVERHANG = 3;

    // extent & thickness -----------------------------------------------------------------
    public Shape shape = Shape.CIRCLE;
    public Orientation orientation = Orientation.HORIZONTAL;
    public Pattern pattern = Pattern.SOLID;
    /** Horizontal extent on X. */
    public int width = 15;
    /** Horizontal extent on Z; follows {@link #width} while {@link #linked}. */
    public int depth = 15;
    /** Vertical extent; derived for roofs while {@link #autoHeight} is on. */
    public int height = 1;
    /**
     * `clamp()` keeps thickness in 1..`MAX_THICKNESS`.
     */
    public int thickness = 1;
    public boolean filled;
    public boolean gapless = true;
    /** The {@link #width} / {@link #depth} link toggle — links while on. */
    public boolean linked = true;

    // tuning -----------------------------------------------------------------------------
    public int spacing = 4;
    /**
     * `clamp()` keeps this in 4..64 and spacing in 2..16.
     */
    public int stepsPerTurn = 16;

    // materials & detail -----------------------------------------------------------------
    public Detail detail = Detail.BLOCKS;
    /**
     * A tag without "Overhang" loads as 0.
     */
    public int overhang;
    /**
     * When on for a roof shape, `clamp()` overwrites height, and `roofHeight()` returns the
     * unrounded value.
     */
    public boolean autoHeight;
    /**
     * Defaults to true, and `load()` keeps it true when the tag lacks the flag.
     */
    public boolean gableFill = true;
    public boolean manualOrientation = true;
    /**
     * `save()` writes this and the other block ids only when they are non-null, and `load()` sets
     * null when a key is absent.
     */
    @Nullable public ResourceLocation materialA;
    @Nullable public ResourceLocation materialB;
    @Nullable public ResourceLocation stairA;
    @Nullable public ResourceLocation slabA;
    @Nullable public ResourceLocation stairB;
    @Nullable public ResourceLocation slabB;

    // building shape ----------------------------------------------------------------------
    /** Id of the rule set the building shape generates from. */
    @Nullable public String ruleSet;
    /** Material style override; null = none. */
    @Nullable public String style;
    /** Free-form parameter values (booleans, numbers, strings). */
    public final Map<String, Object> params = new LinkedHashMap<>();
    /** Per-slot block overrides (slot name → block id). */
    public final Map<String, ResourceLocation> materialOverrides = new LinkedHashMap<>();

    /**
     * The defaults set here are what `load()` starts from and keeps for any key it does not read.
     */
    public Plan() {}

    /** A copy made by a save/load round trip. */
    public Plan copy() {
        // Because `load()` clamps, the copy is bounded, and numeric params come back as doubles.
        return Plan.load(save());
    }

    /** Re-establishes the invariants after any edit. */
    public void clamp() {
        // Width is bounded first because depth and the auto roof height both read it.
        width = Mth.m_14045_(width, 1, MAX_SIZE);
        // While linked, depth is replaced by width, so width 200 with depth 30 gives width 128 and
        // depth 128.
        depth = Mth.m_14045_(linked ? width : depth, 1, MAX_SIZE);
        height = Mth.m_14045_(height, 1, MAX_SIZE);
        thickness = Mth.m_14045_(thickness, 1, MAX_THICKNESS);
        spacing = Mth.m_14045_(spacing, 2, 16);
        stepsPerTurn = Mth.m_14045_(stepsPerTurn, 4, 64);
        overhang = Mth.m_14045_(overhang, 0, MAX_OVERHANG);
        // This runs after width and depth are bounded; width 15 and depth 15 give 7.5, which
        // rounds up to height 8.
        if (autoHeight && shape.isRoof()) {
            height = Mth.m_14045_((int) Math.ceil(autoRoofHeight()), 1, MAX_SIZE);
        }
    }

    /** The roof height used when {@link #autoHeight} is on: half the smaller base extent. */
    public double autoRoofHeight() {
        // Width 15 and depth 10 give 5.0; odd minimums give a half, such as 7.5.
        return Math.min(width, depth) / 2.0;
    }

    /** The effective roof rise — the stored height, or the derived one with auto-height on. */
    public double roofHeight() {
        // Unlike `clamp()`, this keeps the fraction, so it can return 7.5 while height holds 8.
        return autoHeight && shape.isRoof() ? autoRoofHeight() : height;
    }

    // --- (de)serialization -------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Shape", shape.name());
        tag.m_128359_("Orientation", orientation.name());
        tag.m_128359_("Pattern", pattern.name());
        tag.m_128405_("Width", width);
        tag.m_128405_("Depth", depth);
        tag.m_128405_("Height", height);
        tag.m_128405_("Thickness", thickness);
        tag.m_128379_("Filled", filled);
        tag.m_128379_("Gapless", gapless);
        tag.m_128379_("Linked", linked);
        tag.m_128405_("Spacing", spacing);
        tag.m_128405_("StepsPerTurn", stepsPerTurn);
        // Absent keys stand for null on load.
        if (materialA != null) tag.m_128359_("MaterialA", materialA.toString());
        if (materialB != null) tag.m_128359_("MaterialB", materialB.toString());
        tag.m_128359_("Detail", detail.name());
        tag.m_128405_("Overhang", overhang);
        tag.m_128379_("AutoHeight", autoHeight);
        tag.m_128379_("GableFill", gableFill);
        tag.m_128379_("ManualOrientation", manualOrientation);
        putId(tag, "StairA", stairA);
        putId(tag, "SlabA", slabA);
        putId(tag, "StairB", stairB);
        putId(tag, "SlabB", slabB);
        if (ruleSet != null) tag.m_128359_("RuleSet", ruleSet);
        if (style != null) tag.m_128359_("Style", style);
        CompoundTag params = new CompoundTag();
        this.params.forEach((k, v) -> {
            // Booleans are tested before numbers so they are stored as booleans; every number is
            // written as a double, so an int 3 reads back as 3.0.
            if (v instanceof Boolean b) params.m_128379_(k, b);
            else if (v instanceof Number n) params.m_128347_(k, n.doubleValue());
            else if (v != null) params.m_128359_(k, String.valueOf(v));
        });
        tag.m_128365_("Params", params);
        CompoundTag materials = new CompoundTag();
        // Override ids are written as strings keyed by slot name.
        this.materialOverrides.forEach((slot, id) -> materials.m_128359_(slot, id.toString()));
        tag.m_128365_("Materials", materials);
        return tag;
    }

    public static Plan load(@Nullable CompoundTag tag) {
        Plan p = new Plan();
        // A null tag yields the defaults without `clamp()`, since those defaults are already in
        // range.
        if (tag == null) return p;
        // `parse` maps a missing or unknown name to the current default.
        p.shape = parse(Shape.class, tag.m_128461_("Shape"), p.shape);
        p.orientation = parse(Orientation.class, tag.m_128461_("Orientation"), p.orientation);
        p.pattern = parse(Pattern.class, tag.m_128461_("Pattern"), p.pattern);
        // The size block is read only when "Width" exists; other missing ints there read as 0 and
        // are raised by `clamp()`, so spacing 0 becomes 2.
        if (tag.m_128441_("Width")) {
            p.width = tag.m_128451_("Width");
            p.depth = tag.m_128451_("Depth");
            p.height = tag.m_128451_("Height");
            p.thickness = tag.m_128451_("Thickness");
            p.filled = tag.m_128471_("Filled");
            // Gapless is true unless the tag holds it false.
            p.gapless = !tag.m_128441_("Gapless") || tag.m_128471_("Gapless");
            p.linked = tag.m_128471_("Linked");
            p.spacing = tag.m_128451_("Spacing");
            p.stepsPerTurn = tag.m_128451_("StepsPerTurn");
        }
        p.materialA = tag.m_128441_("MaterialA") ? ResourceLocation.m_135820_(tag.m_128461_("MaterialA")) : null;
        p.materialB = tag.m_128441_("MaterialB") ? ResourceLocation.m_135820_(tag.m_128461_("MaterialB")) : null;
        p.detail = parse(Detail.class, tag.m_128461_("Detail"), p.detail);
        // A missing overhang reads as 0, which `clamp()` keeps.
        p.overhang = tag.m_128451_("Overhang");
        p.autoHeight = tag.m_128471_("AutoHeight");
        // Absent flags default to true.
        p.gableFill = !tag.m_128441_("GableFill") || tag.m_128471_("GableFill");
        p.manualOrientation = !tag.m_128441_("ManualOrientation") || tag.m_128471_("ManualOrientation");
        p.stairA = getId(tag, "StairA");
        p.slabA = getId(tag, "SlabA");
        p.stairB = getId(tag, "StairB");
        p.slabB = getId(tag, "SlabB");
        p.ruleSet = tag.m_128441_("RuleSet") ? tag.m_128461_("RuleSet") : null;
        p.style = tag.m_128441_("Style") ? tag.m_128461_("Style") : null;
        // A missing "Params" compound leaves params empty.
        CompoundTag params = tag.m_128469_("Params");
        for (String key : params.m_128431_()) {
            Tag entry = params.m_128423_(key);
            // Byte tags are checked before the general numeric case, so any byte entry loads as a
            // Boolean, matching how `save()` writes booleans.
            if (entry instanceof ByteTag b) p.params.put(key, b.m_7063_() != 0);
            else if (entry instanceof NumericTag n) p.params.put(key, n.m_7061_());
            else if (entry != null) p.params.put(key, entry.m_7916_());
        }
        CompoundTag materials = tag.m_128469_("Materials");
        for (String slot : materials.m_128431_()) {
            // Overrides whose id comes back null are skipped.
            ResourceLocation id = ResourceLocation.m_135820_(materials.m_128461_(slot));
            if (id != null) p.materialOverrides.put(slot, id);
        }
        // Re-bounds all values and re-derives depth and roof height from the loaded fields.
        p.clamp();
        return p;
    }

    private static void putId(CompoundTag tag, String key, @Nullable ResourceLocation id) {
        if (id != null) tag.m_128359_(key, id.toString());
    }

    @Nullable
    private static ResourceLocation getId(CompoundTag tag, String key) {
        return tag.m_128441_(key) ? ResourceLocation.m_135820_(tag.m_128461_(key)) : null;
    }

    /**
     * Catches only `IllegalArgumentException`, which `Enum.valueOf` throws for an unknown name.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
