/*
 * Holds every user-tunable setting for building a path: surface, terrain handling, bridges and
 * tunnels, lighting, benches and plazas. The setting can start from one of several presets. NBT
 * (`CompoundTag`) is the only route for copying and loading. `applyPreset` and `copy` both write a
 * style with `save()` and read it back with `load()`, so both end in `clamp()`. `toRules` turns
 * the style into a `PathRules`: material slot names map to block ids, and the lighting and bench
 * choices become interval entries.
 */
package de.peldedor.blueprints.path;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Every field is public and mutable, so callers may set out-of-range values directly; only `load`
 * (and the methods built on it) pulls them back into range via `clamp`.
 */
public final class PathStyle
{
    /**
     * Upper bound that `clamp` applies to `width`; the lower bound is 1.
     */
    public static final int MAX_WIDTH = 9;

    /**
     * Names the built-in presets. `applyPreset` maps each one to concrete field values, and
     * `save`/`load` store it by constant name.
     */
    public enum Preset
    {
        FIELD_PATH,
        COBBLE_LANE,
        PAVED_ROAD,
        GRAND_AVENUE,
        BOARDWALK,
        MOUNTAIN_TRAIL,
        NETHER_ROAD
    }

    /**
     * Stored by name under the Terrain key and passed unchanged to `PathRules.terrain`.
     */
    public enum Terrain
    {
        FOLLOW,
        SMOOTH,
        LEVEL
    }

    /**
     * Picks between no lighting, post-mounted lamps and blocks set into the surface; `toRules`
     * turns the inlay and post kinds into different intervals.
     */
    public enum Lighting
    {
        NONE,
        LANTERN_POSTS,
        TORCH_POSTS,
        SOUL_LANTERN_POSTS,
        STREET_LAMPS,
        GLOWSTONE_INLAY,
        SEA_LANTERN_INLAY,
        SHROOMLIGHT_INLAY;

        /**
         * Exactly three constants count as inlays; `toRules` relies on this to choose a light
         * block, and anything else except `NONE` becomes a lamp post.
         */
        public boolean isInlay()
        {
            return this == GLOWSTONE_INLAY || this == SEA_LANTERN_INLAY || this == SHROOMLIGHT_INLAY;
        }
    }

    /**
     * Which side of the path a repeated feature is placed on; lamps use `lightSides`, while
     * benches are always given `ALTERNATE` in `toRules`.
     */
    public enum Sides
    {
        LEFT,
        RIGHT,
        ALTERNATE,
        BOTH
    }

    /**
     * Null when the style was never set from a preset, or when a loaded tag has no Preset entry or
     * an unknown name.
     */
    @Nullable
    public Preset preset;

    // surface
    public int width = 3;
    /**
     * A null material is allowed: `save` writes it as an empty string, `load` reads it back as
     * null, and `toRules` leaves that slot out of the material map.
     */
    @Nullable public ResourceLocation surface = mc("cobblestone");
    @Nullable public ResourceLocation surface2 = mc("mossy_cobblestone");
    /**
     * Share of the secondary surface, kept to 0..100 by `clamp`; at 0, `toRules` sets no second
     * walk slot even when `surface2` is set.
     */
    public int surface2Percent = 0;
    @Nullable public ResourceLocation edge;
    public boolean curb;

    // terrain
    public boolean slopeBlocks = true;
    /**
     * The initializers in this block are also the values `applyPreset` keeps for any field a
     * preset does not assign, such as `slopeBlocks`, `bridges` and `clearance` for COBBLE_LANE.
     */
    public Terrain terrain = Terrain.SMOOTH;
    public int maxSlope = 1;
    public int clearance = 3;
    public boolean fillBelow = true;
    /**
     * Fallback for pillar and lining in `toRules` when those are null.
     */
    @Nullable public ResourceLocation support = mc("cobblestone");

    // structures
    public boolean bridges = true;
    @Nullable public ResourceLocation bridgeDeck = mc("spruce_planks");
    @Nullable public ResourceLocation railing = mc("spruce_fence");
    @Nullable public ResourceLocation pillar = mc("stone_bricks");
    public int pillarSpacing = 6;
    public boolean tunnels = false;
    @Nullable public ResourceLocation lining = mc("stone_bricks");

    // furniture
    public Lighting lighting = Lighting.LANTERN_POSTS;
    public int lightInterval = 10;
    public Sides lightSides = Sides.ALTERNATE;
    @Nullable public ResourceLocation postMaterial = mc("spruce_fence");
    public int postHeight = 3;
    public boolean benches = false;
    public int benchInterval = 24;
    @Nullable public ResourceLocation benchMaterial = mc("spruce_stairs");
    public boolean flowerBorders = false;
    public boolean signposts = true;

    // plazas
    public boolean junctionPlazas = true;
    /**
     * Clamped to 2..8; forwarded unchanged to the rules even when `junctionPlazas` is off.
     */
    public int plazaRadius = 3;

    // curves
    public int curveSmoothing = 50;

    /** Replaces every field with the defaults of the given preset. */
    public void applyPreset(Preset p)
    {
        // Starting from a fresh instance means any field not assigned below takes the class
        // default, not this object's current value. For example, FIELD_PATH leaves `tunnels` false
        // and `bridges` true.
        PathStyle s = new PathStyle();
        switch (p)
        {
            case FIELD_PATH ->
            {
                s.width = 3;
                s.surface = mc("dirt_path"); s.surface2 = mc("coarse_dirt"); s.surface2Percent = 18;
                s.edge = mc("coarse_dirt"); s.curb = false;
                s.terrain = Terrain.FOLLOW; s.maxSlope = 2; s.clearance = 3; s.support = mc("dirt");
                s.bridgeDeck = mc("oak_planks"); s.railing = mc("oak_fence"); s.pillar = mc("oak_log"); s.pillarSpacing = 5;
                s.lining = mc("oak_planks");
                s.lighting = Lighting.TORCH_POSTS; s.lightInterval = 16; s.lightSides = Sides.ALTERNATE;
                s.postMaterial = mc("oak_fence"); s.postHeight = 2;
                s.benches = true; s.benchInterval = 48; s.benchMaterial = mc("oak_stairs");
                s.flowerBorders = true;
                s.plazaRadius = 3; s.curveSmoothing = 75;
            }
            case COBBLE_LANE ->
            {
                s.width = 3;
                s.surface = mc("cobblestone"); s.surface2 = mc("mossy_cobblestone"); s.surface2Percent = 30;
                s.edge = mc("stone_bricks"); s.curb = false;
                s.terrain = Terrain.SMOOTH; s.maxSlope = 2; s.support = mc("cobblestone");
                s.bridgeDeck = mc("spruce_planks"); s.railing = mc("spruce_fence"); s.pillar = mc("mossy_stone_bricks"); s.pillarSpacing = 6;
                s.lining = mc("cobblestone");
                s.lighting = Lighting.LANTERN_POSTS; s.lightInterval = 12; s.lightSides = Sides.ALTERNATE;
                s.postMaterial = mc("spruce_fence"); s.postHeight = 3;
                s.benches = true; s.benchInterval = 32; s.benchMaterial = mc("spruce_stairs");
                s.plazaRadius = 3; s.curveSmoothing = 50;
            }
            case PAVED_ROAD ->
            {
                s.width = 5;
                s.surface = mc("stone_bricks"); s.surface2 = mc("cracked_stone_bricks"); s.surface2Percent = 15;
                s.edge = mc("polished_andesite"); s.curb = true;
                s.terrain = Terrain.SMOOTH; s.maxSlope = 2; s.clearance = 4; s.support = mc("cobblestone");
                s.bridgeDeck = mc("stone_bricks"); s.railing = mc("stone_brick_wall"); s.pillar = mc("stone_bricks"); s.pillarSpacing = 7;
                s.tunnels = true; s.lining = mc("stone_bricks");
                s.lighting = Lighting.LANTERN_POSTS; s.lightInterval = 14; s.lightSides = Sides.BOTH;
                s.postMaterial = mc("stone_brick_wall"); s.postHeight = 3;
                s.benches = true; s.benchInterval = 40; s.benchMaterial = mc("spruce_stairs");
                s.plazaRadius = 4; s.curveSmoothing = 60;
            }
            case GRAND_AVENUE ->
            {
                s.width = 7;
                s.surface = mc("polished_andesite"); s.surface2 = mc("andesite"); s.surface2Percent = 20;
                s.edge = mc("stone_bricks"); s.curb = true;
                s.terrain = Terrain.SMOOTH; s.maxSlope = 1; s.clearance = 5; s.support = mc("stone");
                s.bridgeDeck = mc("polished_andesite"); s.railing = mc("stone_brick_wall"); s.pillar = mc("stone_bricks"); s.pillarSpacing = 8;
                s.tunnels = true; s.lining = mc("stone_bricks");
                s.lighting = Lighting.STREET_LAMPS; s.lightInterval = 12; s.lightSides = Sides.BOTH;
                s.postMaterial = mc("polished_deepslate_wall"); s.postHeight = 4;
                s.benches = true; s.benchInterval = 24; s.benchMaterial = mc("dark_oak_stairs");
                s.flowerBorders = true;
                s.plazaRadius = 6; s.curveSmoothing = 85;
            }
            case BOARDWALK ->
            {
                s.width = 3;
                s.surface = mc("spruce_planks"); s.surface2 = mc("stripped_spruce_wood"); s.surface2Percent = 12;
                s.edge = null;
                // The only preset that turns off `fillBelow` and uses LEVEL terrain.
                s.terrain = Terrain.LEVEL; s.maxSlope = 1; s.clearance = 3; s.fillBelow = false; s.support = mc("spruce_log");
                s.bridgeDeck = mc("spruce_planks"); s.railing = mc("spruce_fence"); s.pillar = mc("spruce_log"); s.pillarSpacing = 4;
                s.lining = mc("spruce_planks");
                s.lighting = Lighting.LANTERN_POSTS; s.lightInterval = 8; s.lightSides = Sides.ALTERNATE;
                s.postMaterial = mc("spruce_fence"); s.postHeight = 2;
                s.benches = true; s.benchInterval = 28; s.benchMaterial = mc("spruce_stairs");
                s.plazaRadius = 3; s.curveSmoothing = 40;
            }
            case MOUNTAIN_TRAIL ->
            {
                s.width = 2;
                s.surface = mc("andesite"); s.surface2 = mc("cobblestone"); s.surface2Percent = 35;
                s.edge = null;
                s.terrain = Terrain.FOLLOW; s.maxSlope = 3; s.clearance = 3; s.support = mc("cobblestone");
                s.bridgeDeck = mc("spruce_planks"); s.railing = mc("spruce_fence"); s.pillar = mc("spruce_log"); s.pillarSpacing = 6;
                s.tunnels = true; s.lining = mc("cobblestone");
                s.lighting = Lighting.TORCH_POSTS; s.lightInterval = 20; s.lightSides = Sides.ALTERNATE;
                s.postMaterial = mc("spruce_fence"); s.postHeight = 1;
                // `benchInterval` is not set here, so it keeps the default of 24 even though
                // benches are off.
                s.benches = false; s.benchMaterial = mc("spruce_stairs"); s.signposts = true;
                s.junctionPlazas = false; s.plazaRadius = 2; s.curveSmoothing = 30;
            }
            case NETHER_ROAD ->
            {
                s.width = 5;
                s.surface = mc("polished_blackstone_bricks"); s.surface2 = mc("cracked_polished_blackstone_bricks"); s.surface2Percent = 20;
                s.edge = mc("polished_basalt"); s.curb = false;
                s.terrain = Terrain.SMOOTH; s.maxSlope = 2; s.clearance = 4; s.support = mc("blackstone");
                s.bridgeDeck = mc("polished_blackstone"); s.railing = mc("nether_brick_fence"); s.pillar = mc("basalt"); s.pillarSpacing = 6;
                s.tunnels = true; s.lining = mc("polished_blackstone_bricks");
                s.lighting = Lighting.SOUL_LANTERN_POSTS; s.lightInterval = 10; s.lightSides = Sides.BOTH;
                s.postMaterial = mc("nether_brick_fence"); s.postHeight = 3;
                s.benches = true; s.benchInterval = 40; s.benchMaterial = mc("crimson_stairs");
                s.flowerBorders = true;
                s.plazaRadius = 4; s.curveSmoothing = 50;
            }
        }
        // Set before `save()` so the preset name is written to the tag and restored by `load`.
        s.preset = p;
        // The round trip copies every field into this object in one place and runs `clamp`. Every
        // key is present in the saved tag, so no current value of this object survives.
        load(s.save());
    }

    /**
     * Projects this style onto the generic {@link PathRules}.
     */
    public PathRules toRules()
    {
        // Material slots are filled first, and the other rules below refer to them by name
        // ("surface", "edge", "post" and so on).
        PathRules r = new PathRules();
        put(r, "surface", surface);
        put(r, "surface2", surface2);
        put(r, "edge", edge);
        put(r, "support", support);
        put(r, "deck", bridgeDeck);
        put(r, "railing", railing);
        // Pillar and lining fall back to the support block, so if `pillar` is null but `support`
        // is cobblestone, the "pillar" slot still gets cobblestone; if both are null the slot is
        // absent.
        put(r, "pillar", pillar != null ? pillar : support);
        put(r, "lining", lining != null ? lining : support);
        put(r, "post", postMaterial);
        put(r, "bench", benchMaterial);

        r.walkWidth = width;
        r.walkSlot = "surface";
        // A second walk slot needs both a block and a positive share. For example, `surface2`
        // mossy cobblestone with 0 percent gives null here, while the percent is still copied
        // below.
        r.walkSlot2 = surface2 != null && surface2Percent > 0 ? "surface2" : null;
        r.walkPercent = surface2Percent;
        if (edge != null)
        {
            // An edge band is added only when an edge block exists; the `curb` flag enters the
            // band as 1 or 0.
            r.bands.add(new PathRules.Band("edge", null, 0, 1, curb ? 1 : 0, 0));
        }

        r.curveSmoothing = curveSmoothing;
        r.terrain = terrain;
        r.maxSlope = maxSlope;
        r.slopeBlocks = slopeBlocks;
        r.clearance = clearance;
        r.fillBelow = fillBelow;
        r.bridges = bridges;
        r.railingSlot = railing != null ? "railing" : null;
        r.pillarSpacing = pillarSpacing;
        r.tunnels = tunnels;

        if (lighting.isInlay())
        {
            // Only the three inlay constants reach this switch, so the default arm serves
            // `GLOWSTONE_INLAY`.
            String light = switch (lighting)
            {
                case SEA_LANTERN_INLAY -> "sea_lantern";
                case SHROOMLIGHT_INLAY -> "shroomlight";
                default -> "glowstone";
            };
            put(r, "light", mc(light));
            // Both intervals below start half a period in. For example, `lightInterval` 10 gives a
            // period of 10 and an offset of 5 (integer division, so 11 also gives 5).
            r.intervals.add(new PathRules.Interval("inlay", lightInterval, lightInterval / 2, lightSides,
                Map.of("material", "light")));
        }
        else if (lighting != Lighting.NONE)
        {
            // Inlays and `NONE` are excluded above, so the default arm is reached only by
            // `LANTERN_POSTS`.
            PathRules.LampType type = switch (lighting)
            {
                case TORCH_POSTS -> PathRules.LampType.TORCH;
                case SOUL_LANTERN_POSTS -> PathRules.LampType.SOUL_LANTERN;
                case STREET_LAMPS -> PathRules.LampType.STREET;
                default -> PathRules.LampType.LANTERN;
            };
            r.intervals.add(new PathRules.Interval("lampPost", lightInterval, lightInterval / 2, lightSides,
                Map.of("type", type.name(), "height", postHeight, "material", "post")));
        }
        if (benches)
        {
            // Bench offset is half the bench interval plus a quarter of the light interval, at
            // least 2. For COBBLE_LANE, 32 / 2 + max(2, 12 / 4) = 16 + 3 = 19; with
            // `lightInterval` 4 it is 16 + 2 = 18.
            r.intervals.add(new PathRules.Interval("bench", benchInterval,
                benchInterval / 2 + Math.max(2, lightInterval / 4), Sides.ALTERNATE,
                Map.of("material", "bench")));
        }
        r.flowerBorders = flowerBorders;
        r.plazas = junctionPlazas;
        r.plazaRadius = plazaRadius;
        // Plaza borders use the edge slot when there is one, otherwise the second walk slot, which
        // may itself be null.
        r.plazaBorderSlot = edge != null ? "edge" : r.walkSlot2;
        r.signposts = signposts;
        // The post slot name is set even when `postMaterial` is null and `put` has skipped that
        // slot.
        r.postSlot = "post";
        return r;
    }

    /**
     * Skipping nulls means a missing material shows up as an absent map key, never as a null
     * value.
     */
    private static void put(PathRules rules, String slot, @Nullable ResourceLocation id)
    {
        if (id != null)
        {
            rules.materials.put(slot, id);
        }
    }

    // ---------- clone & clamp ----------

    public PathStyle copy()
    {
        // Copies through NBT, so the copy shares no mutable state with this object and has already
        // gone through `clamp`.
        PathStyle s = new PathStyle();
        s.load(this.save());
        return s;
    }

    /**
     * Bounds each numeric field to a fixed inclusive range (for example `maxSlope` 1..4,
     * `lightInterval` 4..64); enum, boolean and material fields are left as they are.
     */
    public void clamp()
    {
        this.width = Mth.m_14045_(this.width, 1, MAX_WIDTH);
        this.surface2Percent = Mth.m_14045_(this.surface2Percent, 0, 100);
        this.maxSlope = Mth.m_14045_(this.maxSlope, 1, 4);
        this.clearance = Mth.m_14045_(this.clearance, 0, 6);
        this.pillarSpacing = Mth.m_14045_(this.pillarSpacing, 2, 16);
        this.lightInterval = Mth.m_14045_(this.lightInterval, 4, 64);
        this.postHeight = Mth.m_14045_(this.postHeight, 1, 6);
        this.benchInterval = Mth.m_14045_(this.benchInterval, 8, 128);
        this.plazaRadius = Mth.m_14045_(this.plazaRadius, 2, 8);
        this.curveSmoothing = Mth.m_14045_(this.curveSmoothing, 0, 100);
    }

    // ---------- NBT ----------

    public CompoundTag save()
    {
        // Every field except a null preset is always written, which is what lets `applyPreset` and
        // `copy` overwrite all fields through `load`.
        CompoundTag t = new CompoundTag();
        if (preset != null)
        {
            t.m_128359_("Preset", preset.name());
        }
        t.m_128405_("Width", width);
        // Null materials are written as an empty string, never left out, so `load` can tell
        // "cleared" from "absent".
        putId(t, "Surface", surface);
        putId(t, "Surface2", surface2);
        t.m_128405_("Surface2Percent", surface2Percent);
        putId(t, "Edge", edge);
        t.m_128379_("Curb", curb);

        t.m_128379_("SlopeBlocks", slopeBlocks);
        t.m_128359_("Terrain", terrain.name());
        t.m_128405_("MaxSlope", maxSlope);
        t.m_128405_("Clearance", clearance);
        t.m_128379_("FillBelow", fillBelow);
        putId(t, "Support", support);

        t.m_128379_("Bridges", bridges);
        putId(t, "BridgeDeck", bridgeDeck);
        putId(t, "Railing", railing);
        putId(t, "Pillar", pillar);
        t.m_128405_("PillarSpacing", pillarSpacing);
        t.m_128379_("Tunnels", tunnels);
        putId(t, "Lining", lining);

        t.m_128359_("Lighting", lighting.name());
        t.m_128405_("LightInterval", lightInterval);
        t.m_128359_("LightSides", lightSides.name());
        putId(t, "PostMaterial", postMaterial);
        t.m_128405_("PostHeight", postHeight);
        t.m_128379_("Benches", benches);
        t.m_128405_("BenchInterval", benchInterval);
        putId(t, "BenchMaterial", benchMaterial);
        t.m_128379_("FlowerBorders", flowerBorders);
        t.m_128379_("Signposts", signposts);

        t.m_128379_("JunctionPlazas", junctionPlazas);
        t.m_128405_("PlazaRadius", plazaRadius);
        t.m_128405_("CurveSmoothing", curveSmoothing);
        return t;
    }

    /**
     * A null tag leaves the object unchanged. Otherwise each missing key keeps the current value,
     * so a partial tag overlays this style.
     */
    public void load(@Nullable CompoundTag t)
    {
        if (t == null)
        {
            return;
        }
        // Unlike the other fields, the preset is cleared when the key is missing, and an
        // unrecognised name also gives null.
        preset = t.m_128441_("Preset") ? enumOr(Preset.class, t.m_128461_("Preset"), null) : null;
        // Values are taken as stored here and bounded only by the `clamp` call at the end.
        width = t.m_128441_("Width") ? t.m_128451_("Width") : width;
        surface = id(t, "Surface", surface);
        surface2 = id(t, "Surface2", surface2);
        surface2Percent = t.m_128441_("Surface2Percent") ? t.m_128451_("Surface2Percent") : surface2Percent;
        edge = id(t, "Edge", edge);
        curb = t.m_128441_("Curb") ? t.m_128471_("Curb") : curb;

        slopeBlocks = t.m_128441_("SlopeBlocks") ? t.m_128471_("SlopeBlocks") : slopeBlocks;
        // Enums are read without a presence check: a missing key gives an empty string, which
        // `enumOr` rejects, keeping the current value.
        terrain = enumOr(Terrain.class, t.m_128461_("Terrain"), terrain);
        maxSlope = t.m_128441_("MaxSlope") ? t.m_128451_("MaxSlope") : maxSlope;
        clearance = t.m_128441_("Clearance") ? t.m_128451_("Clearance") : clearance;
        fillBelow = t.m_128441_("FillBelow") ? t.m_128471_("FillBelow") : fillBelow;
        support = id(t, "Support", support);

        bridges = t.m_128441_("Bridges") ? t.m_128471_("Bridges") : bridges;
        bridgeDeck = id(t, "BridgeDeck", bridgeDeck);
        railing = id(t, "Railing", railing);
        pillar = id(t, "Pillar", pillar);
        pillarSpacing = t.m_128441_("PillarSpacing") ? t.m_128451_("PillarSpacing") : pillarSpacing;
        tunnels = t.m_128441_("Tunnels") ? t.m_128471_("Tunnels") : tunnels;
        lining = id(t, "Lining", lining);

        lighting = enumOr(Lighting.class, t.m_128461_("Lighting"), lighting);
        lightInterval = t.m_128441_("LightInterval") ? t.m_128451_("LightInterval") : lightInterval;
        lightSides = enumOr(Sides.class, t.m_128461_("LightSides"), lightSides);
        postMaterial = id(t, "PostMaterial", postMaterial);
        postHeight = t.m_128441_("PostHeight") ? t.m_128451_("PostHeight") : postHeight;
        benches = t.m_128441_("Benches") ? t.m_128471_("Benches") : benches;
        benchInterval = t.m_128441_("BenchInterval") ? t.m_128451_("BenchInterval") : benchInterval;
        benchMaterial = id(t, "BenchMaterial", benchMaterial);
        flowerBorders = t.m_128441_("FlowerBorders") ? t.m_128471_("FlowerBorders") : flowerBorders;
        signposts = t.m_128441_("Signposts") ? t.m_128471_("Signposts") : signposts;

        junctionPlazas = t.m_128441_("JunctionPlazas") ? t.m_128471_("JunctionPlazas") : junctionPlazas;
        plazaRadius = t.m_128441_("PlazaRadius") ? t.m_128451_("PlazaRadius") : plazaRadius;
        curveSmoothing = t.m_128441_("CurveSmoothing") ? t.m_128451_("CurveSmoothing") : curveSmoothing;
        // Run last so a tag with out-of-range numbers, e.g. Width 20, still leaves the style valid
        // (width becomes `MAX_WIDTH`).
        clamp();
    }

    /**
     * Builds an id in the "minecraft" namespace for the block names used throughout.
     */
    private static ResourceLocation mc(String path)
    {
        return new ResourceLocation("minecraft", path);
    }

    /**
     * Empty string stands for null so the key is always present; see `id` for the reverse.
     */
    private static void putId(CompoundTag t, String key, @Nullable ResourceLocation id)
    {
        t.m_128359_(key, id == null ? "" : id.toString());
    }

    /**
     * Three outcomes: a missing key returns the fallback, an empty string returns null, and
     * anything else is parsed as a resource location.
     */
    @Nullable
    private static ResourceLocation id(CompoundTag t, String key, @Nullable ResourceLocation fallback)
    {
        if (!t.m_128441_(key))
        {
            return fallback;
        }
        String value = t.m_128461_(key);
        return value.isEmpty() ? null : ResourceLocation.m_135820_(value);
    }

    /**
     * Any name that is not a constant of `type`, including the empty string, returns the fallback
     * instead of throwing.
     */
    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback)
    {
        try
        {
            return Enum.valueOf(type, name);
        }
        catch (IllegalArgumentException e)
        {
            return fallback;
        }
    }
}
