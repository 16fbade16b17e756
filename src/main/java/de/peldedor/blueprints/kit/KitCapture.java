package de.peldedor.blueprints.kit;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class KitCapture {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** seed trials per structure; each piece group keeps up to the variant
        cap from the union. */
    static final int SEEDS = 3;
    /** recording limit handed to each piece's CaptureLevel. */
    static final int PIECE_LIMIT = 400_000;
    /** whole-structure mode applies only up to this many recorded blocks. */
    static final int WHOLE_LIMIT = 250_000;
    /** variants kept per piece group (distinct shapes after dedup). */
    static final int MAX_VARIANTS = 4;
    /** connector name for openings found between touching pieces. */
    static final String OPENING = "opening";
    /** height of the flat terrain the pieces are generated on. */
    static final int FLAT_Y = 64;
    /** clip window around FLAT_Y: blocks below the lower bound. */
    static final int CLIP_BELOW = 16;
    /** soft budget for the seed-trial loop of a default run: once piece
        groups exist and this much time has passed, no further seeds are
        tried (at least one always is). */
    static final long SOFT_BUDGET_MS = 4000;
    /** clip window around FLAT_Y: blocks above the upper bound. */
    static final int CLIP_ABOVE = 8;

    /** test-only hook: an intentionally slow capture (see capture). */
    @Nullable static volatile String testSlowStructure;
    /** test-only hook: milliseconds the slow capture sleeps, interruptibly. */
    static volatile long testDelayMillis;

    private KitCapture() {}

    // ------------------------------------------------------------------

    private static final class Rec {
        final String key;
        final Vec3i size;
        Vec3i declared;
        final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        final Map<BlockPos, CompoundTag> bes = new HashMap<>();
        final List<CaptureLevel.CapturedEntity> entities = new ArrayList<>();
        final Map<String, KitConnector> connectors = new TreeMap<>();

        Rec(String key, Vec3i size) {
            this.key = key;
            this.size = size;
            this.declared = size;
        }

        /**
         * The hash does not depend on insertion order, because entries are sorted by position
         * first. Two records with equal size and equal block maps then hash the same even if
         * pieces recorded them in a different order. Block entities, entities and connectors are
         * not part of the hash.
         */
        int hash() {
            int h = size.hashCode();
            List<Map.Entry<BlockPos, BlockState>> list = new ArrayList<>(blocks.entrySet());
            list.sort(Map.Entry.comparingByKey());
            for (Map.Entry<BlockPos, BlockState> e : list) {
                h = h * 31 + e.getKey().hashCode();
                h = h * 31 + e.getValue().hashCode();
            }
            return h;
        }
    }

    /** piece-local world coordinate -> mirror/rotate -> bbox origin. */
    private record Frame(Mirror mirror, Rotation rotation, BlockPos offset, Vec3i size) {

        static Frame of(StructurePiece piece, BoundingBox box) {
            // A missing mirror or rotation is treated as the identity.
            Mirror mirror = piece.m_163587_() == null ? Mirror.NONE : piece.m_163587_();
            Rotation rotation = piece.m_6830_() == null ? Rotation.NONE : piece.m_6830_();
            // piece frame -> bbox frame: an unmirrored piece uses the inverse
            // rotation, a mirrored one its rotation as is
            // Going from the piece's own frame back to its bounding-box frame needs the opposite
            // turn when there is no mirror. A mirror flips handedness, so under a mirror the same
            // rotation value already undoes the turn.
            Rotation r = mirror != Mirror.NONE ? rotation : inverse(rotation);
            return of(mirror, r, box);
        }

        static Frame of(Mirror mirror, Rotation rotation, BoundingBox box) {
            BlockPos a = KitTransform.relative(0, 0, 0, mirror, rotation);
            BlockPos b = KitTransform.relative(box.m_71056_() - 1, box.m_71057_() - 1,
                    box.m_71058_() - 1, mirror, rotation);
            // The offset is the minimum corner of the transformed box, so mapped coordinates start
            // at 0. The size is the transformed extent: a 5x3x2 box turned 90° gives 2x3x5.
            BlockPos off = new BlockPos(Math.min(a.m_123341_(), b.m_123341_()),
                    Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
            Vec3i size = new Vec3i(Math.abs(a.m_123341_() - b.m_123341_()) + 1,
                    Math.abs(a.m_123342_() - b.m_123342_()) + 1,
                    Math.abs(a.m_123343_() - b.m_123343_()) + 1);
            return new Frame(mirror, rotation, off, size);
        }

        BlockPos map(BoundingBox box, BlockPos world) {
            BlockPos l = KitTransform.relative(world.m_123341_() - box.m_162395_(),
                    world.m_123342_() - box.m_162396_(), world.m_123343_() - box.m_162398_(),
                    mirror, rotation);
            // The offset is subtracted so that the mapped positions lie in 0..size-1.
            return l.m_121996_(offset);
        }

        Direction map(Direction d) {
            return rotation.m_55954_(mirror.m_54848_(d));
        }

        BlockState map(BlockState state) {
            return state.m_60715_(mirror).m_60717_(rotation);
        }

        Vec3 map(BoundingBox box, Vec3 world) {
            Vec3 local = world.m_82492_(box.m_162395_(), box.m_162396_(), box.m_162398_());
            // Entity positions are transformed with the block origin as pivot. This matches the
            // block mapping, which works on piece-relative coordinates.
            Vec3 t = StructureTemplate.m_74578_(local, mirror, rotation, BlockPos.f_121853_);
            return t.m_82492_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
        }
    }

    /**
     * A half turn and none are their own inverse.
     */
    static Rotation inverse(Rotation rot) {
        return switch (rot) {
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
            default -> rot;
        };
    }

    // ------------------------------------------------------------------
    // generation
    // ------------------------------------------------------------------

    @Nullable
    static StructureStart generate(ServerLevel level, Structure structure, long seed, int attempt) {
        return generate(level, structure, seed, attempt, List.of());
    }

    /**
     * Generate a start for {@code seed}. Spot order is deterministic: two
     * chunks near spawn (shifted per attempt), then the given biome spots
     * (starting at a different one per attempt), then two fixed fallback
     * chunks. The first valid start with pieces wins.
     */
    @Nullable
    static StructureStart generate(ServerLevel level, Structure structure, long seed, int attempt,
            List<ChunkPos> biomeSpots) {
        ChunkGenerator gen = level.m_7726_().m_8481_();
        ChunkPos spawn = new ChunkPos(level.m_220360_());
        List<ChunkPos> tries = new ArrayList<>();
        // Attempt 0 tries chunks (-3,-3) and (-3,0) relative to spawn. Each further attempt shifts
        // these by 3 chunks in X.
        tries.add(new ChunkPos(spawn.f_45578_ - 3 + attempt * 3, spawn.f_45579_ - 3));
        tries.add(new ChunkPos(spawn.f_45578_ - 3 + attempt * 3, spawn.f_45579_));
        // rotate through the validated biome spots, starting at a different
        // one per attempt so seeds sample different placements
        for (int i = 0; i < biomeSpots.size(); i++) {
            tries.add(biomeSpots.get((i + attempt) % biomeSpots.size()));
        }
        // fixed fallback chunks away from spawn, shifted per attempt
        int dx = 62 + attempt * 37;
        int dz = -44 + attempt * 23;
        tries.add(new ChunkPos(dx, dz));
        tries.add(new ChunkPos(dx + 11, dz - 7));
        for (int i = 0; i < tries.size(); i++) {
            try {
                // Each spot gets its own seed (seed + i), so the same chunk seen on another
                // attempt generates differently.
                StructureStart start = structure.m_226596_(level.m_9598_(), gen, gen.m_62218_(),
                        level.m_7726_().m_214994_(), level.m_215082_(), seed + i, tries.get(i), 0,
                        level, b -> true);
                // A start counts only if it is valid and has at least one piece. Otherwise the
                // next spot is tried, and null comes back after every spot fails.
                if (start.m_73603_() && !start.m_73602_().isEmpty()) return start;
            } catch (CancellationException e) {
                throw e; // cancellation propagates; other failures try the next spot
            } catch (RuntimeException e) {
                LOGGER.debug("Structure kit: generating {} failed: {}", structure, e.toString());
            }
        }
        return null;
    }

    /**
     * Scan rings around spawn for up to {@code max} chunks whose biome
     * (sampled just below sea level) satisfies the structure's biome
     * validator, nearest-first. Pure biome sampling, no generation.
     */
    static List<ChunkPos> biomeSpots(ServerLevel level, Structure structure, int max,
            BooleanSupplier cancelled) {
        List<ChunkPos> out = new ArrayList<>();
        ChunkGenerator gen = level.m_7726_().m_8481_();
        Climate.Sampler sampler = level.m_7726_().m_214994_().m_224579_();
        ChunkPos spawn = new ChunkPos(level.m_220360_());
        // The sample height is fixed for every spot. The biome test therefore ignores surface
        // biomes that differ from the one at this depth.
        int qy = QuartPos.m_175400_(level.m_5736_() - 8);
        // ring spacing in chunks
        int step = 8;
        for (int r = 1; r <= 40 && out.size() < max; r++) {
            ring:
            for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Only cells on the ring's edge are visited. Rings are step chunks apart, so ring
                // r lies 8r chunks from spawn.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                if (cancelled.getAsBoolean()) throw new CancellationException();
                ChunkPos c = new ChunkPos(spawn.f_45578_ + dx * step, spawn.f_45579_ + dz * step);
                // The biome is sampled near the chunk centre: quart offset +2 is about 8 blocks
                // in. The height is 8 blocks below sea level.
                Holder<Biome> biome = gen.m_62218_().m_203407_(QuartPos.m_175404_(c.f_45578_) + 2, qy,
                        QuartPos.m_175404_(c.f_45579_) + 2, sampler);
                if (structure.m_226559_().m_203333_(biome)) {
                    out.add(c);
                    // After a hit, the current ring ends and the next two rings are skipped, since
                    // the loop's own r++ follows this jump. Hits are therefore at least three
                    // rings apart.
                    r += 2; // skip the rings next to a hit
                    break ring;
                }
            }
            }
        }
        return out;
    }

    @Nullable
    static KitJson.Built capture(ServerLevel level, KitLibrary lib, ResourceLocation id,
            Structure structure) {
        return capture(level, lib, id, structure, () -> false);
    }

    @Nullable
    static KitJson.Built capture(ServerLevel level, KitLibrary lib, ResourceLocation id,
            Structure structure, BooleanSupplier cancelled) {
        return capture(level, lib, id, structure, cancelled, SEEDS);
    }

    /**
     * Test entry: capture one structure with the given number of seeds.
     *
     * @return the kit entry, null when the structure is unknown or nothing
     *         was recorded
     */
    public static KitIndex.Kit captureForTests(ServerLevel level, String id, int seeds) {
        ResourceLocation rl = new ResourceLocation(id);
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(rl);
        // An unknown id gives null instead of an exception.
        KitJson.Built built = structure == null ? null
                : capture(level, KitLibrary.get(), rl, structure, () -> false, seeds);
        return built == null ? null : built.kit();
    }

    /**
     * Capture one structure. Every seeded attempt records each piece in its
     * own {@link CaptureLevel} on flat terrain at FLAT_Y; the recorded blocks
     * are mapped into the piece's bbox frame and grouped by piece type.
     * Blocks outside a piece's box are ignored. On the first seed the whole
     * structure is also recorded as one piece.
     *
     * @return the kit entry, null when nothing was recorded
     */
    @Nullable
    static KitJson.Built capture(ServerLevel level, KitLibrary lib, ResourceLocation id,
            Structure structure, BooleanSupplier cancelled, int seedCount) {
        // This is a test hook. It sleeps in 10 ms steps and checks for cancellation between them.
        // An interrupt is turned into a cancellation so the caller sees one kind of failure.
        if (id.toString().equals(testSlowStructure)) {
            long until = System.currentTimeMillis() + testDelayMillis;
            while (System.currentTimeMillis() < until) {
                if (cancelled.getAsBoolean()) throw new CancellationException();
                try { Thread.sleep(10); }
                catch (InterruptedException ex) { throw new CancellationException(); }
            }
        }
        long t0 = System.currentTimeMillis();
        Map<String, List<Rec>> groups = new LinkedHashMap<>();
        List<Rec> wholes = new ArrayList<>();
        // This is a seed base tied to the id. Seed k uses base + k*1000 for generation and base +
        // k*7919 + i for piece i, so reruns of the same id are reproducible. The long cast keeps
        // the multiply from overflowing int, though it can still wrap in long.
        long base = (long) id.hashCode() * 341_873_128_712L;
        int pieceCount = 0;
        List<ChunkPos> spots = null; // scanned on the first attempt that needs it
        for (int k = 0; k < seedCount; k++) {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            // soft budget: a default run stops after the first seed once it
            // has piece groups and the budget is spent
            if (k > 0 && !groups.isEmpty() && System.currentTimeMillis() - t0 > SOFT_BUDGET_MS
                    && seedCount == SEEDS) break;
            // Biome spots are scanned once and reused by every later seed. Only the start index of
            // the rotation changes per attempt.
            if (spots == null) spots = biomeSpots(level, structure, 6, cancelled);
            StructureStart start = generate(level, structure, base + k * 1000L, k, spots);
            if (start == null) continue;
            List<StructurePiece> pieces = start.m_73602_();
            List<Map<Long, BlockState>> worldBlocks = new ArrayList<>();
            List<Rec> recs = new ArrayList<>();
            List<Frame> frames = new ArrayList<>();
            List<BoundingBox> actual = new ArrayList<>();
            // whole-structure accumulation: every piece contributes the world
            // blocks inside its own box, later unified in the union-bbox frame
            // as the "whole" piece
            Map<Long, BlockState> wholeBlocks = new LinkedHashMap<>();
            Map<Long, CompoundTag> wholeBes = new HashMap<>();
            List<CaptureLevel.CapturedEntity> wholeEntities = new ArrayList<>();
            for (int i = 0; i < pieces.size(); i++) {
                StructurePiece piece = pieces.get(i);
                CaptureLevel cap = new CaptureLevel(level, p -> false, base + k * 7919L + i,
                        PIECE_LIMIT).flat(FLAT_Y).cancelWhen(cancelled);
                postProcess(level, piece, cap, base + k * 7919L + i);
                BoundingBox declared = piece.m_73547_();
                // the declared box grown to every recorded block; monument
                // buildings keep their declared box
                BoundingBox box = piece.getClass().getSimpleName()
                        .equals("MonumentBuilding") ? declared : extent(declared, cap);
                actual.add(box);
                // The whole structure is accumulated on the first seed only. Accumulation stops
                // once the map passes WHOLE_LIMIT after a piece, so the map can end up somewhat
                // over the limit. The check further down then drops the whole piece entirely.
                if (k == 0 && wholeBlocks.size() <= WHOLE_LIMIT) {
                    for (Map.Entry<Long, BlockState> e : cap.recorded().long2ObjectEntrySet()) {
                        if (box.m_71051_(BlockPos.m_122022_(e.getKey()))) {
                            // Overlapping pieces overwrite each other here, so the last piece
                            // wins. The block-entity entry is kept in step with this: it is
                            // removed when the later block has none, so a stale tag cannot attach
                            // to the replacing block.
                            wholeBlocks.put(e.getKey(), e.getValue());
                            CompoundTag nbt = cap.blockEntityData(e.getKey());
                            if (nbt != null) wholeBes.put(e.getKey(), nbt);
                            else wholeBes.remove(e.getKey());
                        }
                    }
                    wholeEntities.addAll(cap.entities());
                }
                Frame f = Frame.of(piece, box);
                Rec rec = new Rec(piece.getClass().getSimpleName(), f.size());
                // declared uses the ungrown box mapped into the same frame, so grouping by
                // declared size stays stable even when seeds grow the actual box differently.
                rec.declared = Frame.of(piece, declared).size();
                Map<Long, BlockState> wb = new HashMap<>();
                for (Map.Entry<Long, BlockState> e : cap.recorded().long2ObjectEntrySet()) {
                    BlockPos p = BlockPos.m_122022_(e.getKey());
                    if (!box.m_71051_(p)) continue; // outside the piece box
                    wb.put(e.getKey(), e.getValue());
                    BlockPos c = f.map(box, p);
                    rec.blocks.put(c, f.map(e.getValue()));
                    CompoundTag nbt = cap.blockEntityData(e.getKey());
                    // Empty block-entity tags are dropped, so the template only carries real data.
                    if (nbt != null && !nbt.m_128456_()) rec.bes.put(c, nbt);
                }
                for (CaptureLevel.CapturedEntity ce : cap.entities()) {
                    rec.entities.add(new CaptureLevel.CapturedEntity(ce.nbt(), f.map(box, ce.pos())));
                }
                worldBlocks.add(wb);
                recs.add(rec);
                frames.add(f);
            }
            pieceCount = Math.max(pieceCount, pieces.size());
            // openings between touching pieces become connectors on both
            for (int i = 0; i < pieces.size(); i++) {
                for (int j = i + 1; j < pieces.size(); j++) {
                    // The declared boxes decide whether two pieces touch. The grown actual boxes
                    // are used only to map the opening into each piece's local frame.
                    adjacency(pieces.get(i).m_73547_(), pieces.get(j).m_73547_(),
                            actual.get(i), actual.get(j),
                            worldBlocks.get(i), worldBlocks.get(j),
                            recs.get(i), frames.get(i), recs.get(j), frames.get(j));
                }
            }
            for (int i = 0; i < recs.size(); i++) {
                Rec rec = recs.get(i);
                if (rec.blocks.isEmpty()) continue;
                // The monument is added both as its split core and wings and as the unsplit
                // building.
                if (rec.key.equals("MonumentBuilding")) {
                    splitMonument(rec, groups);
                }
                group(groups, rec);
            }
            // whole-structure unification: all pieces in the union-bbox frame
            // (only used as a piece for multi-piece structures)
            if (k == 0 && wholeBlocks.size() <= WHOLE_LIMIT && !wholeBlocks.isEmpty()) {
                BoundingBox box = start.m_73601_();
                for (BoundingBox b : actual) box = box.m_162386_(b);
                Frame f = Frame.of(Mirror.NONE, Rotation.NONE, box);
                Rec w = new Rec("whole", f.size());
                for (Map.Entry<Long, BlockState> e : wholeBlocks.entrySet()) {
                    BlockPos p = BlockPos.m_122022_(e.getKey());
                    if (!box.m_71051_(p)) continue; // outside the union box
                    BlockPos c = f.map(box, p);
                    w.blocks.put(c, e.getValue());
                    CompoundTag nbt = wholeBes.get(e.getKey());
                    if (nbt != null && !nbt.m_128456_()) w.bes.put(c, nbt);
                }
                for (CaptureLevel.CapturedEntity ce : wholeEntities) {
                    w.entities.add(new CaptureLevel.CapturedEntity(ce.nbt(), f.map(box, ce.pos())));
                }
                wholes.add(w);
            }
        }
        // null is returned only when no seed produced any usable record.
        if (groups.isEmpty() && wholes.isEmpty()) return null;
        List<KitIndex.Piece> pieces = new ArrayList<>();
        List<List<KitSource>> sources = new ArrayList<>();
        // single-piece structure: no "whole" piece, the first group is the start
        boolean single = pieceCount <= 1;
        // multi-piece: "whole" comes first and is a start piece
        if (!wholes.isEmpty() && !single) addPiece(level, lib, "whole", wholes, pieces, sources, true);
        for (Map.Entry<String, List<Rec>> g : groups.entrySet()) {
            addPiece(level, lib, g.getKey(), g.getValue(), pieces, sources,
                    single && pieces.isEmpty());
        }
        String ns = id.m_135827_();
        KitIndex.Source source = ns.equals("minecraft") ? KitIndex.Source.VANILLA
                : ns.equals("architectblueprints") ? KitIndex.Source.PELDEDOR : KitIndex.Source.MOD;
        KitIndex.Kit kit = new KitIndex.Kit(id.toString(), Map.of("en_us", KitJson.humanize(id.m_135815_())),
                source, ns, KitIndex.Kind.CAPTURED, id.toString(), "blocks", 6, 128,
                structure.m_226620_().m_7912_(), pieces);
        return new KitJson.Built(kit, sources);
    }

    /** declared box grown to cover every recorded block. */
    private static BoundingBox extent(BoundingBox box, CaptureLevel cap) {
        int minX = box.m_162395_(), minY = box.m_162396_(), minZ = box.m_162398_();
        int maxX = box.m_162399_(), maxY = box.m_162400_(), maxZ = box.m_162401_();
        for (long key : cap.recorded().keySet()) {
            int x = BlockPos.m_121983_(key), y = BlockPos.m_122008_(key), z = BlockPos.m_122015_(key);
            minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private static void postProcess(ServerLevel level, StructurePiece piece, CaptureLevel cap, long seed) {
        BoundingBox box = piece.m_73547_();
        try {
            // clip window: see CLIP_BELOW/CLIP_ABOVE, bounded by the level height
            BoundingBox clip = new BoundingBox(box.m_162395_(),
                    Math.max(level.m_141937_(), Math.min(box.m_162396_(), FLAT_Y) - CLIP_BELOW),
                    box.m_162398_(), box.m_162399_(),
                    Math.min(level.m_151558_() - 1, Math.max(box.m_162400_(), FLAT_Y + box.m_71057_()) + CLIP_ABOVE),
                    box.m_162401_());
            piece.m_213694_(cap, level.m_215010_(), level.m_7726_().m_8481_(),
                    RandomSource.m_216335_(seed), clip, new ChunkPos(box.m_162394_()), box.m_162394_());
        } catch (CancellationException e) {
            throw e;
        } catch (RuntimeException e) {
            LOGGER.debug("Structure kit: recording piece {} failed: {}", piece, e.toString());
        }
    }

    /**
     * Add a record to its group. Records of one piece type whose declared
     * size differs from the group's first record go to a numbered group
     * ({@code key_2}, {@code key_3}, ...). Same-sized records share their
     * connectors; exact duplicates are dropped and at most MAX_VARIANTS
     * records are kept per group.
     */
    private static void group(Map<String, List<Rec>> groups, Rec rec) {
        String key = rec.key;
        for (int n = 2; ; n++) {
            List<Rec> list = groups.get(key);
            // The key is taken only if its group is new or if the group's first record has the
            // same declared size. Otherwise the loop tries key_2, key_3 and so on. For example, a
            // third size of "Hall" ends up under "Hall_3" when "Hall" and "Hall_2" already hold
            // other sizes.
            if (list == null || list.get(0).declared.equals(rec.declared)) break;
            key = rec.key + "_" + n;
        }
        List<Rec> list = groups.computeIfAbsent(key, k -> new ArrayList<>());
        // share connectors between records of the same size
        for (Rec r : list) {
            if (r.size.equals(rec.size)) {
                r.connectors.putAll(rec.connectors);
                rec.connectors.putAll(r.connectors);
            }
        }
        int h = rec.hash();
        // The duplicate check runs after the connector merge. A dropped duplicate has already
        // given its connectors to the kept records of the same size.
        for (Rec r : list) if (r.hash() == h) return; // exact duplicate
        // Once the group is full, new distinct shapes are silently discarded. Only the first
        // MAX_VARIANTS seen survive.
        if (list.size() < MAX_VARIANTS) list.add(rec);
    }

    /**
     * Monument split: the building is cut into a core and two 25x21 wings
     * at its far Z end (X 0-24 and 33-57), each wing moved to its own
     * origin. The core gets two wing sockets, each wing one.
     */
    private static void splitMonument(Rec building, Map<String, List<Rec>> groups) {
        int sz = building.size.m_123343_();
        // The wings are the last 21 rows in Z. The core keeps its full size, minus the wing
        // blocks, so it has holes where the wings were. Its sockets face south from row wingZ-1 at
        // x 12 and 45, which are the centres of the wing spans.
        int wingZ = sz - 21;
        BoundingBox left = new BoundingBox(0, 0, wingZ, 24,
                building.size.m_123342_() - 1, sz - 1);
        BoundingBox right = new BoundingBox(33, 0, wingZ, 57,
                building.size.m_123342_() - 1, sz - 1);
        Rec core = new Rec("monument_core", building.size);
        Rec wingLeft = new Rec("monument_wing_left", new Vec3i(25, building.size.m_123342_(), 21));
        Rec wingRight = new Rec("monument_wing_right", new Vec3i(25, building.size.m_123342_(), 21));
        for (Map.Entry<BlockPos, BlockState> e : building.blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (left.m_71051_(p)) {
                wingLeft.blocks.put(p.m_7918_(0, 0, -wingZ), e.getValue());
                copyBe(building, wingLeft, p, p.m_7918_(0, 0, -wingZ));
            } else if (right.m_71051_(p)) {
                wingRight.blocks.put(p.m_7918_(-33, 0, -wingZ), e.getValue());
                copyBe(building, wingRight, p, p.m_7918_(-33, 0, -wingZ));
            } else {
                core.blocks.put(p, e.getValue());
                copyBe(building, core, p, p);
            }
        }
        // All entities stay with the core, including any standing inside the wing areas.
        for (CaptureLevel.CapturedEntity ce : building.entities) core.entities.add(ce);
        List<String> accepts = List.of("monument_wing");
        wingLeft.connectors.put("w0", new KitConnector("w0", new BlockPos(12, 1, 0),
                Direction.NORTH, Direction.UP, "monument_wing", accepts, null, KitConnector.Joint.ALIGNED));
        wingRight.connectors.put("w0", new KitConnector("w0", new BlockPos(12, 1, 0),
                Direction.NORTH, Direction.UP, "monument_wing", accepts, null, KitConnector.Joint.ALIGNED));
        core.connectors.put("w0", new KitConnector("w0", new BlockPos(12, 1, wingZ - 1),
                Direction.SOUTH, Direction.UP, "monument_wing", accepts, null, KitConnector.Joint.ALIGNED));
        core.connectors.put("w1", new KitConnector("w1", new BlockPos(45, 1, wingZ - 1),
                Direction.SOUTH, Direction.UP, "monument_wing", accepts, null, KitConnector.Joint.ALIGNED));
        group(groups, core);
        group(groups, wingLeft);
        group(groups, wingRight);
    }

    private static void copyBe(Rec from, Rec to, BlockPos p, BlockPos q) {
        CompoundTag nbt = from.bes.get(p);
        if (nbt != null) to.bes.put(q, nbt);
    }

    static boolean passable(@Nullable BlockState state) {
        // Treated as passable: null, air, anything with fluid, and blocks with an empty collision
        // shape or certain tagged or specific blocks. This lets doors, plants and the like count
        // as openings.
        return state == null || state.m_60795_()
                || !state.m_60819_().m_76178_()
                || (state.m_60812_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_).m_83281_()
                        || state.m_204336_(BlockTags.f_13103_)
                        || state.m_60713_(Blocks.f_50183_)
                        || state.m_204336_(BlockTags.f_13055_)
                        || state.m_60713_(Blocks.f_50033_));
    }

    /**
     * Two pieces whose declared boxes touch flush on a horizontal face: the
     * two-high passable opening nearest the centre of the shared face, with
     * recorded solid ground below on piece A's side, becomes a connector on
     * both pieces.
     */
    private static void adjacency(BoundingBox declaredA, BoundingBox declaredB,
            BoundingBox actualA, BoundingBox actualB,
            Map<Long, BlockState> worldA, Map<Long, BlockState> worldB,
            Rec recA, Frame frameA, Rec recB, Frame frameB) {
        for (Direction d : Direction.values()) {
            if (d.m_122434_().m_122478_()) continue; // horizontal faces only
            int aFace = d.m_122421_() == Direction.AxisDirection.POSITIVE
                    ? max(declaredA, d.m_122434_()) : min(declaredA, d.m_122434_());
            int bFace = d.m_122421_() == Direction.AxisDirection.POSITIVE
                    ? min(declaredB, d.m_122434_()) : max(declaredB, d.m_122434_());
            // The faces touch flush only when B's near face is the block right after A's far face
            // along d. For example, A ending at x=10 and B starting at x=11 count as touching for
            // EAST. Overlapping boxes or boxes with a gap are skipped.
            if (bFace != aFace + d.m_122421_().m_122540_()) continue;
            Direction.Axis other = d.m_122434_() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
            int lo = Math.max(min(declaredA, other), min(declaredB, other));
            int hi = Math.min(max(declaredA, other), max(declaredB, other));
            int ylo = Math.max(declaredA.m_162396_(), declaredB.m_162396_());
            int yhi = Math.min(declaredA.m_162400_(), declaredB.m_162400_());
            if (lo > hi || ylo > yhi) continue;
            int centre = (lo + hi) / 2;
            BlockPos found = null;
            search:
            for (int off = 0; off <= (hi - lo) / 2 + 1; off++) {
                for (int sign : new int[] { 1, -1 }) {
                    int w = centre + sign * off;
                    if (w < lo || w > hi) continue;
                    // y stops one below the top of the overlap so the block above the opening
                    // still lies inside both boxes.
                    for (int y = ylo; y < yhi; y++) {
                        BlockPos pa = d.m_122434_() == Direction.Axis.X
                                ? new BlockPos(aFace, y, w) : new BlockPos(w, y, aFace);
                        BlockPos pb = pa.m_121945_(d);
                        // Absent blocks count as passable, so air that was never recorded is an
                        // opening too. The support block must actually be recorded on A's side and
                        // must be solid.
                        if (passable(worldA.get(pa.m_121878_()))
                                && passable(worldA.get(pa.m_7494_().m_121878_()))
                                && passable(worldB.get(pb.m_121878_()))
                                && passable(worldB.get(pb.m_7494_().m_121878_()))
                                // recorded solid support below the opening
                                && worldA.containsKey(pa.m_7495_().m_121878_())
                                && !passable(worldA.get(pa.m_7495_().m_121878_()))) {
                            found = pa;
                            break search;
                        }
                    }
                }
            }
            if (found == null) continue;
            put(recA, frameA.map(actualA, found), frameA.map(d));
            // B's connector sits on the block just past the shared face and faces back toward A.
            put(recB, frameB.map(actualB, found.m_121945_(d)), frameB.map(d.m_122424_()));
        }
    }

    private static void put(Rec rec, BlockPos pos, Direction front) {
        // one opening per position and facing; the first one found wins
        String key = pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_() + "," + front.m_122433_();
        // Only the first connector at a given position and facing is kept, so repeat adjacency
        // hits or merged seeds do not stack.
        if (rec.connectors.containsKey(key)) return;
        rec.connectors.put(key, new KitConnector("o", pos, front, Direction.UP,
                OPENING, List.of(OPENING), null, KitConnector.Joint.ALIGNED));
    }

    private static int min(BoundingBox box, Direction.Axis axis) {
        return switch (axis) { case X -> box.m_162395_(); case Y -> box.m_162396_(); case Z -> box.m_162398_(); };
    }

    private static int max(BoundingBox box, Direction.Axis axis) {
        return switch (axis) { case X -> box.m_162399_(); case Y -> box.m_162400_(); case Z -> box.m_162401_(); };
    }

    private static void addPiece(ServerLevel level, KitLibrary lib, String id, List<Rec> recs,
            List<KitIndex.Piece> pieces, List<List<KitSource>> sources, boolean start) {
        List<KitIndex.Variant> vars = new ArrayList<>();
        List<KitSource> srcs = new ArrayList<>();
        for (int i = 0; i < recs.size(); i++) {
            Rec r = recs.get(i);
            List<KitConnector> conns = new ArrayList<>(r.connectors.values());
            // Connectors are sorted by y, x, z, then facing, so the numbered ids "o0", "o1" and so
            // on are stable between runs. Named connectors such as the monument's "w0" keep their
            // ids.
            conns.sort(Comparator.comparingInt((KitConnector a) -> a.pos().m_123342_())
                    .thenComparingInt(a -> a.pos().m_123341_())
                    .thenComparingInt(a -> a.pos().m_123343_())
                    .thenComparing(a -> a.front().m_122433_()));
            List<KitConnector> named = new ArrayList<>();
            for (int j = 0; j < conns.size(); j++) {
                KitConnector c = conns.get(j);
                named.add(new KitConnector(c.id().equals("o") ? "o" + j : c.id(),
                        c.pos(), c.front(), c.top(), c.name(), c.accepts(), null, c.joint()));
            }
            StructureTemplate t = template(level, r);
            KitLibrary.TemplateInfo info = lib.info(t);
            vars.add(new KitIndex.Variant(id + "#" + i,
                    Map.of("en_us", KitJson.humanize(id) + (recs.size() > 1 ? " " + (i + 1) : "")),
                    r.size, named, 1, true, "none", "rigid",
                    info.entities(), info.loot(), info.blocks()));
            srcs.add(new KitSource.Captured(t));
        }
        pieces.add(new KitIndex.Piece(id,
                Map.of("en_us", KitJson.humanize(id)), vars, start || id.equals("whole")));
        sources.add(srcs);
    }

    /** build a structure template from one record. */
    static StructureTemplate template(ServerLevel level, Rec r) {
        CompoundTag tag = new CompoundTag();
        Map<BlockState, Integer> index = new HashMap<>();
        ListTag palette = new ListTag();
        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : r.blocks.entrySet()) {
            // Each distinct block state gets one palette entry. The index is its order of first
            // appearance in insertion order.
            int idx = index.computeIfAbsent(e.getValue(), st -> {
                palette.add(NbtUtils.m_129202_(st));
                return palette.size() - 1;
            });
            CompoundTag b = new CompoundTag();
            b.m_128365_("pos", ints(e.getKey().m_123341_(), e.getKey().m_123342_(), e.getKey().m_123343_()));
            b.m_128405_("state", idx);
            CompoundTag nbt = r.bes.get(e.getKey());
            if (nbt != null) b.m_128365_("nbt", nbt);
            blocks.add(b);
        }
        ListTag entities = new ListTag();
        for (CaptureLevel.CapturedEntity ce : r.entities) {
            CompoundTag et = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.m_128500_(ce.pos().f_82479_));
            pos.add(DoubleTag.m_128500_(ce.pos().f_82480_));
            pos.add(DoubleTag.m_128500_(ce.pos().f_82481_));
            et.m_128365_("pos", pos);
            BlockPos bp = BlockPos.m_274446_(ce.pos());
            et.m_128365_("blockPos", ints(bp.m_123341_(), bp.m_123342_(), bp.m_123343_()));
            CompoundTag nbt = ce.nbt().m_6426_();
            // UUID and Pos are removed so that placed copies get fresh ids, with position coming
            // from the template's own pos fields.
            nbt.m_128473_("UUID");
            nbt.m_128473_("Pos");
            et.m_128365_("nbt", nbt);
            entities.add(et);
        }
        tag.m_128365_("size", ints(r.size.m_123341_(), r.size.m_123342_(), r.size.m_123343_()));
        tag.m_128365_("palette", palette);
        tag.m_128365_("blocks", blocks);
        tag.m_128365_("entities", entities);
        // The current data version is stamped on the template, so loading it applies no upgrade
        // step.
        tag.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        StructureTemplate t = new StructureTemplate();
        t.m_246595_(level.m_246945_(Registries.f_256747_), tag);
        return t;
    }

    private static ListTag ints(int... v) {
        ListTag l = new ListTag();
        for (int i : v) l.add(IntTag.m_128679_(i));
        return l;
    }

}
