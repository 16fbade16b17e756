/*
 * Turns a list of terrain operations into per-chunk block change lists that a job runner pulls one
 * chunk at a time, and saves and restores such a job. Plans are either declared from the ops'
 * footprint and generated later in prepare, or generated at once by planNow; undo and worldgen
 * jobs are built directly from ready block changes. Generation fills byChunk, generate then drains
 * it chunk by chunk, and total keeps the count taken at generation. Block changes and biomes are
 * saved as palette-indexed arrays.
 */
package de.peldedor.blueprints.terraform.job;

import de.peldedor.blueprints.job.BlockChange;
import de.peldedor.blueprints.job.JobSource;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.terraform.ChangeSet;
import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.TerraformResult;
import de.peldedor.blueprints.terraform.TerraformTools;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.TerrainSampler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;

/**
 * {@link JobSource} replaying a terrain plan chunk by chunk. A declared plan
 * is generated lazily in {@link #prepare} once all of its chunks are
 * available.
 *
 * Persistent as a whole job: already generated output is saved, otherwise
 * the plan is re-generated from {@link #ops} after loading.
 */
public final class TerraformJobSource implements JobSource {

    public static final String TYPE = "terraform";

    /** Chunk tickets for jobs that load their own chunks. */
    public static final net.minecraft.server.level.TicketType<net.minecraft.world.level.ChunkPos> TICKET =
        net.minecraft.server.level.TicketType.m_9465_("architectblueprints_terraform",
            Comparator.comparingLong(net.minecraft.world.level.ChunkPos::m_45588_), 600);

    /** What a job does: shaping, an explicit undo, committing worldgen, or a biome change. */
    public enum Kind { PLAN, UNDO, WORLDGEN, BIOME }

    /** Job settings, persisted with the job. */
    public record Settings(boolean free, boolean keepDug, int blocksPerTick,
                           int undoLimit, int maxArea, int maxBlocks, boolean loadChunks) {

        /**
         * Writes every setting under its own key; Settings.load reads the same keys, so a renamed
         * key must change in both places.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128379_("Free", free);
            t.m_128379_("KeepDug", keepDug);
            t.m_128405_("PerTick", blocksPerTick);
            t.m_128405_("Undo", undoLimit);
            t.m_128405_("MaxArea", maxArea);
            t.m_128405_("MaxBlocks", maxBlocks);
            t.m_128379_("Load", loadChunks);
            return t;
        }

        /**
         * Reads the keys written by save. blocksPerTick is clamped to at least 1, so a stored 0 or
         * negative count loads as 1; all other values load as stored.
         */
        public static Settings load(CompoundTag t) {
            return new Settings(t.m_128471_("Free"), t.m_128471_("KeepDug"),
                Math.max(1, t.m_128451_("PerTick")), t.m_128451_("Undo"),
                t.m_128451_("MaxArea"), t.m_128451_("MaxBlocks"), t.m_128471_("Load"));
        }
    }


    public final Kind kind;
    public final Settings settings;
    private final List<TerraformOp> ops;
    /** Height hint for terrain sampling. */
    private final int hintY;

    /**
     * Packed chunk keys the job covers, in insertion order and without duplicates. For a declared
     * plan this is the grown footprint and stays so after generation; for jobs generated at once
     * it is the set of chunks that have changes.
     */
    private final Set<Long> chunks = new LinkedHashSet<>();
    /** Null until generated. */
    @Nullable private Map<Long, List<BlockChange>> byChunk;
    /**
     * Number of block changes at generation time, including the removal entries convert adds;
     * generate does not lower it.
     */
    private int total;
    /** Translation key of the rejection reason, if the plan was rejected. */
    @Nullable private String rejected;
    /** Lock report from generation; not persisted. */
    private List<TerraformResult.Lock> locks = List.of();
    /** Biome ids keyed by packed cell position. */
    private Map<Long, String> biomes = Map.of();
    /** Id of the plan this job belongs to. */
    private String planId = "";

    public String planId() {
        return planId;
    }

    /**
     * Undo record the plan was based on; only planNow with a previous record sets it.
     */
    private List<BlockChange> previousOriginals = List.of();
    /** Locks registered once the job finishes without being cancelled. */
    private List<de.peldedor.blueprints.terraform.lock.LockSpec> lockSpecs = List.of();

    public List<BlockChange> previousOriginals() {
        return previousOriginals;
    }

    public Map<Long, String> biomes() {
        return biomes;
    }

    /**
     * Copies every field into a new job of the given kind, with a copy of the given biomes. The
     * change map is shared by reference, so chunks drained through generate on one instance are
     * gone from the other as well.
     */
    public TerraformJobSource withBiomes(Map<Long, String> biomes, Kind kind) {
        TerraformJobSource s = new TerraformJobSource(kind, settings, ops, hintY);
        s.chunks.addAll(chunks);
        s.byChunk = byChunk;
        s.total = total;
        s.rejected = rejected;
        s.locks = locks;
        s.biomes = Map.copyOf(biomes);
        s.planId = planId;
        s.previousOriginals = previousOriginals;
        s.lockSpecs = lockSpecs;
        return s;
    }

    /**
     * Keeps an immutable copy of the ops, so later changes to the caller's list do not reach the
     * job.
     */
    private TerraformJobSource(Kind kind, Settings settings,
                               List<TerraformOp> ops, int hintY) {
        this.kind = kind;
        this.settings = settings;
        this.ops = List.copyOf(ops);
        this.hintY = hintY;
    }

    /** Declares a plan's chunks from its footprint, generating nothing. */
    @Nullable
    public static TerraformJobSource plan(List<TerraformOp> ops,
                                          Settings settings) {
        // Null when the ops give no footprint. The loops read the array as min x, min z, max x,
        // max z.
        int[] fp = TerraformTools.footprint(ops);
        if (fp == null) return null;
        TerraformJobSource s = new TerraformJobSource(Kind.PLAN, settings,
            ops, ops.get(0).input().hintY());
        // Footprint grown by one block on each side.
        for (int cz = (fp[1] - 1) >> 4; cz <= (fp[3] + 1) >> 4; cz++) {
            for (int cx = (fp[0] - 1) >> 4; cx <= (fp[2] + 1) >> 4; cx++) {
                s.chunks.add(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz));
            }
        }
        return s;
    }

    /**
     * Generates a plan immediately against the available chunks.
     */
    @Nullable
    public static TerraformJobSource planNow(ServerLevel level,
                                             List<TerraformOp> ops,
                                             Settings settings,
                                             java.util.function.LongPredicate available) {
        // Same as the full form with no undo record and an empty plan id.
        return planNow(level, ops, settings, available, null, "");
    }

    /** Generates a plan immediately. With a previous undo record, the world
     *  is sampled with the recorded original states, and every position the
     *  previous plan touched that the new one leaves alone is set back to its
     *  recorded state. */
    @Nullable
    public static TerraformJobSource planNow(ServerLevel level,
                                             List<TerraformOp> ops,
                                             Settings settings,
                                             java.util.function.LongPredicate available,
                                             @Nullable TerraformJobs.UndoRecord basedOn,
                                             String planId) {
        // Only the core footprint has to be available.
        int[] core = TerraformTools.footprint(ops, false);
        // Returns null when there is no footprint or any core chunk is missing; chunks beyond the
        // core are reached only through the gate below.
        if (core == null) return null;
        for (int cz = core[1] >> 4; cz <= core[3] >> 4; cz++) {
            for (int cx = core[0] >> 4; cx <= core[2] >> 4; cx++) {
                if (!available.test(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz))) return null;
            }
        }
        TerrainSampler.ChunkGate gate =
            (cx, cz) -> available.test(
                net.minecraft.world.level.ChunkPos.m_45589_(cx, cz));
        java.util.Map<Long, net.minecraft.world.level.block.state.BlockState>
            base = null;
        // Each packed position keeps the first state recorded for it; later records for the same
        // position are ignored.
        if (basedOn != null) {
            base = new java.util.LinkedHashMap<>();
            for (BlockChange c : basedOn.changes()) {
                base.putIfAbsent(c.pos().m_121878_(), c.state());
            }
        }
        TerrainSampler sampler = new TerrainSampler(level,
            ops.get(0).input().hintY(), gate, base);
        // The block limit is passed as unbounded; maxBlocks is checked afterwards against the
        // final list, which may include restored positions.
        TerraformResult result = TerraformTools.generate(ops, sampler,
            new TerraformTools.Limits(settings.maxArea(),
                Integer.MAX_VALUE));
        TerraformJobSource s = new TerraformJobSource(
            Kind.PLAN, settings, ops, ops.get(0).input().hintY());
        // Set before the rejection checks, so a rejected plan still reports generated() with no
        // chunks and a total of zero.
        s.byChunk = new LinkedHashMap<>();
        s.locks = result.locks();
        s.lockSpecs = result.lockSpecs();
        s.planId = planId == null ? "" : planId;
        List<TerrainChange> changes = result.changes();
        if (base != null) {
            // Restore positions only the previous plan touched, then apply
            // the new changes on top.
            ChangeSet diff = new ChangeSet(new TerrainSampler(level,
                ops.get(0).input().hintY(), gate));
            java.util.Set<Long> planned = new java.util.HashSet<>();
            for (TerrainChange c : result.changes()) {
                planned.add(c.pos().m_121878_());
            }
            // Positions the previous plan changed but the new result leaves out go back to their
            // recorded state in the blend zone. Example: the record covers A and B, the new result
            // covers B only, so A is restored and B takes its new state.
            for (var e : base.entrySet()) {
                if (!planned.contains(e.getKey())) {
                    diff.put(net.minecraft.core.BlockPos.m_122022_(e.getKey()),
                        e.getValue(), TerrainChange.kindOf(e.getValue()),
                        TerrainChange.Zone.BLEND);
                }
            }
            // Added after the restores; the restore loop skipped every planned position, so the
            // two sets do not overlap.
            for (TerrainChange c : result.changes()) {
                diff.put(c.pos(), c.state(), c.kind(), c.zone());
            }
            changes = diff.sorted();
            s.previousOriginals = List.copyOf(basedOn.changes());
            s.biomes = Map.copyOf(basedOn.biomes());
        }
        // The emptiness test looks at the raw result, while the block limit below counts the
        // merged list with restored positions.
        if (result.changes().isEmpty() && !result.warnings().isEmpty()
            && result.heightDiff() == null) {
            // Nothing generated: reject with the first warning.
            s.rejected = result.warnings().get(0);
        } else if (changes.size() > settings.maxBlocks()) {
            s.rejected = "message.architectblueprints.terraform.too_many_blocks";
        } else {
            s.convert(changes);
        }
        // Chunks come from the generated lists, so a rejected plan ends with no chunks.
        s.chunks.addAll(s.byChunk.keySet());
        for (List<BlockChange> list : s.byChunk.values()) s.total += list.size();
        return s;
    }

    /** Undo job replaying captured original blocks. */
    public static TerraformJobSource restore(List<BlockChange> originals,
                                             Settings settings) {
        // Undo jobs carry no ops and a fixed hint height; their changes are ready at once, so
        // prepare returns immediately for them.
        TerraformJobSource s = new TerraformJobSource(Kind.UNDO, settings, List.of(), 64);
        s.byChunk = new LinkedHashMap<>();
        // Originals keep their input order within each chunk's list.
        for (BlockChange c : originals) {
            long chunk = net.minecraft.world.level.ChunkPos.m_45589_(
                c.pos().m_123341_() >> 4, c.pos().m_123343_() >> 4);
            s.chunks.add(chunk);
            s.byChunk.computeIfAbsent(chunk, k -> new ArrayList<>()).add(c);
        }
        s.total = originals.size();
        return s;
    }

    public List<TerraformOp> ops() {
        return ops;
    }

    public boolean generated() {
        return byChunk != null;
    }

    public int total() {
        return total;
    }

    @Nullable
    public String rejected() {
        return rejected;
    }

    public List<de.peldedor.blueprints.terraform.lock.LockSpec> lockSpecs() {
        return lockSpecs;
    }

    public List<TerraformResult.Lock> locks() {
        return locks;
    }

    @Override
    public String type() {
        return TYPE;
    }

    @Override
    public java.util.Collection<Long> chunks() {
        return chunks;
    }

    @Override
    public void prepare(ServerLevel level,
                        java.util.function.LongPredicate available,
                        int budget) {
        // Any non-null map, including the empty one of a rejected plan, means generation already
        // ran, so it runs at most once per instance.
        if (byChunk != null) return;
        // Generate only once every declared chunk is available.
        List<Long> missing = new ArrayList<>();
        for (long c : chunks) if (!available.test(c)) missing.add(c);
        if (!missing.isEmpty()) {
            // Optionally load the missing chunks with tickets.
            if (settings.loadChunks()) {
                // Tickets are requested again on every call while chunks are still missing;
                // generation waits for a later call.
                for (long c : missing) {
                    var pos = new net.minecraft.world.level.ChunkPos(c);
                    level.m_7726_().m_8387_(TICKET, pos, 1, pos);
                }
            }
            return;
        }
        TerrainSampler sampler = new TerrainSampler(level, hintY,
            (cx, cz) -> available.test(net.minecraft.world.level.ChunkPos.m_45589_(cx, cz)));
        // Same limits as planNow: only the area is limited during generation, the block count is
        // checked below.
        TerraformResult result = TerraformTools.generate(ops, sampler,
            new TerraformTools.Limits(settings.maxArea(),
                Integer.MAX_VALUE));
        locks = result.locks();
        lockSpecs = result.lockSpecs();
        // Assigned before the checks so that a rejection also ends further prepare calls.
        byChunk = new LinkedHashMap<>();
        if (result.changes().isEmpty() && !result.warnings().isEmpty()
            && result.heightDiff() == null) {
            rejected = result.warnings().get(0);
            return;
        }
        // The limit counts terrain changes only; the removal entries convert adds for loose blocks
        // are not counted here, though total includes them.
        if (result.changes().size() > settings.maxBlocks()) {
            rejected = "message.architectblueprints.terraform.too_many_blocks";
            return;
        }
        convert(result.changes());
        for (List<BlockChange> list : byChunk.values()) total += list.size();
    }

    /**
     * Needs byChunk already set; it appends to the existing per-chunk lists.
     */
    private void convert(List<TerrainChange> changes) {
        // Loose, fluid-free blocks that get replaced are removed first,
        // top down, before the changes themselves are applied.
        List<TerrainChange> plants = new ArrayList<>();
        for (TerrainChange c : changes) {
            if (c.isRemoval()) continue;
            // Keeps placing changes whose previous state is not air, counts as loose and holds no
            // fluid; removals are skipped since they clear the block anyway.
            if (c.previous().m_60795_()
                || !TerrainSampler.isLoose(c.previous())
                || !c.previous().m_60819_().m_76178_()) continue;
            plants.add(c);
        }
        // Sorted by descending y, so plants at y 70 and 68 are queued 70 first. Each removal lands
        // in its chunk's list ahead of the change at the same position, because all changes are
        // appended afterwards.
        plants.sort(Comparator.comparingInt(
            (TerrainChange c) -> -c.pos().m_123342_()));
        for (TerrainChange c : plants) {
            byChunk.computeIfAbsent(net.minecraft.world.level.ChunkPos.m_45589_(
                c.pos().m_123341_() >> 4, c.pos().m_123343_() >> 4),
                k -> new ArrayList<>()).add(new BlockChange(c.pos(),
                net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(),
                BlockChange.Mode.REMOVE));
        }
        for (TerrainChange c : changes) add(c);
    }

    /** Worldgen job built directly from a ready change set. */
    public static TerraformJobSource fromChanges(List<TerrainChange> changes, Settings settings) {
        // Worldgen jobs carry no ops; total also counts the removal entries added by convert.
        TerraformJobSource s = new TerraformJobSource(Kind.WORLDGEN, settings, List.of(), 64);
        s.byChunk = new LinkedHashMap<>();
        s.convert(changes);
        s.chunks.addAll(s.byChunk.keySet());
        for (List<BlockChange> list : s.byChunk.values()) s.total += list.size();
        return s;
    }

    /**
     * Removals are written as air with REMOVE mode; every other change places its target state.
     */
    private void add(TerrainChange c) {
        long chunk = net.minecraft.world.level.ChunkPos.m_45589_(c.pos().m_123341_() >> 4, c.pos().m_123343_() >> 4);
        List<BlockChange> list = byChunk.computeIfAbsent(chunk, k -> new ArrayList<>());
        if (c.isRemoval()) {
            list.add(new BlockChange(c.pos(), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), BlockChange.Mode.REMOVE));
        } else {
            list.add(new BlockChange(c.pos(), c.state(), BlockChange.Mode.PLACE));
        }
    }

    @Override
    public net.minecraft.world.item.Item costItem(net.minecraft.world.level.block.state.BlockState state) {
        // Only worldgen jobs skip the tag-based exemption in costOf.
        return costOf(state, kind == Kind.WORLDGEN);
    }

    /** The item consumed for placing the given state. */
    public static net.minecraft.world.item.Item costOf(net.minecraft.world.level.block.state.BlockState state,
                                                       boolean worldgen) {
        net.minecraft.world.level.block.Block b = state.m_60734_();
        // These seven blocks all map to one item, checked before the exemption below, so that
        // exemption never applies to them.
        if (b == net.minecraft.world.level.block.Blocks.f_50440_
            || b == net.minecraft.world.level.block.Blocks.f_50599_
            || b == net.minecraft.world.level.block.Blocks.f_50195_
            || b == net.minecraft.world.level.block.Blocks.f_152481_
            || b == net.minecraft.world.level.block.Blocks.f_50093_
            || b == net.minecraft.world.level.block.Blocks.f_152549_
            || b == net.minecraft.world.level.block.Blocks.f_152544_) {
            return net.minecraft.world.item.Items.f_42329_;
        }
        if (b == net.minecraft.world.level.block.Blocks.f_50069_) return net.minecraft.world.item.Items.f_42594_;
        if (b == net.minecraft.world.level.block.Blocks.f_152550_) return net.minecraft.world.item.Items.f_151035_;
        // The two lock blocks return the same item as the exempt case below.
        if (b == de.peldedor.blueprints.terraform.lock.LockBlocks.CONTROLLER.get()
            || b == de.peldedor.blueprints.terraform.lock.LockBlocks.TERMINAL.get()) {
            return net.minecraft.world.item.Items.f_41852_;
        }
        // Liquids and loose blocks are free; outside worldgen jobs, so are
        // blocks in the two checked tags.
        if ((!state.m_60819_().m_76178_() && state.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock)
            || TerrainSampler.isLoose(state)
            || (!worldgen && (state.m_204336_(net.minecraft.tags.BlockTags.f_13035_)
                || state.m_204336_(net.minecraft.tags.BlockTags.f_13106_)))) {
            return net.minecraft.world.item.Items.f_41852_;
        }
        // Any other block costs the item the block itself provides.
        return b.m_5456_();
    }

    @Override
    public void finished(WorldJob job,
                         net.minecraft.server.level.ServerLevel level,
                         boolean cancelled) {
        // Lock specs from generation are registered only for jobs that were not cancelled; the job
        // is passed to collect either way.
        if (!cancelled) {
            de.peldedor.blueprints.terraform.lock.LockRegistry registry =
                de.peldedor.blueprints.terraform.lock.LockRegistry.get(level.m_7654_());
            for (de.peldedor.blueprints.terraform.lock.LockSpec spec : lockSpecs) {
                registry.register(job.dimension, spec, job.owner);
            }
        }
        TerraformJobs.collect(level.m_7654_(), job);
    }

    @Override
    @Nullable
    public List<BlockChange> generate(ServerLevel level, long chunk,
                                      java.util.function.LongPredicate available) {
        // Null tells the runner the plan is not generated yet.
        if (byChunk == null) return null;
        // Removing the list hands each chunk's changes out once; a second request, or a chunk
        // without changes, gets an empty list.
        List<BlockChange> list = byChunk.remove(chunk);
        return list == null ? List.of() : list;
    }

    @Override
    public net.minecraft.network.chat.Component label() {
        return net.minecraft.network.chat.Component.m_237115_(switch (kind) {
            case UNDO -> "message.architectblueprints.terraform.label_undo";
            case WORLDGEN -> "message.architectblueprints.terraform.label_worldgen";
            case BIOME -> "message.architectblueprints.terraform.label_biome";
            case PLAN -> "message.architectblueprints.terraform.label";
        });
    }

    @Override
    public int blocksPerTick() {
        return settings.blocksPerTick();
    }

    @Override
    public boolean free() {
        return settings.free();
    }

    @Override
    public boolean keepRemoved() {
        // Free jobs never keep removed blocks, whatever keepDug says.
        return !settings.free() && settings.keepDug();
    }

    @Override
    public int undoLimit() {
        return settings.undoLimit();
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", kind.name());
        tag.m_128365_("Settings", settings.save());
        ListTag list = new ListTag();
        for (TerraformOp op : ops) list.add(op.save());
        tag.m_128365_("Ops", list);
        tag.m_128405_("Hint", hintY);
        // Saves the declared chunks even after generation, so a loaded job keeps the same chunk
        // set.
        tag.m_128388_("Chunks", chunks.stream().mapToLong(Long::longValue).toArray());
        tag.m_128405_("Total", total);
        // Biome ids are stored once in a shared table and referenced by index.
        if (!biomes.isEmpty()) tag.m_128365_("Biomes", writeBiomes(biomes));
        tag.m_128359_("PlanId", planId);
        ListTag specs = new ListTag();
        lockSpecs.forEach(l -> specs.add(l.save()));
        tag.m_128365_("LockSpecs", specs);
        if (!previousOriginals.isEmpty()) tag.m_128365_("Previous", writeChanges(previousOriginals));
        if (rejected != null) tag.m_128359_("Rejected", rejected);
        // Only chunks not yet handed out by generate remain in the map, so a loaded job resumes
        // with the rest. Without this entry the loaded job generates again in prepare. The lock
        // report is not saved.
        if (byChunk != null) {
            ListTag gen = new ListTag();
            for (var e : byChunk.entrySet()) {
                CompoundTag ct = writeChanges(e.getValue());
                ct.m_128356_("Chunk", e.getKey());
                gen.add(ct);
            }
            tag.m_128365_("Generated", gen);
        }
        return tag;
    }

    public static TerraformJobSource load(CompoundTag tag) {
        Kind kind;
        try {
            // An unknown kind name falls back to PLAN.
            kind = Kind.valueOf(tag.m_128461_("Kind"));
        } catch (IllegalArgumentException e) {
            kind = Kind.PLAN;
        }
        List<TerraformOp> ops = new ArrayList<>();
        for (Tag t : tag.m_128437_("Ops", 10)) ops.add(TerraformOp.load((CompoundTag) t));
        TerraformJobSource s = new TerraformJobSource(
            kind,
            Settings.load(tag.m_128469_("Settings")),
            ops, tag.m_128451_("Hint"));
        for (long c : tag.m_128467_("Chunks")) s.chunks.add(c);
        s.total = tag.m_128451_("Total");
        // Without a Biomes entry the loops in readBiomes run zero times, giving an empty map.
        s.biomes = Map.copyOf(readBiomes(tag.m_128469_("Biomes")));
        s.planId = tag.m_128461_("PlanId");
        List<de.peldedor.blueprints.terraform.lock.LockSpec> specs = new ArrayList<>();
        for (Tag t : tag.m_128437_("LockSpecs", 10)) {
            specs.add(de.peldedor.blueprints.terraform.lock.LockSpec.load((CompoundTag) t));
        }
        s.lockSpecs = List.copyOf(specs);
        s.previousOriginals = tag.m_128441_("Previous")
            ? List.copyOf(readChanges(tag.m_128469_("Previous"))) : List.of();
        s.rejected = tag.m_128441_("Rejected") ? tag.m_128461_("Rejected") : null;
        // Present only if the job had generated before saving; locks stay empty after loading.
        if (tag.m_128441_("Generated")) {
            s.byChunk = new LinkedHashMap<>();
            for (Tag t : tag.m_128437_("Generated", 10)) {
                CompoundTag ct = (CompoundTag) t;
                s.byChunk.put(ct.m_128454_("Chunk"), readChanges(ct));
            }
        }
        return s;
    }

    /**
     * Each distinct state is stored once in the palette and referenced by index. Example: states
     * A, B, A give a palette of two entries and indexes 0, 1, 0. Modes are stored as enum
     * ordinals.
     */
    public static CompoundTag writeChanges(List<BlockChange> changes) {
        CompoundTag tag = new CompoundTag();
        Map<net.minecraft.world.level.block.state.BlockState, Integer> index = new java.util.HashMap<>();
        ListTag palette = new ListTag();
        long[] positions = new long[changes.size()];
        int[] states = new int[changes.size()];
        byte[] modes = new byte[changes.size()];
        for (int i = 0; i < changes.size(); i++) {
            BlockChange c = changes.get(i);
            positions[i] = c.pos().m_121878_();
            states[i] = index.computeIfAbsent(c.state(), st -> {
                palette.add(net.minecraft.nbt.NbtUtils.m_129202_(st));
                return palette.size() - 1;
            });
            modes[i] = (byte) c.mode().ordinal();
        }
        tag.m_128365_("Palette", palette);
        tag.m_128388_("Pos", positions);
        tag.m_128385_("State", states);
        tag.m_128382_("Mode", modes);
        return tag;
    }

    /**
     * Reads the layout written by writeChanges. Entries are read up to the shortest of the three
     * arrays, and those with an out-of-range palette index are dropped. Mode 1 reads as REMOVE and
     * any other value as PLACE, so REMOVE must keep ordinal 1 for saved jobs to load unchanged.
     */
    public static List<BlockChange> readChanges(CompoundTag tag) {
        List<net.minecraft.world.level.block.state.BlockState> palette = new ArrayList<>();
        for (Tag t : tag.m_128437_("Palette", 10)) {
            palette.add(net.minecraft.nbt.NbtUtils.m_247651_(
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(), (CompoundTag) t));
        }
        long[] positions = tag.m_128467_("Pos");
        int[] states = tag.m_128465_("State");
        byte[] modes = tag.m_128463_("Mode");
        List<BlockChange> out = new ArrayList<>(positions.length);
        for (int i = 0; i < positions.length && i < states.length && i < modes.length; i++) {
            if (states[i] < 0 || states[i] >= palette.size()) continue;
            out.add(new BlockChange(net.minecraft.core.BlockPos.m_122022_(positions[i]),
                palette.get(states[i]),
                modes[i] == 1 ? BlockChange.Mode.REMOVE : BlockChange.Mode.PLACE));
        }
        return out;
    }

    /**
     * Each distinct id is stored once; cells hold the packed positions and index points into the
     * id list. Example: values x, y, x give ids x, y and index 0, 1, 0. indexOf scans the id list
     * for every entry.
     */
    public static CompoundTag writeBiomes(Map<Long, String> biomes) {
        CompoundTag tag = new CompoundTag();
        List<String> ids = new ArrayList<>();
        long[] cells = new long[biomes.size()];
        int[] index = new int[biomes.size()];
        int i = 0;
        for (var e : biomes.entrySet()) {
            cells[i] = e.getKey();
            int k = ids.indexOf(e.getValue());
            if (k < 0) { ids.add(e.getValue()); k = ids.size() - 1; }
            index[i++] = k;
        }
        net.minecraft.nbt.ListTag names = new net.minecraft.nbt.ListTag();
        ids.forEach(id -> names.add(net.minecraft.nbt.StringTag.m_129297_(id)));
        tag.m_128365_("Ids", names);
        tag.m_128388_("Cells", cells);
        tag.m_128385_("Index", index);
        return tag;
    }

    /**
     * Reads up to the shorter of the two arrays and drops entries whose index falls outside the id
     * list.
     */
    public static Map<Long, String> readBiomes(CompoundTag tag) {
        List<String> ids = new ArrayList<>();
        for (Tag t : tag.m_128437_("Ids", 8)) ids.add(t.m_7916_());
        long[] cells = tag.m_128467_("Cells");
        int[] index = tag.m_128465_("Index");
        Map<Long, String> out = new LinkedHashMap<>();
        for (int i = 0; i < cells.length && i < index.length; i++) {
            if (index[i] >= 0 && index[i] < ids.size()) out.put(cells[i], ids.get(index[i]));
        }
        return out;
    }
}
