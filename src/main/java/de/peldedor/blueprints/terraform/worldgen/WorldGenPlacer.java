/*
 * Runs one world-gen entry (a placed or configured feature, a structure, a template, or a biome
 * re-dress) into a RecordingLevel instead of the real world, then turns each recorded block write
 * into a sorted list of terrain changes. place picks the generator from the request's kind. Each
 * generator reads columns through a TerrainSampler and writes only into the recorder, which shares
 * the chunk-availability predicate and stops at LIMIT positions. adapt reuses the biome re-dress
 * path without a request. Both entry points classify every write with kindOf and put it in the
 * CORE zone.
 */
package de.peldedor.blueprints.terraform.worldgen;

import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.ChangeSet;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainSampler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Turns a {@link WorldGenRequest} into terrain changes. Everything is
 * generated into a {@link RecordingLevel}, and the recorded writes are
 * collected into a {@link ChangeSet}.
 */
public final class WorldGenPlacer {
    /**
     * Hard cap on recorded positions.
     */
    public static final int LIMIT = 200_000;

    /**
     * The generated changes, the warning keys, and whether the recording limit
     * was hit.
     */
    public record Result(List<TerrainChange> changes, List<String> warnings, boolean overflow) {
    }

    /**
     * Only static helpers; never instantiated.
     */
    private WorldGenPlacer() {
    }

    /**
     * Generates the entry and collects its writes.
     *
     * @param available predicate over packed chunk positions that may be used
     */
    public static Result place(ServerLevel level, WorldGenRequest req, LongPredicate available) {
        // LIMIT caps how many positions the recorder keeps; overflow() later reports whether that
        // cap was reached.
        RecordingLevel rec = new RecordingLevel(level, available, req.seed(), LIMIT);
        // The sampler tests the same predicate as the recorder, so the columns it reads come from
        // the same chunks that writes may reach; the input's hintY is passed through.
        TerrainSampler sampler = new TerrainSampler(level, req.input().hintY(),
                (cx, cz) -> available.test(ChunkPos.m_45589_(cx, cz)));
        List<String> warnings = new ArrayList<>();

        // A null id and an empty point list both stop here with a single no_input warning, no
        // changes and no overflow.
        ResourceLocation id = ResourceLocation.m_135820_(req.id());
        if (id == null || req.input().points().isEmpty()) {
            warnings.add("table.architectblueprints.terraform.warn.no_input");
            return new Result(List.of(), warnings, false);
        }

        // This one seeded source drives origin picking and generation for features, templates and
        // biomes, so the same request gives the same result; structures build their own source
        // from the same seed.
        RandomSource random = RandomSource.m_216335_(req.seed());
        ChunkGenerator generator = level.m_7726_().m_8481_();
        // Each branch returns false when its registry or manager has no such id, or when nothing
        // reported success; that adds worldgen_failed, but writes recorded before the failure are
        // still collected below.
        boolean generated = switch (req.kind()) {
            case FEATURE, CONFIGURED -> feature(level, rec, sampler, req, id, random, generator);
            case STRUCTURE -> structure(level, rec, req, id, generator);
            case TEMPLATE -> template(level, rec, sampler, req, id, random);
            case BIOME -> biome(level, rec, sampler, req, id, random, generator);
        };
        if (!generated) {
            warnings.add("table.architectblueprints.terraform.warn.worldgen_failed");
        }

        ChangeSet out = new ChangeSet(sampler);
        // Each packed key is turned back into a position, classified, and put in the CORE zone.
        rec.recorded().forEach((pos, state) -> out.put(BlockPos.m_122022_(pos), state, kindOf(state),
                TerrainChange.Zone.CORE));
        // On overflow the changes recorded so far are still returned, together with a warning and
        // the flag.
        if (rec.overflow()) {
            warnings.add("table.architectblueprints.terraform.warn.too_many_blocks");
        }
        return new Result(out.sorted(), warnings, rec.overflow());
    }

    /**
     * Classifies a recorded state: removal, water source, plant matter,
     * natural fill, or structure as the default.
     */
    static TerrainChange.Kind kindOf(BlockState state) {
        // The checks run in order and the first match wins: removal, then a non-empty fluid that
        // passes the second fluid test inside a LiquidBlock, then loose blocks or either tag as
        // plants, then natural blocks as fill. Anything left, for example a flowing liquid that
        // fails the fluid test and is not natural, counts as structure.
        if (state.m_60795_()) {
            return TerrainChange.Kind.REMOVE;
        }
        if (!state.m_60819_().m_76178_() && state.m_60819_().m_76170_()
                && state.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock) {
            return TerrainChange.Kind.WATER;
        }
        if (TerrainSampler.isLoose(state) || state.m_204336_(net.minecraft.tags.BlockTags.f_13035_)
                || state.m_204336_(net.minecraft.tags.BlockTags.f_13106_)) {
            return TerrainChange.Kind.PLANT;
        }
        if (TerrainSampler.isNatural(state)) {
            return TerrainChange.Kind.FILL;
        }
        return TerrainChange.Kind.STRUCTURE;
    }

    /**
     * Origins for a feature. A single point is used as entered; several points
     * lead to up to {@code count} random places inside their hull.
     */
    private static List<BlockPos> origins(TerrainSampler sampler, WorldGenRequest req, RandomSource random) {
        List<BlockPos> pts = req.input().points();
        List<BlockPos> out = new ArrayList<>();
        // With a single point, count is ignored and exactly one origin is returned, snapped if
        // requested.
        if (pts.size() == 1) {
            out.add(snap(sampler, pts.get(0), req.snap()));
            return out;
        }
        Area area = Area.of(pts, req.input().shape(), Area.Shape.ELLIPSE, 8);
        // Rejection sampling over the area's bounding rectangle: a random column is kept only if
        // the area contains it. Tries stop at count * 20, so count 5 allows 100 tries, and a thin
        // or sparse area can return fewer origins than count, even none.
        for (int i = 0, tries = 0; i < req.count() && tries < req.count() * 20; tries++) {
            // The bound is the inclusive width and never below 1: minX 10 and maxX 14 give a bound
            // of 5 and x values 10 to 14.
            int x = area.minX + random.m_188503_(Math.max(1, area.maxX - area.minX + 1));
            int z = area.minZ + random.m_188503_(Math.max(1, area.maxZ - area.minZ + 1));
            if (area.contains(x, z)) {
                // Every sample starts at the area's single y; snapping may move it to the column's
                // surface.
                out.add(snap(sampler, new BlockPos(x, area.y, z), req.snap()));
                i++;
            }
        }
        return out;
    }

    /**
     * Moves the point just above the column's surface when snapping is on and
     * the column is known.
     */
    private static BlockPos snap(TerrainSampler sampler, BlockPos p, boolean snap) {
        if (!snap) {
            return p;
        }
        TerrainSampler.Column column = sampler.column(p.m_123341_(), p.m_123343_());
        // For an unknown column the entered point is kept as it is, so snapping can have no effect
        // there.
        return column.known() ? new BlockPos(p.m_123341_(), column.surface() + 1, p.m_123343_()) : p;
    }

    private static boolean feature(ServerLevel level, RecordingLevel rec, TerrainSampler sampler,
                                   WorldGenRequest req, ResourceLocation id, RandomSource random, ChunkGenerator generator) {
        var placed = level.m_9598_().m_175515_(Registries.f_256988_);
        var configured = level.m_9598_().m_175515_(Registries.f_256911_);
        // For FEATURE the placed feature supplies its configured feature; for CONFIGURED, or when
        // no placed feature has this id, the configured registry is searched with the same id.
        PlacedFeature pf = req.kind() == WorldGenEntry.Kind.FEATURE ? placed.m_7745_(id) : null;
        ConfiguredFeature<?, ?> cf = pf != null ? pf.f_191775_().m_203334_()
                : configured.m_7745_(id);
        if (cf == null) {
            return false;
        }
        boolean any = false;
        for (BlockPos origin : origins(sampler, req, random)) {
            // Rules apply only when a placed feature was found; otherwise the configured feature
            // goes straight to the origin. The & ~15 mask rounds down to a multiple of 16: x 37
            // becomes 32 and x -5 becomes -16.
            if (req.rules() && pf != null) {
                // A single point is aligned to its chunk corner, where the
                // placement rules start; hull samples keep their positions.
                any |= pf.m_226357_(rec, generator, random,
                        req.input().points().size() == 1
                                ? new BlockPos(origin.m_123341_() & ~15, origin.m_123342_(), origin.m_123343_() & ~15)
                                : origin);
            } else {
                any |= cf.m_224953_(rec, generator, random, origin);
            }
        }
        // One successful origin is enough for the run to count as generated.
        return any;
    }

    private static boolean structure(ServerLevel level, RecordingLevel rec, WorldGenRequest req,
                                     ResourceLocation id, ChunkGenerator generator) {
        var registry = level.m_9598_().m_175515_(Registries.f_256944_);
        Structure structure = registry.m_7745_(id);
        if (structure == null) {
            return false;
        }
        // Generate the structure start for the clicked chunk, accepting any
        // biome, and place it chunk by chunk across its bounding box.
        BlockPos at = req.input().points().get(0);
        // Only the first point is used; the rest of the input is ignored for structures.
        ChunkPos cp = new ChunkPos(at);
        StructureStart start = structure.m_226596_(
                level.m_9598_(), generator, generator.m_62218_(),
                level.m_7726_().m_214994_(), level.m_215082_(),
                req.seed(), cp, 0, level, biome -> true);
        // When the start reports false here, nothing is placed and the run fails.
        if (!start.m_73603_()) {
            return false;
        }
        BoundingBox box = start.m_73601_();
        RandomSource random = RandomSource.m_216335_(req.seed());
        // Shifting by 4 gives chunk coordinates and floors negative values: x 31 maps to chunk 1,
        // x -1 to chunk -1.
        int minCx = box.m_162395_() >> 4, maxCx = box.m_162399_() >> 4;
        int minCz = box.m_162398_() >> 4, maxCz = box.m_162401_() >> 4;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Each pass clips placement to one chunk column over the level's full height
                // range, so every chunk the bounding box touches is visited once.
                BoundingBox chunkBox = new BoundingBox(cx << 4, level.m_141937_(), cz << 4,
                        (cx << 4) + 15, level.m_151558_() - 1, (cz << 4) + 15);
                // The same random source carries over from chunk to chunk, so what gets placed
                // depends on this x-then-z loop order.
                start.m_226850_(rec, level.m_215010_(), generator, random,
                        chunkBox, new ChunkPos(cx, cz));
            }
        }
        // Success means the start was valid, even if no block was written.
        return true;
    }

    private static boolean template(ServerLevel level, RecordingLevel rec, TerrainSampler sampler,
                                    WorldGenRequest req, ResourceLocation id, RandomSource random) {
        var manager = level.m_215082_();
        // An unknown template id yields an empty Optional and fails the run.
        var found = manager.m_230407_(id);
        if (found.isEmpty()) {
            return false;
        }
        StructureTemplate template = found.get();
        // Only the first point is used, snapped if requested, as the centre of the template's
        // footprint.
        BlockPos at = snap(sampler, req.input().points().get(0), req.snap());
        Vec3i size = template.m_163808_(req.rotation());
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(req.rotation())
                .m_74377_(req.mirror())
                .m_74392_(true)
                .m_74383_(JigsawReplacementProcessor.f_74122_)
                .m_74383_(BlockIgnoreProcessor.f_74046_);
        // Rotation turns around the origin, so the origin is shifted until the
        // rotated box starts at the centred corner.
        BlockPos corner = at.m_7918_(-size.m_123341_() / 2, 0, -size.m_123343_() / 2);
        BoundingBox box = template.m_74633_(settings, corner);
        // The gap between the corner and the rotated box's minimum is added back, so the box
        // starts at the corner: corner x 100 with box min x 91 gives origin x 109, and the box
        // then starts at x 100.
        BlockPos origin = corner.m_7918_(corner.m_123341_() - box.m_162395_(), 0, corner.m_123343_() - box.m_162398_());
        return template.m_230328_(rec, origin, origin, settings, random, 2);
    }

    private static boolean biome(ServerLevel level, RecordingLevel rec, TerrainSampler sampler,
                                 WorldGenRequest req, ResourceLocation id, RandomSource random, ChunkGenerator generator) {
        var registry = level.m_9598_().m_175515_(Registries.f_256952_);
        // An unknown biome id has no holder and fails the run.
        Optional<Holder.Reference<Biome>> holder = registry.m_203636_(
                net.minecraft.resources.ResourceKey.m_135785_(Registries.f_256952_, id));
        if (holder.isEmpty()) {
            return false;
        }
        // Each contained column is packed with y 0; adaptColumns reads only x and z and takes
        // heights from the sampler.
        Area area = Area.of(req.input().points(), req.input().shape(), Area.Shape.ELLIPSE, 8);
        List<Long> columns = new ArrayList<>();
        for (int z = area.minZ; z <= area.maxZ; z++) {
            for (int x = area.minX; x <= area.maxX; x++) {
                if (area.contains(x, z)) {
                    columns.add(BlockPos.m_121882_(x, 0, z));
                }
            }
        }
        // The request's count serves as vegetation density.
        adaptColumns(rec, sampler, columns, holder.get(), id.toString(), req.count(), random, generator);
        // Reported as generated even if every column was skipped.
        return true;
    }

    /**
     * Re-dresses an area for a target biome: the surface block and the soil
     * change, old vegetation in dry columns is cleared, the biome's vegetation
     * is scattered in, and cold open spots get a snow layer. Columns with
     * known structure are left alone.
     */
    static void adaptColumns(RecordingLevel rec, TerrainSampler sampler, Iterable<Long> columns,
                             Holder<Biome> biome, String id, int density, RandomSource random, ChunkGenerator generator) {
        BiomePalette palette = BiomePalette.of(biome, id);
        List<BlockPos> spots = new ArrayList<>();
        for (long key : columns) {
            BlockPos p = BlockPos.m_122022_(key);
            int x = p.m_123341_();
            int z = p.m_123343_();
            TerrainSampler.Column column = sampler.column(x, z);
            // Columns the sampler does not know, or where it found structure, get no surface
            // change, no vegetation spot and no snow.
            if (!column.known() || column.structure()) {
                continue;
            }
            boolean wet = column.wet();
            // The surface block is replaced whatever it was: the underwater block for wet columns,
            // the top block for dry ones.
            rec.m_6933_(new BlockPos(x, column.surface(), z), wet ? palette.underwater() : palette.top(), 2, 512);
            // Only the three blocks right below the surface are checked, and only natural ones are
            // turned into soil.
            for (int d = 1; d <= 3; d++) {
                BlockPos under = new BlockPos(x, column.surface() - d, z);
                if (TerrainSampler.isNatural(rec.m_8055_(under))) {
                    rec.m_6933_(under, palette.soil(), 2, 512);
                }
            }
            // Clear existing vegetation above the surface, but only in columns
            // that stay dry.
            for (int y = column.surface() + 1; !wet && column.vegTop() != Integer.MIN_VALUE && y <= column.vegTop(); y++) {
                rec.m_6933_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2, 512);
            }
            // Only dry columns become spots for new vegetation and snow.
            if (!wet) {
                spots.add(new BlockPos(x, column.surface() + 1, z));
            }
        }
        // The biome's own vegetation, scattered over the whole area.
        List<net.minecraft.core.HolderSet<PlacedFeature>> steps = biome.m_203334_().m_47536_().m_47818_();
        // The biome's features are grouped by generation step and the vegetation group is picked
        // by the Decoration ordinal; a biome with fewer groups gets no vegetation.
        int veg = net.minecraft.world.level.levelgen.GenerationStep.Decoration.VEGETAL_DECORATION.ordinal();
        if (steps.size() > veg && !spots.isEmpty() && density > 0) {
            List<Holder<PlacedFeature>> features = steps.get(veg).m_203614_().toList();
            // Placements scale with density over 400, at least 1 and at most the spot count: 1000
            // spots at density 20 give 50; 10 spots at density 20 give 0, raised to 1.
            int n = Math.min(spots.size(), Math.max(1, spots.size() * density / 400));
            for (int i = 0; i < n && !features.isEmpty(); i++) {
                // Spots and features are drawn with replacement, so one spot can be used more than
                // once.
                BlockPos spot = spots.get(random.m_188503_(spots.size()));
                PlacedFeature pf = features.get(random.m_188503_(features.size())).m_203334_();
                // The configured feature goes straight to the spot without the placed feature's
                // rules, and its result is ignored.
                pf.f_191775_().m_203334_().m_224953_(rec, generator, random, spot);
            }
        }
        // Cold open spots get a snow layer where it can stay.
        for (BlockPos spot : spots) {
            // A spot gets snow only if the biome check passes there, the spot is empty at this
            // point, and a snow layer can stay on it.
            if (biome.m_203334_().m_198904_(spot) && rec.m_8055_(spot).m_60795_()
                    && net.minecraft.world.level.block.Blocks.f_50125_.m_49966_().m_60710_(rec, spot)) {
                rec.m_6933_(spot, net.minecraft.world.level.block.Blocks.f_50125_.m_49966_(), 2, 512);
            }
        }
    }

    /**
     * Adapts the given columns to a biome and immediately collects the writes.
     */
    public static List<TerrainChange> adapt(ServerLevel level, Iterable<Long> columns, Holder<Biome> biome,
                                            String id, int density, long seed, LongPredicate available) {
        RecordingLevel rec = new RecordingLevel(level, available, seed, LIMIT);
        // Unlike place, the sampler's hint comes from the level, not from an input.
        TerrainSampler sampler = new TerrainSampler(level, level.m_5736_(),
                (cx, cz) -> available.test(ChunkPos.m_45589_(cx, cz)));
        // The one seed drives both the recorder and the random source, so the same call repeats
        // its vegetation picks.
        adaptColumns(rec, sampler, columns, biome, id, density, RandomSource.m_216335_(seed),
                level.m_7726_().m_8481_());
        ChangeSet out = new ChangeSet(sampler);
        rec.recorded().forEach((pos, state) -> out.put(BlockPos.m_122022_(pos), state, kindOf(state),
                TerrainChange.Zone.CORE));
        // Only the changes are returned; the recorder still stops at LIMIT, but this path reports
        // neither a warning nor the flag.
        return out.sorted();
    }
}
