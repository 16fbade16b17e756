/*
 * Builds kit pieces inside a CaptureLevel recording instead of the live world, then turns that
 * recording into a Result of blocks, block-entity data and entities. The single method looks the
 * piece up in KitLibrary, opens a recording with capture, calls place with a sub-seed from
 * pieceSeed, and finishes with collect. Callers that assemble several pieces can share one
 * recording across place calls and collect it once. place dispatches on the source kind and may
 * then run adapt to fill foundations or clear terrain inside the piece's box. groundY separately
 * samples heightmaps through a throwaway recording to choose a placement height.
 */
package de.peldedor.blueprints.kit;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places kit pieces (layered templates, structure elements or captured templates) into a
 * {@link CaptureLevel} recording, optionally adapts the surrounding terrain, resolves data markers
 * and collects the recording into a {@link Result}. The live world is only read, never written.
 */
public final class KitPlacer {

    /**
     * Passed as the last argument of every CaptureLevel built by capture; Result.overflow carries
     * the recording's overflow flag back to callers.
     */
    public static final int LIMIT = 1_000_000;

    private KitPlacer() {}

    /** One capture's result, ready to become rows. */
    public record Result(Long2ObjectLinkedOpenHashMap<BlockState> blocks,
                         Long2ObjectOpenHashMap<CompoundTag> blockEntities,
                         List<CaptureLevel.CapturedEntity> entities,
                         boolean overflow) {
        /**
         * Counts only non-air states, the same test adapt and solidGround use for air. Recorded
         * air, which captured pieces keep, is excluded, and the whole map is walked on each call.
         */
        public int nonAir() {
            int n = 0;
            for (var s : blocks.values()) if (!s.m_60795_()) n++;
            return n;
        }
    }

    /**
     * Each call makes a new, empty recording; the predicate and seed are handed through unchanged.
     */
    public static CaptureLevel capture(ServerLevel level, LongPredicate available, long seed) {
        return new CaptureLevel(level, available, seed, LIMIT);
    }

    /** Place one piece into a fresh recording and collect it. */
    @Nullable
    public static Result single(ServerLevel level, LongPredicate available, PieceRef ref,
                                KitTransform t, KitOptions opts) {
        return single(level, available, ref, t, opts, null);
    }

    /** {@code flatY}, when given, is handed to the recording as its flat height. */
    @Nullable
    public static Result single(ServerLevel level, LongPredicate available, PieceRef ref,
                                KitTransform t, KitOptions opts, @Nullable Integer flatY) {
        KitLibrary lib = KitLibrary.get();
        KitSource src = lib.source(ref);
        KitIndex.Variant v = lib.index().variant(ref);
        // A missing source or a missing index variant returns null before any recording is
        // created.
        if (src == null || v == null) return null;
        CaptureLevel cap = capture(level, available, opts.seed());
        if (flatY != null) cap.flat(flatY);
        // A single placement always uses piece id 0, so the sub-seed is seed * 6364136223846793005
        // with the second term zero.
        place(level, cap, lib, ref, src, v, t, opts, pieceSeed(opts.seed(), 0));
        // collect gets the base seed from opts, not the piece sub-seed, so loot seeds do not
        // depend on the piece id.
        return collect(cap, opts.loot(), opts.entities(), opts.seed());
    }

    /** A piece's deterministic sub-seed, derived from the placement seed and the piece id. */
    public static long pieceSeed(long seed, int pieceId) {
        // Uses wrapping 64-bit arithmetic, with pieceId widened to long before the multiply. For
        // example, seed 1 and pieceId 2 give 6364136223846793005 + 2885390081777926814, which
        // wraps to -9197217768084831797. Equal inputs always give equal sub-seeds.
        return seed * 6364136223846793005L + pieceId * 1442695040888963407L;
    }

    /** Capture one tagged piece into a shared recording (the entry point placements build on). */
    public static void place(ServerLevel level, CaptureLevel cap, KitLibrary lib, PieceRef ref,
                             KitSource src, KitIndex.Variant v, KitTransform t, KitOptions opts, long seed) {
        // One stream per piece: every later draw in this placement (settings seeds, loot seeds,
        // mob setup) comes from it in call order, so reordering steps changes the output.
        RandomSource random = RandomSource.m_216335_(seed);
        // A source that is none of the three kinds places nothing but still goes through terrain
        // adaptation below.
        if (src instanceof KitSource.Templates ts) {
            placeTemplates(level, cap, lib, ts, t, opts, random);
        } else if (src instanceof KitSource.Element el) {
            placeElement(level, cap, el, t, opts, random);
        } else if (src instanceof KitSource.Captured c) {
            // Captured pieces replay exactly, air included.
            StructurePlaceSettings s = base(t, opts, random)
                    .m_74383_(BlockIgnoreProcessor.f_74046_);
            c.template().m_230328_(cap, t.origin(), t.origin(), s, random, 2);
        }
        // The kit may be missing from the index; resolveTerrain then treats AUTO as NONE.
        KitIndex.Kit kit = lib.index().kit(ref.kit());
        KitOptions.Terrain terrain = resolveTerrain(opts.terrain(), kit);
        if (terrain != KitOptions.Terrain.NONE) {
            // adapt only inspects the box derived from the variant's size under this transform.
            adapt(cap, t.box(v.size()), terrain);
        }
    }

    /** {@code AUTO} takes the terrain mode from the kit's declared terrain adaptation. */
    static KitOptions.Terrain resolveTerrain(KitOptions.Terrain requested, @Nullable KitIndex.Kit kit) {
        // Any explicit mode, NONE included, is returned unchanged.
        if (requested != KitOptions.Terrain.AUTO) return requested;
        String name = kit == null ? "none" : kit.terrain();
        // For example, a kit declaring "bury" yields BURY, while any name not listed falls to
        // NONE.
        return switch (name) {
            case "beard_thin", "beard_box", "encapsulate" -> KitOptions.Terrain.BEARD;
            case "bury" -> KitOptions.Terrain.BURY;
            default -> KitOptions.Terrain.NONE;
        };
    }

    /**
     * Shared settings for every template placement: rotation and mirror come from the transform,
     * one flag is the negation of opts.entities(), and the settings get their own RandomSource.
     * That RandomSource is seeded from the next long of random, which advances the piece's stream
     * once per call.
     */
    private static StructurePlaceSettings base(KitTransform t, KitOptions opts, RandomSource random) {
        return new StructurePlaceSettings()
                .m_74379_(t.rotation())
                .m_74377_(t.mirror())
                .m_74385_(BlockPos.f_121853_)
                .m_74392_(!opts.entities())
                .m_74405_(true)
                .m_74402_(true)
                .m_230324_(RandomSource.m_216335_(random.m_188505_()));
    }

    private static void placeTemplates(ServerLevel level, CaptureLevel cap, KitLibrary lib,
                                       KitSource.Templates ts, KitTransform t, KitOptions opts,
                                       RandomSource random) {
        // Layers go into the same recording in list order and at the same origin, so a later layer
        // lands over an earlier one wherever it places blocks.
        for (KitSource.Layer layer : ts.layers()) {
            StructureTemplate tpl = lib.template(level.m_7654_(), layer.template());
            if (tpl == null) continue; // layer template not available
            // ignoreAir picks between the two ignore processors. Layer processors are appended
            // after the jigsaw replacement, and only when opts.processors() is on.
            StructurePlaceSettings s = base(t, opts, random)
                    .m_74383_(layer.ignoreAir() ? BlockIgnoreProcessor.f_74048_
                            : BlockIgnoreProcessor.f_74046_)
                    .m_74383_(JigsawReplacementProcessor.f_74122_);
            if (opts.processors()) {
                layer.processors().forEach(s::m_74383_);
            }
            tpl.m_230328_(cap, t.origin(), t.origin(), s, random, 2);
            // Markers are resolved per layer, right after that layer is placed and before the next
            // one.
            if (!ts.markers().isEmpty()) {
                for (StructureTemplate.StructureBlockInfo info
                        : tpl.m_74603_(t.origin(), s, Blocks.f_50677_)) {
                    CompoundTag tag = info.f_74677_();
                    // Only blocks whose mode reads DATA, compared case-insensitively, count as
                    // markers; their metadata string selects the marker.
                    if (tag == null || !"DATA".equals(tag.m_128461_("mode").toUpperCase(Locale.ROOT))) continue;
                    marker(level, cap, ts.markers(), tag.m_128461_("metadata"),
                            info.f_74675_(), t, opts, random);
                }
            }
        }
    }

    /** Markers match by exact name first, then by the longest key that prefixes the metadata. */
    @Nullable
    static KitSource.Marker findMarker(Map<String, KitSource.Marker> markers, String meta) {
        KitSource.Marker m = markers.get(meta);
        if (m != null) return m;
        String best = null;
        for (String k : markers.keySet()) {
            // Example: with keys "chest" and "chest_loot" and meta "chest_loot_2", there is no
            // exact hit, both keys prefix the meta, and the longer "chest_loot" wins. Two
            // different keys of equal length cannot both prefix one string, so no ties arise.
            if (meta.startsWith(k) && (best == null || k.length() > best.length())) best = k;
        }
        return best == null ? null : markers.get(best);
    }

    private static void marker(ServerLevel level, CaptureLevel cap, Map<String, KitSource.Marker> markers,
                               String meta, BlockPos pos, KitTransform t, KitOptions opts,
                               RandomSource random) {
        KitSource.Marker m = findMarker(markers, meta);
        // With no match, the data block stays as the template placed it.
        if (m == null) return;
        if (m.block() != null) {
            // A block takes precedence over remove; the marker's state is mirrored and then
            // rotated to follow the transform.
            cap.m_7731_(pos, m.block().m_60715_(t.mirror()).m_60717_(t.rotation()), 2);
        } else if (m.remove()) {
            // removal keeps a source fluid in place, otherwise leaves air
            cap.m_7731_(pos, cap.m_6425_(pos).m_76170_()
                    ? cap.m_6425_(pos).m_76188_() : Blocks.f_50016_.m_49966_(),
                    2);
        }
        if (m.loot() != null) {
            // The loot target is the marker position plus the marker's offset turned by the
            // transform, so it can point at a container beside the data block.
            BlockPos at = pos.m_121955_(t.relative(m.offset()));
            // A missing or non-container block entity is skipped silently; the loot seed is drawn
            // from the piece's random.
            if (cap.m_7702_(at) instanceof RandomizableContainerBlockEntity rc) {
                rc.m_59626_(m.loot(), random.m_188505_());
            }
        }
        // Loot still applies with entities off; only spawning and item frames stop here.
        if (!opts.entities()) return;
        if (m.entity() != null) {
            // A count of zero or less still spawns one entity.
            for (int i = 0; i < Math.max(1, m.count()); i++) {
                Entity e = m.entity().m_20615_(level);
                // A type that fails to create is skipped without ending the loop.
                if (e == null) continue;
                // Centred on the block's x and z at its base height, with zero yaw and pitch.
                e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0f, 0f);
                if (e instanceof Mob mob) {
                    mob.m_21530_();
                    // Mobs are finalized against the recording rather than the live level, with
                    // STRUCTURE as the spawn type.
                    mob.m_6518_(cap, cap.m_6436_(pos), MobSpawnType.STRUCTURE, null, null);
                }
                cap.m_7967_(e);
            }
        }
        if (m.frameItem() != null) {
            // The frame is built against the live level but added only to the recording; its
            // facing is mapped through the transform.
            ItemFrame frame = new ItemFrame(level, pos, t.apply(m.frameFacing()));
            frame.m_31789_(new ItemStack(m.frameItem()), false);
            cap.m_7967_(frame);
        }
    }

    private static void placeElement(ServerLevel level, CaptureLevel cap, KitSource.Element el,
                                     KitTransform t, KitOptions opts, RandomSource random) {
        if (el.template() != null) {
            StructureTemplate tpl = level.m_215082_().m_230407_(el.template()).orElse(null);
            if (tpl == null) return;
            // Settings come from a new KitTransform holding only t's origin and rotation, not from
            // t itself. legacy picks the ignore processor, and projection processors follow the
            // element's own processors.
            StructurePlaceSettings s = base(new KitTransform(t.origin(), t.rotation()), opts, random)
                    .m_74383_(el.legacy() ? BlockIgnoreProcessor.f_74048_
                            : BlockIgnoreProcessor.f_74046_)
                    .m_74383_(JigsawReplacementProcessor.f_74122_);
            if (opts.processors()) {
                el.processors().forEach(s::m_74383_);
                el.projectionProcessors().forEach(s::m_74383_);
            }
            tpl.m_230328_(cap, t.origin(), t.origin(), s, random, 18);
            return;
        }
        // Bounds the element to 512 blocks each way from the origin horizontally; for example,
        // origin x 100 gives x from -412 to 612. Vertically it runs from level.m_141937_() to one
        // below level.m_151558_().
        BoundingBox all = new BoundingBox(t.origin().m_123341_() - 512, level.m_141937_(),
                t.origin().m_123343_() - 512, t.origin().m_123341_() + 512, level.m_151558_() - 1,
                t.origin().m_123343_() + 512);
        el.element().m_213695_(level.m_215082_(), cap, level.m_215010_(),
                level.m_7726_().m_8481_(), t.origin(), t.origin(),
                t.rotation(), all, random, false);
    }

    /** Adapt the capture's ground to the surroundings: under columns whose bottom layer is a dry,
     *  non-air recorded block, the gap down to the nearest solid ground (within
     *  {@link #FOUNDATION_DEPTH}) is filled with foundation material; in the beard terrain mode,
     *  natural blocks above the bottom layer of occupied columns are cleared. Recorded blocks are
     *  never cleared. */
    static void adapt(CaptureLevel cap, BoundingBox box, KitOptions.Terrain mode) {
        Long2ObjectLinkedOpenHashMap<BlockState> rec = cap.recorded();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Collect decisions first: adjusting the recording mutates the map we scan.
        List<BlockPos> fills = new ArrayList<>();
        List<BlockState> fillStates = new ArrayList<>();
        List<BlockPos> clears = new ArrayList<>();
        for (int x = box.m_162395_(); x <= box.m_162399_(); x++) {
            for (int z = box.m_162398_(); z <= box.m_162401_(); z++) {
                // Fill decisions depend only on the recorded state at the box's minimum y.
                BlockState bottom = rec.get(BlockPos.m_121882_(x, box.m_162396_(), z));
                boolean footprint = false;
                // footprint turns true at the first non-air recorded block anywhere in the column,
                // and the scan stops there; it gates beard clearing only.
                for (int y = box.m_162396_(); y <= box.m_162400_() && !footprint; y++) {
                    BlockState s = rec.get(BlockPos.m_121882_(x, y, z));
                    footprint = s != null && !s.m_60795_();
                }
                // A column gets a foundation only when its bottom holds a recorded, non-air,
                // fluid-free block. Air, an unrecorded bottom, or a fluid-bearing bottom get none.
                if (bottom != null && !bottom.m_60795_() && bottom.m_60819_().m_76178_()) {
                    int ground = Integer.MIN_VALUE;
                    // Searches down through the recording, starting one below the box, for at most
                    // FOUNDATION_DEPTH blocks. With a box bottom at 64, it checks y 63 down to 40.
                    for (int d = 0, y = box.m_162396_() - 1; d < FOUNDATION_DEPTH; d++, y--) {
                        BlockState state = cap.m_8055_(p.m_122178_(x, y, z));
                        if (solidGround(state)) {
                            ground = y;
                            break;
                        }
                    }
                    // If no solid ground lies within the depth, the column is left unsupported.
                    if (ground != Integer.MIN_VALUE) {
                        // The material is chosen once per column from the ground block found.
                        BlockState material = foundation(cap.m_8055_(p.m_122178_(x, ground, z)));
                        // Fills strictly between ground and box bottom: ground 60 with bottom 64
                        // fills 61 to 63, while ground at 63 fills nothing.
                        for (int fy = ground + 1; fy < box.m_162396_(); fy++) {
                            fills.add(new BlockPos(x, fy, z));
                            fillStates.add(material);
                        }
                    }
                }
                // BURY gets the same foundation fills as BEARD but no clearing.
                if (mode == KitOptions.Terrain.BEARD && footprint) {
                    for (int y = box.m_162396_() + 1; y <= box.m_162400_(); y++) {
                        // Positions already recorded are skipped, so recorded blocks, recorded air
                        // included, are never cleared.
                        if (rec.containsKey(BlockPos.m_121882_(x, y, z))) continue;
                        if (natural(cap.m_8055_(p.m_122178_(x, y, z)))) clears.add(new BlockPos(x, y, z));
                    }
                }
            }
        }
        // Fills all lie below the box bottom and clears all lie above it, so the two write passes
        // never touch the same position.
        for (int i = 0; i < fills.size(); i++) {
            cap.m_7731_(fills.get(i), fillStates.get(i), 2);
        }
        for (BlockPos c : clears) {
            cap.m_7731_(c, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /**
     * Depth of the downward search in adapt; a deeper gap gets no foundation.
     */
    static final int FOUNDATION_DEPTH = 24;

    /** Ground a foundation can stand on: not air, no fluid, not replaceable, not in the excluded tags. */
    static boolean solidGround(BlockState s) {
        // Failing any test rejects the block, and the search in adapt moves one block lower.
        return !s.m_60795_() && s.m_60819_().m_76178_() && !s.m_247087_()
                && !s.m_204336_(BlockTags.f_13035_) && !s.m_204336_(BlockTags.f_13106_);
    }

    /** Foundation material, chosen from the ground block it rests on. */
    static BlockState foundation(BlockState ground) {
        // Rules run in order and the first match wins, so a block in several tags gets the
        // earliest rule's material.
        if (ground.m_204336_(BlockTags.f_13029_)) return Blocks.f_50062_.m_49966_();
        if (ground.m_204336_(BlockTags.f_144274_) || ground.m_60713_(Blocks.f_50127_)) {
            return Blocks.f_50493_.m_49966_();
        }
        if (ground.m_60713_(Blocks.f_49994_) || ground.m_204336_(BlockTags.f_13061_)) {
            // Inside this branch, tagged ground reuses its own block's default state, while the
            // one named block gets a fixed substitute.
            return ground.m_204336_(BlockTags.f_13061_) ? ground.m_60734_().m_49966_() : Blocks.f_50069_.m_49966_();
        }
        if (ground.m_204336_(BlockTags.f_13062_)) return Blocks.f_50134_.m_49966_();
        if (ground.m_60713_(Blocks.f_50259_)) return Blocks.f_50259_.m_49966_();
        // The fallback copies the ground's own default state, except when the ground carries a
        // block entity, which gets a fixed substitute.
        return ground.m_155947_() ? Blocks.f_50069_.m_49966_() : ground.m_60734_().m_49966_();
    }

    /** The beard clearer's idea of "natural" terrain. */
    public static boolean natural(BlockState s) {
        if (s.m_60795_() || s.m_155947_()) return false; // air and block entities never clear
        // Otherwise a block is natural if it is in any listed tag or is any listed block, or if it
        // is replaceable and holds no fluid.
        return s.m_204336_(BlockTags.f_144274_) || s.m_204336_(BlockTags.f_13061_)
                || s.m_204336_(BlockTags.f_13062_) || s.m_204336_(BlockTags.f_13029_) || s.m_60713_(Blocks.f_49994_)
                || s.m_204336_(BlockTags.f_198156_) || s.m_60713_(Blocks.f_50125_) || s.m_60713_(Blocks.f_50127_)
                || s.m_60713_(Blocks.f_50259_) || s.m_60713_(Blocks.f_50129_) || s.m_60713_(Blocks.f_50062_)
                || s.m_60713_(Blocks.f_50394_)
                || (s.m_247087_() && s.m_60819_().m_76178_());
    }

    /** Collect the recording into a result; loot tables are stripped or given fresh seeds. */
    public static Result collect(CaptureLevel cap, boolean loot, boolean entities, long seed) {
        // Loot seeds come from a stream seeded with seed XOR a fixed constant and drawn in the
        // recording's key order, so the same recording and seed reproduce the same loot seeds.
        RandomSource random = RandomSource.m_216335_(seed ^ 0x5DEECE66DL);
        // The Result gets its own linked map, in the recording's order, rather than the
        // recording's map.
        Long2ObjectLinkedOpenHashMap<BlockState> blocks = new Long2ObjectLinkedOpenHashMap<>(cap.recorded());
        Long2ObjectOpenHashMap<CompoundTag> bes = new Long2ObjectOpenHashMap<>();
        for (long key : blocks.keySet()) {
            // Block-entity data is looked up only for recorded positions; null or empty tags are
            // skipped.
            CompoundTag nbt = cap.blockEntityData(key);
            if (nbt == null || nbt.m_128456_()) continue;
            // With loot off, both loot keys are removed. With loot on, a tag holding LootTable
            // gets a new seed that replaces any existing one.
            if (!loot) {
                nbt.m_128473_("LootTable");
                nbt.m_128473_("LootTableSeed");
            } else if (nbt.m_128441_("LootTable")) {
                nbt.m_128356_("LootTableSeed", random.m_188505_());
            }
            // A tag left empty after stripping is dropped from the result.
            if (!nbt.m_128456_()) bes.put(key, nbt);
        }
        // Entities are copied only when requested, while the overflow flag is always passed on.
        return new Result(blocks, bes, entities ? List.copyOf(cap.entities()) : List.of(),
                cap.overflow());
    }

    /** Ground height below a placed transform: mean or min of the footprint's heightmap samples. */
    public static int groundY(ServerLevel level, LongPredicate available, Vec3i size, KitTransform t,
                              String mode, long seed) {
        // A null, empty or "none" mode returns the origin y without sampling.
        if (mode == null || mode.isEmpty() || mode.equals("none")) return t.origin().m_123342_();
        CaptureLevel cap = capture(level, available, seed);
        BoundingBox box = t.box(size);
        // "ocean_floor" selects one heightmap; every other mode, "beached" included, uses the
        // surface one.
        Heightmap.Types type = mode.equals("ocean_floor") ? Heightmap.Types.OCEAN_FLOOR_WG
                : Heightmap.Types.WORLD_SURFACE_WG;
        long sum = 0;
        int n = 0, min = Integer.MAX_VALUE;
        // Samples about 16 points along the larger span: a span of 40 gives step 2, and spans
        // under 32 sample every column.
        int step = Math.max(1, Math.max(box.m_71056_(), box.m_71058_()) / 16);
        for (int x = box.m_162395_(); x <= box.m_162399_(); x += step) {
            for (int z = box.m_162398_(); z <= box.m_162401_(); z += step) {
                int h = cap.m_6924_(type, x, z);
                sum += h;
                n++;
                min = Math.min(min, h);
            }
        }
        if (n == 0) return t.origin().m_123342_();
        // "beached" follows the LOWEST point of the footprint; everything else the mean
        int y = mode.equals("beached") ? min - size.m_123342_() / 2 - RandomSource.m_216335_(seed).m_188503_(3)
                : (int) (sum / n);
        // The computed height refers to the box bottom; adding origin y minus box bottom converts
        // it to an origin y. For example, origin 70, box bottom 68 and computed 60 give 62.
        return y + (t.origin().m_123342_() - box.m_162396_()); // origin-relative
    }
}
