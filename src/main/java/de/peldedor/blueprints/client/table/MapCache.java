/*
 * Caches and draws the map's terrain in two tiers: per-chunk detail meshes of real block models,
 * and coarse coloured LOD tiles built from LodStore heightmap regions. drawDetail picks visible
 * columns, computes their vertical bands, queues builds on a three-thread pool using pooled buffer
 * packs, draws the ready sections and returns the chunks it covered. drawLod then uses that set to
 * skip hidden tiles and queues tile builds on the same pool. The workers never touch the cache
 * maps; they hand results back through two concurrent queues, which tick() drains within a time
 * budget. tick() also watches vanilla render chunks for rebuilds and evicts by least recent use.
 */
package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import de.peldedor.blueprints.BlueprintsConfig;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.joml.Matrix4f;

/**
 * Renders cached map columns in two mesh tiers:
 * <ul>
 *   <li><b>detail</b> — block models baked per chunk column on background
 *       threads, one vertex buffer per chunk and render layer. Columns are
 *       sliced to a vertical band around the surface, and only visible
 *       columns are scheduled, nearest first.</li>
 *   <li><b>lod</b> — the surveyed world further out, meshed from the heightmap
 *       as one coloured quad per cell, with shaded side walls where the
 *       neighbouring cell is lower.</li>
 * </ul>
 * Detail wins where both exist.
 */
final class MapCache {
    /**
     * The order matters: draw() renders the layers in this array order, and every pack holds
     * exactly one BufferBuilder per entry.
     */
    private static final RenderType[] LAYERS = {RenderType.m_110451_(), RenderType.m_110457_(),
            RenderType.m_110463_(), RenderType.m_110466_()};
    /**
     * Packed light value that FullBright writes into every vertex sent through the bulk vertex
     * call.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** Blocks below the ocean floor a column still meshes. */
    private static final int DEPTH_BELOW_SURFACE = 10;
    /**
     * Caps concurrent detail builds at eight: schedule() stops once the pool is empty, and a pack
     * returns only when upload() processes its result.
     */
    private static final int PACKS = 8;
    /**
     * Detail and LOD uploads share this 2 ms per tick; anything left stays queued for the next
     * tick.
     */
    private static final long UPLOAD_BUDGET_NANOS = 2_000_000;
    /**
     * Checked only before computing a missing band; columns past the deadline are skipped this
     * frame and retried on the next one.
     */
    private static final long SCHEDULE_BUDGET_NANOS = 1_000_000; // computing heightmaps on the render thread

    // LOD tiles are 32 grid cells across at every factor.
    private static final int TILE_CELLS = 32;
    private static final int[] FACTORS = {2, 4, 8, 16};

    /**
     * One uploaded detail mesh for a chunk column. bytes is counted in totalBytes, lastUsed takes
     * the frame counter when drawn (the LRU clock), and dirty requests a rebuild while the old
     * mesh keeps drawing.
     */
    private static final class Section {
        final Map<RenderType, VertexBuffer> buffers;
        final long bytes;
        final int baseY; // the band's minimum; detail vertices are relative to it
        long lastUsed;
        boolean dirty;

        Section(Map<RenderType, VertexBuffer> buffers, long bytes, int baseY) {
            this.buffers = buffers;
            this.bytes = bytes;
            this.baseY = baseY;
        }

        /**
         * Frees only the GPU buffers; callers must subtract bytes from totalBytes themselves.
         */
        void close() {
            buffers.values().forEach(VertexBuffer::close);
        }
    }

    /**
     * Inclusive y range from band(), cached per chunk key in bands and dropped on chunk load or
     * section change so it is recomputed.
     */
    private record Band(int minY, int maxY) {}

    /**
     * A finished tessellation handed from a worker to upload(). override selects the plan map,
     * overrideVersion detects plans that changed meanwhile, and pack goes back to the pool. layers
     * is empty when the build failed.
     */
    private record Built(long key, boolean override, int overrideVersion,
                         Map<RenderType, BufferBuilder.RenderedBuffer> layers,
                         Map<RenderType, BufferBuilder> pack, long bytes, int baseY) {}

    /**
     * A tile at one factor; it covers TILE_CELLS * factor blocks starting at tx * size, tz * size.
     */
    private record LodKey(int factor, int tx, int tz) {}

    /**
     * builtVersion starts at Integer.MIN_VALUE so the first lodTile() call normally schedules a
     * build; building blocks duplicate builds and keeps evict() from removing the tile.
     */
    private static final class LodTile {
        @Nullable VertexBuffer buffer;
        long bytes, lastUsed;
        int builtVersion = Integer.MIN_VALUE;
        boolean building;
    }

    /**
     * quads packs 16 floats per quad: four vertices of x, y, z and the colour's int bits stored as
     * a float.
     */
    private record LodData(LodKey key, int version, float[] quads, int quadCount) {}

    /**
     * Survey meshes keyed by the ChunkPos.m_45589_ chunk key.
     */
    private final Map<Long, Section> sections = new HashMap<>();
    /**
     * Meshes with planned blocks overlaid, kept only for chunks in overrideKeys and drawn in place
     * of the survey mesh.
     */
    private final Map<Long, Section> overrideSections = new HashMap<>();
    private final Map<Long, Band> bands = new HashMap<>();
    /**
     * Holds key * 2 + 1 for plan builds and key * 2 for survey builds, so both can run for the
     * same chunk; added in schedule(), removed in upload().
     */
    private final Set<Long> building = new HashSet<>();
    /**
     * Free buffer sets; schedule() polls one per build and upload() puts it back.
     */
    private final Deque<Map<RenderType, BufferBuilder>> packs = new ArrayDeque<>();
    private final ConcurrentLinkedQueue<Built> done = new ConcurrentLinkedQueue<>();
    private final Map<LodKey, LodTile> lod = new HashMap<>();
    private final ConcurrentLinkedQueue<LodData> lodDone = new ConcurrentLinkedQueue<>();
    /**
     * Three low-priority daemon threads shared by detail and LOD builds; as daemons they do not
     * keep the JVM alive.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(3,
            r -> {
                var t = new Thread(r, "Architect Blueprints map mesher");
                t.setDaemon(true);
                t.setPriority(2);
                return t;
            });

    /**
     * Current level; null makes drawDetail and drawLod draw nothing and makes upload() discard
     * results.
     */
    private @Nullable ClientLevel level;
    /**
     * Incremented once per tick and used as the clock for lastUsed and the 120-frame eviction
     * guard.
     */
    private long frame;
    /**
     * Sum of bytes over sections, overrideSections and LOD tiles, compared against the configured
     * budget in evict().
     */
    private long totalBytes;
    private Map<Long, BlockState> overrides = Map.of(); // planned blocks overlaid on the survey
    /**
     * Chunk keys that contain at least one planned block; drawDetail consults it to decide which
     * columns need a plan mesh.
     */
    private Set<Long> overrideKeys = Set.of();
    /**
     * Bumped on every plan change; builds that captured an older value are discarded in upload().
     */
    private int overrideVersion;

    // last frame's numbers, for the debug line
    private int drawnSections;
    private int drawnLod;
    private long uploads, builds, marksVanilla, marksLoad;

    /** Pools {@link #PACKS} sets of buffers, one buffer per render layer in each set. */
    private MapCache() {
        // Eight packs of four builders each, every builder starting with 65536 bytes.
        for (int i = 0; i < PACKS; i++) {
            Map<RenderType, BufferBuilder> pack = new HashMap<>();
            for (RenderType layer : LAYERS) pack.put(layer, new BufferBuilder(65536));
            packs.add(pack);
        }
    }

    static MapCache get() {
        return INSTANCE;
    }

    private static final MapCache INSTANCE = new MapCache();

    /**
     * LodStore is told on every call, but detail state resets only when the level actually
     * changes; watched is cleared because its render chunks belong to the old level.
     */
    void follow(@Nullable ClientLevel current) {
        LodStore.get().follow(current);
        if (current == level) return;
        clear();
        level = current;
        watched.clear();
    }

    /**
     * Closes and drops every detail section, plan section, band and LOD buffer, then zeroes
     * totalBytes so the byte count matches the empty maps.
     */
    void clear() {
        sections.values().forEach(Section::close);
        overrideSections.values().forEach(Section::close);
        sections.clear();
        overrideSections.clear();
        bands.clear();
        lod.values().forEach(t -> {
            if (t.buffer != null) t.buffer.close();
        });
        lod.clear();
        totalBytes = 0;
    }

    /**
     * Drops the cached band so it is recomputed from the new chunk data, and marks the survey
     * section dirty; the old mesh keeps drawing until the rebuild uploads.
     */
    void chunkLoaded(int cx, int cz) {
        marksLoad++;
        long key = ChunkPos.m_45589_(cx, cz);
        bands.remove(key);
        Section s = sections.get(key);
        if (s != null) s.dirty = true;
        LodStore.get().chunkChanged(cx, cz);
    }

    /**
     * A change in any section dirties the whole column: the section key is reduced to its x and z,
     * and both tiers plus the band cache are updated.
     */
    private void sectionChanged(long sectionKey) {
        long key = ChunkPos.m_45589_(SectionPos.m_123213_(sectionKey), SectionPos.m_123230_(sectionKey));
        Section s = sections.get(key);
        if (s != null) s.dirty = true;
        Section o = overrideSections.get(key);
        if (o != null) o.dirty = true;
        bands.remove(key);
        LodStore.get().chunkChanged(SectionPos.m_123213_(sectionKey), SectionPos.m_123230_(sectionKey));
    }

    /**
     * Does nothing when the plan is unchanged. Otherwise it copies the map, derives each block's
     * chunk with >> 4 (x = -1 gives chunk -1, since the shift rounds toward negative infinity),
     * bumps the version and marks every plan section dirty. Sections whose chunk no longer holds
     * planned blocks are closed and their bytes subtracted.
     */
    void setOverrides(Map<Long, BlockState> next) {
        if (next.equals(overrides)) return;
        overrides = Map.copyOf(next);
        Set<Long> keys = new HashSet<>();
        for (long p : next.keySet()) keys.add(ChunkPos.m_45589_(BlockPos.m_121983_(p) >> 4, BlockPos.m_122015_(p) >> 4));
        overrideKeys = keys;
        overrideVersion++;
        overrideSections.values().forEach(s -> s.dirty = true);
        overrideSections.keySet().removeIf(k -> {
            if (!keys.contains(k)) {
                // Read before removeIf drops the entry, so the section's bytes and buffers are
                // still reachable here.
                Section s = overrideSections.get(k);
                totalBytes -= s.bytes;
                s.close();
                return true;
            }
            return false;
        });
    }

    boolean hasOverrides() {
        return !overrides.isEmpty();
    }

    /**
     * Runs once per frame. Detail uploads get the first share of the shared deadline, so LOD
     * uploads wait when detail used it all. Eviction runs last so bytes uploaded this tick count
     * toward the budget.
     */
    void tick() {
        frame++;
        long deadline = System.nanoTime() + UPLOAD_BUDGET_NANOS;
        Built b;
        while (System.nanoTime() < deadline && (b = done.poll()) != null) upload(b);
        LodData d;
        while (System.nanoTime() < deadline && (d = lodDone.poll()) != null) uploadLod(d);
        watchVanilla();
        LodStore.get().tick(1_500_000L);
        evict();
    }

    /** Marks detail chunks dirty when Minecraft has rebuilt the matching vanilla render chunk. */
    private void watchVanilla() {
        // The Field lookup is cached in a static; when the lookup throws, the field stays null and
        // is tried again every frame.
        if (level == null) return;
        ViewArea area;
        try {
            if (viewAreaField == null)
                viewAreaField = ObfuscationReflectionHelper.findField(LevelRenderer.class, "f_109469_");
            area = (ViewArea) viewAreaField.get(Minecraft.m_91087_().f_91060_);
        } catch (RuntimeException | IllegalAccessException e) {
            return; // field not reachable: detail will not follow vanilla rebuilds
        }
        if (area == null) return;
        // Poll a rotating slice of the view area rather than all of it every frame.
        ChunkRenderDispatcher.RenderChunk[] chunks = area.f_110843_;
        int n = chunks.length;
        // At least 512 chunks per call or a quarter of the area: with 2000 chunks that is 512, so
        // the whole area is covered in four frames; with 300, the cursor wraps and some chunks are
        // visited twice in one call.
        int slice = Math.max(512, n / 4);
        for (int k = 0; k < slice && n > 0; k++) {
            // The cursor advances before reading and persists across frames, so each call resumes
            // where the last stopped.
            watchCursor = (watchCursor + 1) % n;
            ChunkRenderDispatcher.RenderChunk rc = chunks[watchCursor];
            if (rc == null) continue;
            BlockPos origin = rc.m_112839_();
            long o = origin.m_121878_();
            Object compiled = rc.f_112784_.get();
            boolean dirty = rc.m_112841_();
            // Each sighting replaces the previous snapshot, so a change is reported at most once
            // per snapshot pair.
            Watched before = watched.put(rc, new Watched(o, compiled, dirty));
            if (before == null || before.origin != o) continue; // first sighting or recycled chunk
            // A rebuild has landed when the compiled holder was replaced, or when
            // a pending rebuild was flagged on an already compiled chunk.
            boolean recompiled = before.compiled != compiled
                    && compiled != ChunkRenderDispatcher.CompiledChunk.f_112748_
                    && before.compiled != ChunkRenderDispatcher.CompiledChunk.f_112748_;
            // Also counts a chunk newly flagged dirty since the last sighting. Both tests exclude
            // snapshots holding CompiledChunk.f_112748_, so transitions to or from that value
            // never mark the column.
            if (recompiled || (dirty && !before.dirty && before.compiled != ChunkRenderDispatcher.CompiledChunk.f_112748_)) {
                marksVanilla++;
                // The block origin is shifted by 4 to section coordinates before the column is
                // dirtied.
                sectionChanged(SectionPos.m_123209_(origin.m_123341_() >> 4, origin.m_123342_() >> 4, origin.m_123343_() >> 4));
            }
        }
    }

    private int watchCursor;

    private @Nullable static Field viewAreaField;

    private record Watched(long origin, Object compiled, boolean dirty) {}

    /**
     * Keyed by RenderChunk identity, so a recycled chunk is recognised by the changed origin in
     * its snapshot.
     */
    private final Map<ChunkRenderDispatcher.RenderChunk, Watched> watched = new IdentityHashMap<>();

    /**
     * Releases the build key first, so the column can be scheduled again even when the result is
     * discarded. Stale results, where the level is gone or the plan changed since scheduling,
     * release each rendered buffer instead of uploading it. A failed build arrives with no layers
     * and still installs an empty section, so that column is not requested again until it is
     * marked dirty.
     */
    private void upload(Built b) {
        building.remove(b.key * 2 + (b.override ? 1 : 0));
        boolean stale = level == null || (b.override && b.overrideVersion != overrideVersion);
        Map<RenderType, VertexBuffer> buffers = new HashMap<>();
        for (var e : b.layers.entrySet()) {
            if (stale) {
                e.getValue().m_231200_();
                continue;
            }
            VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vb.m_85921_();
            vb.m_231221_(e.getValue());
            VertexBuffer.m_85931_();
            buffers.put(e.getKey(), vb);
        }
        packs.add(b.pack); // back to the pool once its rendered buffers are consumed
        if (stale) return;
        uploads++;
        Map<Long, Section> target = b.override ? overrideSections : sections;
        // Replacing a section subtracts the old bytes and closes its buffers before the new bytes
        // are added, keeping totalBytes exact.
        Section old = target.put(b.key, new Section(buffers, b.bytes, b.baseY));
        if (old != null) {
            totalBytes -= old.bytes;
            old.close();
        }
        // Stamped with the current frame so the 120-frame guard in evict() cannot remove a fresh
        // mesh at once.
        target.get(b.key).lastUsed = frame;
        totalBytes += b.bytes;
    }

    /** LRU eviction down to the configured GPU budget; survey columns and LOD tiles. */
    private void evict() {
        // The config is in MB. Once over budget, eviction frees down to 90%: a 256 MB budget stops
        // at 241591910 bytes, about 230.4 MB. Plan sections are not evicted here.
        long budget = BlueprintsConfig.MAP_CACHE_MB.get() * 1024L * 1024L;
        if (totalBytes <= budget) return;
        List<Map.Entry<Long, Section>> all = new ArrayList<>(sections.entrySet());
        all.sort(Comparator.comparingLong(e -> e.getValue().lastUsed));
        for (var e : all) {
            // Entries are sorted oldest first, so the first one used within the last 120 frames
            // means all later ones are newer too, and the loop ends.
            if (totalBytes <= budget * 9 / 10 || frame - e.getValue().lastUsed < 120) break;
            sections.remove(e.getKey());
            totalBytes -= e.getValue().bytes;
            e.getValue().close();
        }
        List<Map.Entry<LodKey, LodTile>> tiles = new ArrayList<>(lod.entrySet());
        tiles.sort(Comparator.comparingLong(e -> e.getValue().lastUsed));
        for (var e : tiles) {
            if (totalBytes <= budget * 9 / 10 || frame - e.getValue().lastUsed < 120) break;
            // Tiles without a buffer or still building stay in the map, so uploadLod can still
            // find a tile that is being built.
            if (e.getValue().buffer == null || e.getValue().building) continue;
            e.getValue().buffer.close();
            totalBytes -= e.getValue().bytes;
            lod.remove(e.getKey());
        }
    }

    /**
     * Draws detail meshes for visible columns around the pan point in world
     * space and returns the set of chunks they cover, so the LOD tier knows
     * where not to draw.
     */
    Set<Long> drawDetail(PoseStack pose, double cx, double cz, int radius, int[] visible,
                                Predicate<int[]> onScreen) {
        Set<Long> complete = new HashSet<>();
        drawnSections = 0;
        ClientLevel lvl = level;
        if (lvl == null) return complete;
        // Compared with each chunk centre's squared distance plus 512 of slack: at radius 64
        // (4096), a centre 67 blocks away (4489) is kept and one 70 away (4900) is not.
        int r2 = radius * radius;
        // Floors before shifting so negative positions round down: cx = -0.5 becomes -1, which is
        // chunk -1.
        int ccx = (int) Math.floor(cx) >> 4;
        int ccz = (int) Math.floor(cz) >> 4;
        // Chunk radius plus one: radius 100 gives 7, a 15 by 15 square of chunks scanned before
        // the distance test.
        int cr = (radius >> 4) + 1;
        List<long[]> wanted = new ArrayList<>();
        long scheduleDeadline = System.nanoTime() + SCHEDULE_BUDGET_NANOS;
        List<Section> toDraw = new ArrayList<>();
        List<long[]> origins = new ArrayList<>();
        for (int x = ccx - cr; x <= ccx + cr; x++) {
            for (int z = ccz - cr; z <= ccz + cr; z++) {
                double dx = (x << 4) + 8 - cx;
                double dz = (z << 4) + 8 - cz;
                if (dx * dx + dz * dz > r2 + 512) continue;
                // visible is an inclusive chunk rectangle: min x, min z, max x, max z.
                if (x < visible[0] || z < visible[1] || x > visible[2] || z > visible[3]) continue;
                long ck = ChunkPos.m_45589_(x, z);
                Band band = bands.get(ck);
                // May be null; a null chunk can still draw an existing section but never schedules
                // a build or computes a band.
                LevelChunk chunk = lvl.m_7726_().m_62227_(x, z, false);
                if (band == null && chunk != null && System.nanoTime() < scheduleDeadline) {
                    band = band(chunk);
                    bands.put(ck, band);
                }
                // Columns without a band are skipped entirely, so nothing draws or builds until
                // the band exists; onScreen receives x, minY, z, maxY.
                if (band == null || !onScreen.test(new int[]{x, band.minY, z, band.maxY})) continue;
                Section col = sections.get(ck);
                Section shown = col;
                double d2 = dx * dx + dz * dz;
                // Planned chunks draw their plan mesh when one exists and fall back to the survey
                // mesh otherwise; a plan build is requested when it is missing or dirty.
                if (overrideKeys.contains(ck)) {
                    Section o = overrideSections.get(ck);
                    if (o != null) shown = o;
                    if (o == null || o.dirty) if (chunk != null) wanted.add(new long[]{ck, 1, (long) d2});
                }
                // The survey mesh is requested even while a plan mesh is shown, so it is current
                // once the plan goes away.
                if (col == null || col.dirty) if (chunk != null) wanted.add(new long[]{ck, 0, (long) d2});
                if (shown == null) continue;
                shown.lastUsed = frame;
                toDraw.add(shown);
                origins.add(new long[]{x << 4, shown.baseY, z << 4});
                // A column counts as covered even when its mesh is dirty, because the old mesh is
                // still drawn.
                complete.add(ck);
            }
        }
        // Scheduling runs before drawing; sections built now appear only after a later tick
        // uploads them.
        schedule(lvl, wanted);
        draw(pose, toDraw, origins);
        drawnSections = toDraw.size();
        return complete;
    }

    /**
     * Vertical band of a column: from a little below the ocean floor up to the
     * surface, clamped to the build height.
     */
    private Band band(LevelChunk chunk) {
        // Takes the lowest ocean floor minus 10 and the highest world surface over all 256
        // columns: floors 50 to 60 and surfaces 64 to 80 give 40 to 80. Then it clamps to
        // chunk.m_141937_() and m_151558_() - 1, raising max to min if it fell below.
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
                int floor = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z) - DEPTH_BELOW_SURFACE;
                min = Math.min(min, floor);
                max = Math.max(max, top);
            }
        }
        min = Math.max(chunk.m_141937_(), min);
        max = Math.min(chunk.m_151558_() - 1, Math.max(min, max));
        return new Band(min, max);
    }

    private void schedule(ClientLevel lvl, List<long[]> wanted) {
        if (wanted.isEmpty()) return;
        // Sorts by squared distance plus one for survey builds, so at equal distance the plan
        // build comes first.
        wanted.sort(Comparator.comparingLong(w -> w[2] + (w[1] == 1 ? 0 : 1))); // nearest first, plans first
        for (long[] w : wanted) {
            // Once the pool is empty the rest wait; wanted is rebuilt every frame, so they are
            // requested again.
            if (packs.isEmpty()) return;
            long key = w[0];
            boolean override = w[1] == 1;
            long buildKey = key * 2 + (override ? 1 : 0);
            // Skips columns already being built for the same tier.
            if (!building.add(buildKey)) continue;
            Section existing = (override ? overrideSections : sections).get(key);
            // Cleared before the build starts, so an edit during the build marks it dirty again
            // and triggers another build.
            if (existing != null) existing.dirty = false;
            int cx = ChunkPos.m_45592_(key);
            int cz = ChunkPos.m_45602_(key);
            LevelChunk[] around = new LevelChunk[9];
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Index (dx + 1) * 3 + dz + 1 matches Region's cx * 3 + cz; index 4 is the
                    // centre chunk.
                    around[(dx + 1) * 3 + dz + 1] = lvl.m_7726_().m_62227_(cx + dx, cz + dz, false);
                }
            }
            Band band = bands.get(ChunkPos.m_45589_(cx, cz));
            int[] floors = floors(around[4]);
            Map<RenderType, BufferBuilder> pack = packs.poll();
            // The plan map and version are captured now; later plan changes make upload() treat
            // this result as stale.
            Map<Long, BlockState> ov = override ? overrides : Map.of();
            int ovVersion = overrideVersion;
            builds++;
            workers.execute(() -> {
                try {
                    done.add(tessellate(lvl, key, around, band, floors, ov, override, ovVersion, pack));
                } catch (RuntimeException e) {
                    // Ends any builder left mid-build so the pack can be reused, then posts an
                    // empty result so upload() still frees the build key and returns the pack.
                    for (BufferBuilder bb : pack.values()) if (bb.m_85732_()) bb.m_231168_();
                    done.add(new Built(key, override, ovVersion, Map.of(), pack, 0, 0));
                }
            });
        }
    }

    /**
     * Per-column floors indexed z * 16 + x, using the same 10-block depth as band(); a null chunk
     * gives all zeros.
     */
    private static int[] floors(@Nullable LevelChunk chunk) {
        int[] f = new int[256];
        if (chunk == null) return f;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                f[z * 16 + x] = chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR, x, z) - DEPTH_BELOW_SURFACE;
            }
        }
        return f;
    }

    private static Built tessellate(ClientLevel level, long key, LevelChunk[] around, @Nullable Band band,
                                    int[] floors, Map<Long, BlockState> overrides, boolean override, int ovVersion,
                                    Map<RenderType, BufferBuilder> pack) {
        // The region origin is one chunk below the key on both axes, so the built column sits at
        // the centre of the 3x3 view.
        Region region = new Region(level, around, ChunkPos.m_45592_(key) - 1, ChunkPos.m_45602_(key) - 1, overrides);
        BlockRenderDispatcher dispatcher = Minecraft.m_91087_().m_91289_();
        RandomSource random = RandomSource.m_216327_();
        PoseStack pose = new PoseStack();
        Map<RenderType, BufferBuilder> begun = new HashMap<>();
        int bx = ChunkPos.m_45592_(key) << 4;
        int bz = ChunkPos.m_45602_(key) << 4;
        // Without a band the range collapses to the level minimum, meshing at most one layer; with
        // a band it reaches one block above the surface.
        int minY = band == null ? level.m_141937_() : band.minY;
        int maxY = band == null ? minY : band.maxY + 1;
        int by = minY; // vertices are relative to the band's base
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Each column starts at its own floor rather than the band minimum, so deeper
                // blocks in a shallow column are skipped.
                int floor = Math.max(minY, floors[z * 16 + x]);
                for (int y = floor; y <= maxY; y++) {
                    pos.m_122178_(bx + x, y, bz + z);
                    BlockState state = region.m_8055_(pos);
                    if (state.m_60795_()) continue;
                    if (state.m_60799_() == RenderShape.MODEL) {
                        BakedModel model = dispatcher.m_110910_(state);
                        // Keyed on the true position, like the world renderer, so
                        // random model variants appear where vanilla puts them.
                        random.m_188584_(state.m_60726_(pos));
                        for (RenderType layer : model.getRenderTypes(state, random, ModelData.EMPTY)) {
                            pose.m_85836_();
                            // Block geometry is placed relative to the band base: y = 70 with by =
                            // 40 lands at 30.
                            pose.m_252880_(x, y - by, z);
                            dispatcher.renderBatched(state, pos, region, pose,
                                    new FullBright(builder(pack, begun, layer)), true, random, ModelData.EMPTY, layer);
                            pose.m_85849_();
                        }
                    }
                    FluidState fluid = state.m_60819_();
                    if (!fluid.m_76178_()) {
                        RenderType layer = ItemBlockRenderTypes.m_109287_(fluid);
                        // Fluids get no pose; Offset adds the section base minus by, so y = 70
                        // with by = 40 shifts by 64 - 40 = 24.
                        dispatcher.m_234363_(pos, region, new Offset(new FullBright(builder(pack, begun, layer)), 0.0F,
                                (y & ~15) - by, 0.0F), state, fluid);
                    }
                }
            }
        }
        Map<RenderType, BufferBuilder.RenderedBuffer> layers = new HashMap<>();
        long bytes = 0;
        // Only builders that were begun are ended; a null result adds no layer, and bytes counts
        // the remaining vertex data of each layer.
        for (var e : begun.entrySet()) {
            BufferBuilder.RenderedBuffer rendered = e.getValue().m_231168_();
            if (rendered != null) {
                layers.put(e.getKey(), rendered);
                bytes += rendered.m_231196_().remaining();
            }
        }
        return new Built(key, override, ovVersion, layers, pack, bytes, by);
    }

    /**
     * Routes a requested render type to its buffer among the {@link #LAYERS}, one per layer so
     * each draws with its own shader; unknown types go to the first layer.
     */
    private static BufferBuilder builder(Map<RenderType, BufferBuilder> pack, Map<RenderType, BufferBuilder> begun,
                                         RenderType layer) {
        // Builders begin lazily with QUADS and DefaultVertexFormat.f_85811_ on first use; begun
        // records which ones tessellate() must end, so layers with no geometry are never started.
        RenderType known = LAYERS[0];
        for (RenderType l : LAYERS) if (l == layer) known = l;
        BufferBuilder b = begun.get(known);
        if (b == null) {
            b = pack.get(known);
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
            begun.put(known, b);
        }
        return b;
    }

    /** Draws detail sections at their world offsets, in layer order. */
    private void draw(PoseStack pose, List<Section> list, List<long[]> origins) {
        if (list.isEmpty()) return;
        // The model-view times the pose is computed once; each section then adds only its own
        // translation.
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        // No fog and the lightmap on while the detail layers draw.
        FogRenderer.m_109017_();
        Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        Matrix4f base = new Matrix4f(RenderSystem.getModelViewMatrix());
        base.mul(pose.m_85850_().m_252922_());
        for (RenderType layer : LAYERS) {
            layer.m_110185_();
            ShaderInstance shader = RenderSystem.getShader();
            // A layer with no shader is cleared and skipped, while the other layers still draw.
            if (shader == null) {
                layer.m_110188_();
                continue;
            }
            // Set once per layer before any section draws; section positions come from their own
            // model-view matrices.
            if (shader.f_173320_ != null) shader.f_173320_.m_5889_(0f, 0f, 0f);
            for (int i = 0; i < list.size(); i++) {
                VertexBuffer vb = list.get(i).buffers.get(layer);
                if (vb == null) continue;
                long[] o = origins.get(i);
                // Each section is translated to its chunk origin and band base: chunk (3, -2) with
                // baseY 40 gives (48, 40, -32).
                Matrix4f mv = new Matrix4f(base).translate(o[0], o[1], o[2]);
                vb.m_85921_();
                vb.m_253207_(mv, projection, shader);
            }
            // Unbinding happens once per layer, after all of its sections.
            VertexBuffer.m_85931_();
            layer.m_110188_();
        }
        // Pairs with the call on the same object before the layer loop.
        Minecraft.m_91087_().f_91063_.m_109154_().m_109891_();
    }

    void drawLod(PoseStack pose, double cx, double cz, float zoom, int[] visible, Set<Long> detail,
                        int detailRadius) {
        drawnLod = 0;
        if (detail.isEmpty()) drawnSections = 0; // no detail drawn this frame
        if (level == null) return;
        LodStore store = LodStore.get();
        // Passes the visible chunk rectangle to the store before any tile is looked up.
        store.wantArea(visible[0], visible[1], visible[2], visible[3]);
        // Zoom picks the finest allowed factor: 0.5 gives 4, 0.2 gives 8 and 0.1 gives 16.
        int zoomFactor = zoom >= 1.5f ? 2 : zoom >= .75f ? 2 : zoom >= .35f ? 4 : zoom >= .17f ? 8 : 16;
        int ring = BlueprintsConfig.MAP_LOD_DISTANCE.get();
        // LOD tiles are laid out in fixed 512-block super-regions, each split
        // into tiles whose size follows the factor; tiles are drawn translated
        // to their origin.
        int superSize = 512;
        // Chunk bounds become super-region indices with floorDiv: chunk -3 is block -48, which is
        // region -1; chunk 40's last block 655 is region 1.
        int sx0 = Math.floorDiv(visible[0] << 4, superSize);
        int sz0 = Math.floorDiv(visible[1] << 4, superSize);
        int sx1 = Math.floorDiv((visible[2] << 4) + 15, superSize);
        int sz1 = Math.floorDiv((visible[3] << 4) + 15, superSize);
        List<LodTile> toDraw = new ArrayList<>();
        List<int[]> origins = new ArrayList<>();
        for (int sx = sx0; sx <= sx1; sx++) for (int sz = sz0; sz <= sz1; sz++) {
            double dx = sx * superSize + superSize / 2.0 - cx;
            double dz = sz * superSize + superSize / 2.0 - cz;
            // Distance is measured roughly from the super-region's edge, not its centre.
            double dist = Math.max(0, Math.sqrt(dx * dx + dz * dz) - superSize * 0.7);
            // Coarser tiles per distance step, never finer than the zoom calls for.
            int ringFactor = dist < ring ? 2 : dist < ring * 2 ? 4 : dist < ring * 4 ? 8 : 16;
            // The coarser of the distance and zoom factors wins. With ring 256, a super-region
            // centre 600 blocks away gives 600 - 358.4 = 241.6, which is factor 2.
            int factor = Math.max(ringFactor, zoomFactor);
            int tileSize = TILE_CELLS * factor;
            // Factor 2 gives 64-block tiles, eight per side; factor 16 gives a single 512-block
            // tile.
            int per = superSize / tileSize;
            for (int i = 0; i < per; i++) for (int j = 0; j < per; j++) {
                int tx = sx * per + i;
                int tz = sz * per + j;
                int bx = tx * tileSize;
                int bz = tz * tileSize;
                if ((bx + tileSize) >> 4 < visible[0] || (bz + tileSize) >> 4 < visible[1]
                        || bx >> 4 > visible[2] || bz >> 4 > visible[3]) continue; // never mesh what is off screen
                if (coveredByDetail(bx, bz, tileSize, detail)) continue;
                // Looking up a tile may queue its build; a tile without a buffer is still building
                // or empty, and is skipped.
                LodTile tile = lodTile(new LodKey(factor, tx, tz), store);
                if (tile.buffer == null) continue;
                tile.lastUsed = frame;
                toDraw.add(tile);
                origins.add(new int[]{bx, bz});
            }
        }
        drawLodTiles(pose, toDraw, origins);
        drawnLod = toDraw.size();
    }

    private static boolean coveredByDetail(int bx, int bz, int size, Set<Long> detail) {
        // Only tiles of 64 blocks or less, meaning factor 2, can be hidden, and only when every
        // chunk under them, 16 for such a tile, is in the detail set.
        if (detail.isEmpty() || size > 64) return false;
        for (int x = bx >> 4; x < (bx + size) >> 4; x++) {
            for (int z = bz >> 4; z < (bz + size) >> 4; z++) {
                if (!detail.contains(ChunkPos.m_45589_(x, z))) return false;
            }
        }
        return true;
    }

    private LodTile lodTile(LodKey key, LodStore store) {
        LodTile tile = lod.computeIfAbsent(key, k -> new LodTile());
        int size = TILE_CELLS * key.factor;
        int bx = key.tx * size;
        int bz = key.tz * size;
        // Tile version = aggregate of the covered regions' versions: a region
        // arriving or changing rebuilds exactly the tiles it touches.
        int version = store.version() * 31;
        List<LodStore.Region> regs = new ArrayList<>();
        // The region range starts one factor before the tile and ends at bx + size inclusive, so
        // the border cells buildLod samples are inside the range.
        for (int rx = (bx - key.factor) >> LodStore.REGION_SHIFT; rx <= (bx + size) >> LodStore.REGION_SHIFT; rx++)
            for (int rz = (bz - key.factor) >> LodStore.REGION_SHIFT; rz <= (bz + size) >> LodStore.REGION_SHIFT; rz++) {
                LodStore.Region r = store.region(rx, rz, true);
                regs.add(r);
                // Folds every region version into a 31-based hash seeded by the store version; a
                // change in any covered region changes the tile version.
                version = version * 31 + r.version;
            }
        // A change while a build is running is picked up on a later call, after uploadLod clears
        // building and records the older version.
        if (!tile.building && tile.builtVersion != version) {
            tile.building = true;
            int v = version;
            workers.execute(() -> lodDone.add(buildLod(key, v, regs)));
        }
        return tile;
    }

    private static LodData buildLod(LodKey key, int version, List<LodStore.Region> regs) {
        int f = key.factor;
        int size = TILE_CELLS * f;
        int bx = key.tx * size;
        int bz = key.tz * size;
        int n = TILE_CELLS + 2; // one-cell border so edge cells see their neighbours
        float[] h = new float[n * n];
        int[] col = new int[n * n];
        boolean[] has = new boolean[n * n];
        // Regions by packed region key.
        var byKey = new HashMap<Long, LodStore.Region>();
        for (LodStore.Region r : regs) byKey.put(ChunkPos.m_45589_(r.rx, r.rz), r);
        for (int ci = 0; ci < n; ci++) for (int cj = 0; cj < n; cj++) {
            int x0 = bx + (ci - 1) * f;
            int z0 = bz + (cj - 1) * f;
            long sumH = 0, r = 0, g = 0, b = 0;
            int count = 0;
            // Factor 2 samples every block, 2 by 2; factor 16 samples every fourth block, 4 by 4,
            // so each cell takes at most 16 samples.
            int step = Math.max(1, f / 4); // a handful of samples per cell: LOD is an approximation
            for (int x = x0; x < x0 + f; x += step) for (int z = z0; z < z0 + f; z += step) {
                LodStore.Region reg = byKey.get(ChunkPos.m_45589_(x >> LodStore.REGION_SHIFT, z >> LodStore.REGION_SHIFT));
                if (reg == null) continue;
                short[] heights = reg.heights;
                int[] colors = reg.colors;
                if (heights == null || colors == null) continue;
                // Masking with REGION - 1 gives the in-region offset only when LodStore.REGION is
                // a power of two.
                int idx = (z & LodStore.REGION - 1) * LodStore.REGION + (x & LodStore.REGION - 1);
                short hh = heights[idx];
                // Samples holding -32768 are skipped along with missing regions, so a cell with no
                // valid sample stays empty and draws nothing.
                if (hh == -32768) continue;
                int c = colors[idx];
                sumH += hh;
                r += c >> 16 & 0xFF;
                g += c >> 8 & 0xFF;
                b += c & 0xFF;
                count++;
            }
            int i = cj * n + ci;
            if (count > 0) {
                has[i] = true;
                h[i] = (float) sumH / count + 1; // top face sits on top of the block
                // Channels are averaged separately: heights 64 and 66 give 65, and the top face
                // sits at 66.
                col[i] = (int) (r / count) << 16 | (int) (g / count) << 8 | (int) (b / count);
            }
        }
        // Room for an average of three quads per cell; quad() stops adding once the array is full.
        float[] q = new float[TILE_CELLS * TILE_CELLS * 48];
        int quads = 0;
        // Only interior cells 1 to 32 mesh; the border cells are read only as neighbours, and x0
        // and z0 are tile-local.
        for (int ci = 1; ci <= TILE_CELLS; ci++) for (int cj = 1; cj <= TILE_CELLS; cj++) {
            int i = cj * n + ci;
            if (!has[i]) continue;
            float x0 = (ci - 1) * f;
            float z0 = (cj - 1) * f;
            float y = h[i];
            int c = col[i];
            // top
            quads = quad(q, quads, x0, y, z0, x0, y, z0 + f, x0 + f, y, z0 + f, x0 + f, y, z0, shade(c, 1f));
            // sides: a cell steps down to its lower neighbour
            int e = cj * n + ci + 1;
            // An empty neighbour counts as the same height, so no wall is drawn; only the higher
            // cell draws a step, so each wall is meshed once. East and west are shaded 0.62, south
            // and north 0.8.
            float ye = has[e] ? h[e] : y;
            if (ye < y) quads = quad(q, quads, x0 + f, y, z0, x0 + f, y, z0 + f, x0 + f, ye, z0 + f, x0 + f, ye, z0, shade(c, .62f));
            int s = (cj + 1) * n + ci;
            float ys = has[s] ? h[s] : y;
            if (ys < y) quads = quad(q, quads, x0, y, z0 + f, x0, ys, z0 + f, x0 + f, ys, z0 + f, x0 + f, y, z0 + f, shade(c, .8f));
            int w = cj * n + ci - 1;
            float yw = has[w] ? h[w] : y;
            if (yw < y) quads = quad(q, quads, x0, y, z0, x0, yw, z0, x0, yw, z0 + f, x0, y, z0 + f, shade(c, .62f));
            int nn = (cj - 1) * n + ci;
            float yn = has[nn] ? h[nn] : y;
            if (yn < y) quads = quad(q, quads, x0, y, z0, x0 + f, y, z0, x0 + f, yn, z0, x0, yn, z0, shade(c, .8f));
        }
        return new LodData(key, version, q, quads);
    }

    /**
     * Scales each channel by k and clamps to 255 before repacking as RGB.
     */
    private static int shade(int c, float k) {
        int r = Math.min(255, (int) ((c >> 16 & 0xFF) * k));
        int g = Math.min(255, (int) ((c >> 8 & 0xFF) * k));
        int b = Math.min(255, (int) ((c & 0xFF) * k));
        return r << 16 | g << 8 | b;
    }

    private static int quad(float[] q, int quads, float x1, float y1, float z1, float x2, float y2, float z2,
                            float x3, float y3, float z3, float x4, float y4, float z4, int rgb) {
        // Returns the count unchanged when the next quad would overflow, silently dropping it.
        if ((quads + 1) * 16 > q.length) return quads;
        int o = quads * 16;
        // The colour travels as raw int bits in a float slot; uploadLod reads it back with
        // floatToRawIntBits.
        float c = Float.intBitsToFloat(rgb);
        q[o] = x1; q[o + 1] = y1; q[o + 2] = z1; q[o + 3] = c;
        q[o + 4] = x2; q[o + 5] = y2; q[o + 6] = z2; q[o + 7] = c;
        q[o + 8] = x3; q[o + 9] = y3; q[o + 10] = z3; q[o + 11] = c;
        q[o + 12] = x4; q[o + 13] = y4; q[o + 14] = z4; q[o + 15] = c;
        return quads + 1;
    }

    /**
     * A single builder shared by every LOD upload; it is used only inside uploadLod.
     */
    private final BufferBuilder lodBuilder = new BufferBuilder(65536);

    /**
     * A result whose tile was evicted meanwhile is dropped. The version is recorded even for an
     * empty mesh, so an empty tile is not rebuilt until a covered region changes. The old buffer
     * is closed and its bytes subtracted before the new one is added.
     */
    private void uploadLod(LodData d) {
        LodTile tile = lod.get(d.key);
        if (tile == null) return;
        tile.building = false;
        tile.builtVersion = d.version;
        if (tile.buffer != null) {
            tile.buffer.close();
            totalBytes -= tile.bytes;
            tile.buffer = null;
        }
        if (d.quadCount == 0 || level == null) return;
        lodBuilder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Four vertices per quad, four floats each, emitted with opaque alpha.
        for (int i = 0; i < d.quadCount * 4; i++) {
            int o = i * 4;
            int rgb = Float.floatToRawIntBits(d.quads[o + 3]);
            lodBuilder.m_5483_(d.quads[o], d.quads[o + 1], d.quads[o + 2])
                    .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255).m_5752_();
        }
        BufferBuilder.RenderedBuffer rendered = lodBuilder.m_231175_();
        long bytes = rendered.m_231196_().remaining();
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(rendered);
        VertexBuffer.m_85931_();
        tile.buffer = vb;
        tile.bytes = bytes;
        totalBytes += bytes;
        uploads++;
    }

    /** LOD tiles draw translated to their tile origin; their vertices are tile-local. */
    private void drawLodTiles(PoseStack pose, List<LodTile> tiles, List<int[]> origins) {
        if (tiles.isEmpty()) return;
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        Matrix4f base = new Matrix4f(RenderSystem.getModelViewMatrix());
        base.mul(pose.m_85850_().m_252922_());
        // The shader is set here and then fetched back once, so every tile draws with the same
        // one; depth writes stay on and blending off.
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(3f, 8f); // pushes LOD behind detail geometry where they overlap
        ShaderInstance shader = RenderSystem.getShader();
        for (int i = 0; i < tiles.size(); i++) {
            int[] o = origins.get(i);
            // Only x and z are translated, because the tile heights are already world y.
            Matrix4f mv = new Matrix4f(base).translate(o[0], 0, o[1]);
            tiles.get(i).buffer.m_85921_();
            tiles.get(i).buffer.m_253207_(mv, projection, shader);
        }
        VertexBuffer.m_85931_();
        RenderSystem.polygonOffset(0f, 0f);
        RenderSystem.disablePolygonOffset();
    }

    /** True when no detail or LOD work is pending. */
    boolean idle() {
        // building empties only in upload(), so pending detail work counts until its result is
        // drained from done.
        return building.isEmpty() && done.isEmpty() && lodDone.isEmpty() && LodStore.get().settled();
    }

    String stats() {
        // The counts are those recorded by the last drawDetail and drawLod calls; GPU size is
        // totalBytes divided by 1048576.
        return String.format(Locale.ROOT,
                "columns %d (+%d plan), lod tiles %d, gpu %.1f MB, drawn %d sections + %d lod, "
                        + "building %d, builds %d, uploads %d, lod regions %d, server chunks %d, "
                        + "marks vanilla %d / load %d",
                sections.size(), overrideSections.size(), lod.size(), totalBytes / 1048576.0,
                drawnSections, drawnLod, building.size(), builds, uploads, LodStore.get().regionCount(),
                LodStore.get().serverChunks(), marksVanilla, marksLoad);
    }

    /** A 3x3 chunk view over one column plus its neighbours, with planned blocks overlaid. */
    private record Region(ClientLevel level, LevelChunk[] chunks, int ox, int oz,
                          Map<Long, BlockState> overrides)
            implements BlockAndTintGetter {
        @Override
        public BlockState m_8055_(BlockPos pos) {
            // Planned blocks win, looked up by pos.m_121878_(), the same long key setOverrides
            // decodes with BlockPos.
            if (!overrides.isEmpty()) {
                BlockState s = overrides.get(pos.m_121878_());
                if (s != null) return s;
            }
            // Chunk index relative to the 3x3 origin: for centre chunk 5, ox is 4, so block x = 95
            // gives 5 - 4 = 1.
            int cx = (pos.m_123341_() >> 4) - ox;
            int cz = (pos.m_123343_() >> 4) - oz;
            // Positions outside the 3x3 view, or in an unloaded chunk, read as Blocks.f_50016_'s
            // default state.
            if (cx < 0 || cz < 0 || cx > 2 || cz > 2) return Blocks.f_50016_.m_49966_();
            LevelChunk c = chunks[cx * 3 + cz];
            return c == null ? Blocks.f_50016_.m_49966_() : c.m_8055_(pos);
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            // Derived from the block state, so planned blocks carry their own fluid.
            return m_8055_(pos).m_60819_();
        }

        @Override
        public @Nullable BlockEntity m_7702_(BlockPos pos) {
            // No block entities are exposed to the mesher.
            return null;
        }

        @Override
        public float m_7717_(Direction direction, boolean shaded) {
            // Shading, light, tint and heights are delegated to the live level; only block and
            // fluid reads come from the chunk view.
            return level.m_7717_(direction, shaded);
        }

        @Override
        public LevelLightEngine m_5518_() {
            return level.m_5518_();
        }

        @Override
        public int m_6171_(BlockPos pos, ColorResolver resolver) {
            return level.m_6171_(pos, resolver);
        }

        @Override
        public int m_141928_() {
            return level.m_141928_();
        }

        @Override
        public int m_141937_() {
            return level.m_141937_();
        }
    }

    /** Shifts vertex positions by a fixed offset. */
    private record Offset(VertexConsumer delegate, float ox, float oy, float oz)
            implements VertexConsumer {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Only positions from this call and the bulk call are shifted; normals and the other
            // attributes pass through unchanged.
            delegate.m_5483_(x + ox, y + oy, z + oz);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            delegate.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                            int overlay, int light, float nx, float ny, float nz) {
            delegate.m_5954_(x + ox, y + oy, z + oz, r, g, b, a, u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }

    /** Forces maximum light on everything: the cached map is fully daylit. */
    private record FullBright(VertexConsumer delegate)
            implements VertexConsumer {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            delegate.m_6122_(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // The arguments are replaced with 240, 240 whatever the caller passed.
            delegate.m_7120_(240, 240);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
                            int overlay, int light, float nx, float ny, float nz) {
            // The bulk path replaces light with FULL_BRIGHT and leaves overlay and every other
            // value unchanged.
            delegate.m_5954_(x, y, z, r, g, b, a, u, v, overlay, FULL_BRIGHT, nx, ny, nz);
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            delegate.m_7404_(r, g, b, a);
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }
}
