/*
 * Keeps a client-side terrain map as 256 by 256 block regions. Each region holds per-column arrays
 * of height, palette-indexed surface state and biome, water depth and a precomputed colour, plus
 * per-chunk known and live flags. Data arrives three ways: tick samples a nearest-first queue of
 * client chunks on a time budget, accept merges server replies to batches built by wantArea and
 * sendServerRequests, and creating a region starts a background disk load. One daemon thread does
 * all file reading, writing and trimming, and each Region's monitor guards merges between that
 * thread and the caller of tick. follow resets everything on a level change after flushing dirty
 * regions to the old folder.
 */
package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.MapColumnsMessage;
import de.peldedor.blueprints.network.MapColumnsRequestMessage;
import de.peldedor.blueprints.table.MapColumns;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Terrain map store: per-region grids of height, surface block, biome, water depth and
 * colour, filled from the client's own chunks and from server replies, and kept across
 * sessions in a compressed per-region disk cache keyed by world and dimension.
 */
final class LodStore {
    /**
     * Region side is 1 << 8 = 256 blocks, or 16 by 16 chunks. Block x maps to region x >> 8 and
     * chunk cx maps to region cx >> 4.
     */
    static final int REGION_SHIFT = 8;
    static final int REGION = 1 << REGION_SHIFT;

    /**
     * Written as the first int of every region file, and load ignores files with any other value.
     * Changing the layout in writeRegion therefore needs a new number.
     */
    private static final int FORMAT = 2;
    /**
     * tick flushes dirty regions at most once per 15 seconds, while follow forces a flush when the
     * level changes.
     */
    private static final long SAVE_EVERY_MS = 15_000;

    /** One 256x256 block region: dense grids plus the chunk bookkeeping. */
    static final class Region {
        final int rx;
        final int rz;
        /**
         * Volatile because height reads it without locking. allocate assigns it last, so a
         * non-null heights means the other grids already exist.
         */
        @Nullable volatile short[] heights; // null = whole region empty so far
        @Nullable volatile int[] colors;
        /**
         * Per-column index into statePalette. biomes holds biomePalette indexes with -1 for no
         * biome, and water holds the depth cast to a byte.
         */
        @Nullable short[] states;
        @Nullable short[] biomes;
        @Nullable byte[] water;
        /**
         * Each palette list and its reverse map grow together, and an id is a position in the
         * list. Entries are only appended, so ids stored in the grids stay valid.
         */
        final List<BlockState> statePalette = new ArrayList<>();
        final Map<BlockState, Short> stateIndex = new HashMap<>();
        final List<Holder<Biome>> biomePalette = new ArrayList<>();
        final Map<Holder<Biome>, Short> biomeIndex = new HashMap<>();
        /**
         * Chunk flags are indexed (cz & 15) * 16 + (cx & 15), row-major by z.
         */
        final boolean[] known = new boolean[16 * 16]; // sampled, received or loaded from disk
        /**
         * Server merges in put and disk merges in readRegion both skip a chunk with this flag set,
         * so neither source overwrites a chunk sampled this session.
         */
        final boolean[] live = new boolean[16 * 16];  // sampled in this session: outranks the server
        /**
         * Bumped after every merge so readers can tell the region changed. globalVersion, by
         * contrast, only moves on a level switch.
         */
        volatile int version;
        /**
         * Set on the IO thread when the disk load ends, or at once when there is no cache folder.
         * Until then wantArea requests nothing for the region and saveAll does not write it.
         */
        volatile boolean diskDone;
        /**
         * Set by put and cleared by saveAll under the lock as it snapshots. readRegion does not
         * set it, so data just loaded from disk is not written back.
         */
        boolean dirty;

        Region(int rx, int rz) {
            this.rx = rx;
            this.rz = rz;
        }

        /**
         * Grids are created only on first data, so empty regions cost no memory. Heights start at
         * -32768, the unknown value, and the array is published last.
         */
        void allocate() {
            if (heights == null) {
                short[] h = new short[REGION * REGION];
                Arrays.fill(h, (short) -32768);
                colors = new int[REGION * REGION];
                states = new short[REGION * REGION];
                biomes = new short[REGION * REGION];
                water = new byte[REGION * REGION];
                heights = h;
            }
        }

        /**
         * Returns the palette index for a state and appends the state on first sight. For example,
         * the third distinct state seen gets index 2.
         */
        short stateId(BlockState s) {
            return stateIndex.computeIfAbsent(s, k -> {
                statePalette.add(k);
                return (short) (statePalette.size() - 1);
            });
        }

        /**
         * A null biome maps to -1 without touching the palette. readRegion treats any out-of-range
         * index, including -1, as no biome.
         */
        short biomeId(@Nullable Holder<Biome> b) {
            if (b == null) {
                return -1;
            }
            return biomeIndex.computeIfAbsent(b, k -> {
                biomePalette.add(k);
                return (short) (biomePalette.size() - 1);
            });
        }

        /**
         * idx is the column offset in the region grid, and x and z are world block coordinates
         * used for the colour. Callers must hold the region lock and have called allocate.
         */
        void set(int idx, short height, @Nullable BlockState top, @Nullable Holder<Biome> biome, int waterDepth,
                 int x, int z) {
            if (top == null) { // no surface data for this column
                heights[idx] = -32768;
                return;
            }
            states[idx] = stateId(top);
            biomes[idx] = biomeId(biome);
            water[idx] = (byte) waterDepth;
            colors[idx] = LodColors.color(top, biome, waterDepth, x, height, z);
            // Height is stored after state, biome, water and colour. A column whose height is no
            // longer -32768 therefore already carries its other values.
            heights[idx] = height;
        }
    }

    private static final LodStore INSTANCE = new LodStore();

    /**
     * A single low-priority daemon thread runs loads, saves and trimming in submission order. Two
     * saves of the same region cannot overtake each other, and the thread does not keep the JVM
     * alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Architect Blueprints map cache");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Keyed by region coordinates packed with the chunk-position long packing. The IO thread never
     * touches this map and only receives Region objects and snapshots.
     */
    private final Map<Long, Region> regions = new HashMap<>();
    /**
     * follow seeds it in sorted order, and chunkChanged appends at the end. Re-adding a chunk that
     * is already queued keeps its earlier place.
     */
    private final Set<Long> toSample = new LinkedHashSet<>(); // packed chunk pos, ordered nearest-first
    /**
     * Chunks waiting to be requested. askedServer lets each chunk be queued only once per level,
     * and pending holds the batch in flight until it is answered or times out.
     */
    private final Deque<Long> serverQueue = new ArrayDeque<>();
    private final Set<Long> askedServer = new HashSet<>();
    private final Set<Long> pending = new HashSet<>();
    /**
     * Counters for chunks merged from the server and for timed-out batches. Only serverChunks has
     * a getter here.
     */
    private int serverChunks;
    private int serverRetries;

    @Nullable private ClientLevel level;
    @Nullable private Path folder;
    private long lastSave;
    private long lastServerRequest;
    /**
     * Bumped on every level switch, so callers of version() can tell that all map data was
     * dropped.
     */
    private int globalVersion;

    static LodStore get() {
        return INSTANCE;
    }

    /**
     * Registers accept as the handler for server map replies, so this single instance receives
     * them all.
     */
    private LodStore() {
        MapColumnsMessage.clientHandler = this::accept;
    }

    /** Point the store at the current level: switching server or world swaps the cache folder. */
    void follow(@Nullable ClientLevel current) {
        // Identity check: calls that pass the current level every tick return here. The reset
        // below therefore runs only on a real switch.
        if (current == level) {
            return;
        }
        // Flushes dirty regions to the old folder before folder is replaced. The queued write
        // tasks capture their own snapshots and folder.
        saveAll(true);
        regions.clear();
        toSample.clear();
        serverQueue.clear();
        askedServer.clear();
        pending.clear();
        LodColors.clear();
        level = current;
        folder = current == null ? null : folderFor(current);
        ++globalVersion;
        if (current != null) {
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player != null) {
                // Seed with the chunks already in view, nearest first.
                int pcx = player.m_20183_().m_123341_() >> 4;
                int pcz = player.m_20183_().m_123343_() >> 4;
                // The radius is one chunk more than the value read here, so the square spans 2r+1
                // chunks per side. For example, a value of 10 scans 23 by 23 positions, and only
                // those passing the check are queued.
                int r = Minecraft.m_91087_().f_91066_.m_193772_() + 1;
                List<Long> around = new ArrayList<>();
                for (int dx = -r; dx <= r; ++dx) {
                    for (int dz = -r; dz <= r; ++dz) {
                        if (current.m_7726_().m_5563_(pcx + dx, pcz + dz)) {
                            around.add(ChunkPos.m_45589_(pcx + dx, pcz + dz));
                        }
                    }
                }
                // Sorted by Manhattan distance in chunks; for example, dx 2 and dz -3 scores 5.
                // The linked set then drains nearest-first.
                around.sort(java.util.Comparator.comparingLong(c -> Math.abs(ChunkPos.m_45592_(c) - pcx)
                        + Math.abs(ChunkPos.m_45602_(c) - pcz)));
                toSample.addAll(around);
            }
        }
    }

    int version() {
        return globalVersion;
    }

    @Nullable
    private static Path folderFor(ClientLevel level) {
        // With the disk cache turned off there is no folder, and load and saveAll skip all file
        // work.
        if (!BlueprintsConfig.MAP_DISK_CACHE.get()) {
            return null;
        }
        Minecraft mc = Minecraft.m_91087_();
        String world;
        // An integrated server yields sp_ plus the save folder's name, a server entry yields mp_
        // plus one of its fields, and anything else yields other. The path is
        // mapcache/world/dimension under the game directory.
        if (mc.m_91092_() != null) {
            world = "sp_" + mc.m_91092_()
                    .m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().getFileName();
        } else if (mc.m_91089_() != null) {
            world = "mp_" + mc.m_91089_().f_105363_;
        } else {
            world = "other";
        }
        // The dimension id becomes the innermost folder, so each dimension of a world keeps
        // separate region files.
        String dim = level.m_46472_().m_135782_().toString();
        return mc.f_91069_.toPath().resolve("architectblueprints").resolve("mapcache")
                .resolve(safe(world)).resolve(safe(dim));
    }

    private static String safe(String s) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore. For example, minecraft:overworld becomes minecraft_overworld.
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** A chunk loaded or changed client-side: queue it for sampling. */
    void chunkChanged(int cx, int cz) {
        toSample.add(ChunkPos.m_45589_(cx, cz));
    }

    /** Called from the client tick with a nanosecond budget for sampling. */
    void tick(long budgetNanos) {
        ClientLevel lvl = level;
        if (lvl == null) {
            return;
        }
        // The deadline is checked before each chunk, so one sample may run past it. Chunks not
        // reached stay queued for the next tick.
        long deadline = System.nanoTime() + budgetNanos;
        Iterator<Long> it = toSample.iterator();
        while (it.hasNext() && System.nanoTime() < deadline) {
            long packed = it.next();
            // The chunk is removed before the lookup. Chunks the lookup does not return, or that
            // fail the second check, are dropped without data rather than retried.
            it.remove();
            int cx = ChunkPos.m_45592_(packed);
            int cz = ChunkPos.m_45602_(packed);
            LevelChunk chunk = lvl.m_7726_().m_62227_(cx, cz, false);
            if (chunk != null && !chunk.m_6430_()) {
                put(cx, cz, MapColumns.sample(chunk), true);
            }
        }
        long now = System.currentTimeMillis();
        // The periodic save and the server request step run every tick, even when nothing was
        // sampled.
        if (now - lastSave > SAVE_EVERY_MS) {
            lastSave = now;
            saveAll(false);
        }
        sendServerRequests(now);
    }

    /** Merge one chunk sample into the grids; live samples outrank server-received ones. */
    private void put(int cx, int cz, MapColumns.Sample sample, boolean live) {
        // Creating the region also starts its disk load, which may merge later. Live chunks still
        // win because readRegion skips them.
        Region r = region(cx >> 4, cz >> 4, true);
        // Chunk index within the region. For example, chunk (33, -2) sits at local (1, 14), giving
        // 14 * 16 + 1 = 225.
        int ci = (cz & 15) * 16 + (cx & 15);
        synchronized (r) {
            // A server sample never replaces a chunk sampled this session, but a live sample
            // replaces anything.
            if (!live && r.live[ci]) {
                return;
            }
            r.allocate();
            // Block offset of the chunk inside the region. Sample index i is z * 16 + x within the
            // chunk, so column i lands at (bz + z) * 256 + bx + x.
            int bx = (cx & 15) * 16;
            int bz = (cz & 15) * 16;
            for (int i = 0; i < 256; ++i) {
                int x = i & 15;
                int z = i >> 4;
                r.set((bz + z) * REGION + bx + x, sample.heights[i], sample.tops[i], sample.biomes[i],
                        sample.water[i], (cx << 4) + x, (cz << 4) + z);
            }
            r.known[ci] = true;
            // The OR keeps the flag once it is set, so a server merge cannot clear it.
            r.live[ci] |= live;
            r.dirty = true;
            ++r.version;
        }
    }

    @Nullable
    Region region(int rx, int rz, boolean create) {
        // Packs region coordinates with the chunk-position packing, matching the keys used by
        // height and knownChunk.
        long key = ChunkPos.m_45589_(rx, rz);
        Region r = regions.get(key);
        if (r == null && create) {
            r = new Region(rx, rz);
            regions.put(key, r);
            load(r);
        }
        return r;
    }

    /** Height of one block column anywhere, or -32768 when unknown. */
    short height(int x, int z) {
        // Never creates a region, so queries over blank areas cause no allocation and no disk
        // read.
        Region r = regions.get(ChunkPos.m_45589_(x >> REGION_SHIFT, z >> REGION_SHIFT));
        short[] h = r == null ? null : r.heights;
        if (h == null) {
            return -32768;
        }
        // Masking with REGION - 1 = 255 gives the local offset for negative coordinates too. For
        // example, x = -1 falls in region -1 at column 255.
        return h[(z & REGION - 1) * REGION + (x & REGION - 1)];
    }

    /** Whether this chunk already has data (sampled, received, or on disk). */
    boolean knownChunk(int cx, int cz) {
        Region r = regions.get(ChunkPos.m_45589_(cx >> 4, cz >> 4));
        // Does not create a region, so a chunk whose region is absent reads as unknown.
        return r != null && r.known[(cz & 15) * 16 + (cx & 15)];
    }

    /** True once this session has nothing left to sample from client chunks. */
    boolean settled() {
        return toSample.isEmpty();
    }

    /**
     * Ask the server for terrain we have nothing about, inside the given chunk box and
     * within 96 chunks of the player. Regions still loading from disk are skipped.
     */
    void wantArea(int minCx, int minCz, int maxCx, int maxCz) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Once more than 512 chunks wait, the whole call is skipped rather than trimmed. The queue
        // can therefore exceed 512 by one call's additions.
        if (player == null || serverQueue.size() > 512) {
            return; // keep the queue short
        }
        int pcx = player.m_20183_().m_123341_() >> 4;
        int pcz = player.m_20183_().m_123343_() >> 4;
        int limit = 96;
        // Clamps the requested box to 96 chunks around the player. For example, box 0..300 with
        // the player at chunk 50 scans 0..146.
        for (int cx = Math.max(minCx, pcx - limit); cx <= Math.min(maxCx, pcx + limit); ++cx) {
            for (int cz = Math.max(minCz, pcz - limit); cz <= Math.min(maxCz, pcz + limit); ++cz) {
                // Creates regions as it goes, which starts their disk loads. A later call, once
                // diskDone is set, asks only for chunks the disk did not have.
                Region r = region(cx >> 4, cz >> 4, true);
                if (!r.diskDone || r.known[(cz & 15) * 16 + (cx & 15)]) {
                    continue;
                }
                long packed = ChunkPos.m_45589_(cx, cz);
                // After this, a chunk re-enters serverQueue only through the timeout re-queue in
                // sendServerRequests.
                if (askedServer.add(packed)) {
                    serverQueue.add(packed);
                }
            }
        }
    }

    private void sendServerRequests(long now) {
        // A non-empty pending set means a batch is in flight. After 4 seconds, its chunks that are
        // still unknown go back to the queue and the batch is forgotten.
        if (!pending.isEmpty()) {
            if (now - lastServerRequest < 4000) {
                return; // give the last batch time to arrive
            }
            // Re-queue answers that never came.
            for (long c : pending) {
                if (!knownChunk(ChunkPos.m_45592_(c), ChunkPos.m_45602_(c))) {
                    serverQueue.add(c);
                }
            }
            pending.clear();
            ++serverRetries;
        }
        // At most one batch is sent per 250 ms.
        if (serverQueue.isEmpty() || now - lastServerRequest < 250 || Minecraft.m_91087_().m_91403_() == null) {
            return;
        }
        lastServerRequest = now;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Copies the whole queue and sorts it by Manhattan distance to the player, so the nearest
        // 256 chunks go first. The rest stay queued.
        List<Long> batch = new ArrayList<>(serverQueue);
        if (player != null) {
            int pcx = player.m_20183_().m_123341_() >> 4;
            int pcz = player.m_20183_().m_123343_() >> 4;
            batch.sort(java.util.Comparator.comparingLong(c -> Math.abs(ChunkPos.m_45592_(c) - pcx)
                    + Math.abs(ChunkPos.m_45602_(c) - pcz)));
        }
        batch = batch.subList(0, Math.min(256, batch.size()));
        // The taken chunks leave the queue and wait in pending until they are answered or time
        // out.
        serverQueue.removeAll(batch);
        pending.addAll(batch);
        BlueprintsNetwork.CHANNEL.sendToServer(new MapColumnsRequestMessage(
                batch.stream().mapToLong(Long::longValue).toArray()));
    }

    private void accept(MapColumnsMessage msg) {
        // Replies are matched to the current level by dimension id string, and a reply for another
        // dimension is ignored entirely.
        if (level == null || !level.m_46472_().m_135782_().toString().equals(msg.dimension())) {
            return; // a reply for a dimension we are no longer in
        }
        Registry<Biome> registry = level.m_9598_().m_175515_(Registries.f_256952_);
        for (MapColumnsMessage.Chunk c : msg.chunks()) {
            pending.remove(c.pos()); // answered: not to be re-queued by the timeout
            if (!c.known()) {
                continue; // the server has no data for this chunk
            }
            // Merged with live set to false, so chunks sampled locally keep their own data.
            put(ChunkPos.m_45592_(c.pos()), ChunkPos.m_45602_(c.pos()), fromWire(c, registry), false);
            ++serverChunks;
        }
    }

    /**
     * Converts one wire chunk into a sample; MapHooks also uses it. Columns with the unknown
     * height or no top state are left unset, and biome ids missing from the registry become null.
     */
    static MapColumns.Sample fromWire(MapColumnsMessage.Chunk c, Registry<Biome> registry) {
        MapColumns.Sample s = new MapColumns.Sample();
        for (int i = 0; i < 256; ++i) {
            if (c.heights()[i] == -32768 || c.tops()[i] == null) {
                continue;
            }
            s.heights[i] = c.heights()[i];
            s.tops[i] = c.tops()[i];
            s.water[i] = c.water()[i];
            ResourceLocation b = c.biomes()[i];
            s.biomes[i] = b == null ? null : registry.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, b))
                    .orElse(null);
        }
        return s;
    }

    int serverChunks() {
        return serverChunks;
    }

    int regionCount() {
        return regions.size();
    }

    /** Load a region's disk file in the background and merge it under live data. */
    private void load(Region r) {
        // Folder and level are read on the calling thread and the task uses these copies, so a
        // level switch during the read does not redirect it.
        Path dir = folder;
        ClientLevel lvl = level;
        if (dir == null || lvl == null) {
            r.diskDone = true;
            return;
        }
        Registry<Biome> registry = lvl.m_9598_().m_175515_(Registries.f_256952_);
        IO.execute(() -> {
            // The file name pattern r.<rx>.<rz>.bin.gz matches the one saveAll writes.
            Path file = dir.resolve("r." + r.rx + "." + r.rz + ".bin.gz");
            if (Files.isRegularFile(file)) {
                try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                    // A file with another format number leaves the region empty, but diskDone is
                    // still set.
                    if (in.readInt() == FORMAT) {
                        readRegion(in, r, registry);
                    }
                } catch (IOException | RuntimeException e) {
                    // A broken cache file is only a missing cache: it regenerates as the player looks.
                }
            }
            // Reached after success, a missing file, a wrong format or an error alike, so a failed
            // load does not hold up wantArea or saveAll.
            r.diskDone = true;
        });
    }

    /**
     * Reads everything into local arrays before locking, so the merge is the only part that blocks
     * put. The order mirrors writeRegion: flags, state palette as NBT, biome ids, then heights,
     * states and biomes as shorts and water as bytes.
     */
    private static void readRegion(DataInputStream in, Region r, Registry<Biome> registry) throws IOException {
        boolean[] known = new boolean[16 * 16];
        for (int i = 0; i < known.length; ++i) {
            known[i] = in.readBoolean();
        }
        BlockState[] statePal = new BlockState[in.readInt()];
        HolderLookup.RegistryLookup<Block> blocks = BuiltInRegistries.f_256975_.m_255303_();
        for (int i = 0; i < statePal.length; ++i) {
            statePal[i] = NbtUtils.m_247651_(blocks, NbtIo.m_128928_(in));
        }
        Holder<Biome>[] biomePal = new Holder[in.readInt()];
        for (int i = 0; i < biomePal.length; ++i) {
            // Biome palette entries are id strings resolved against the current level's registry,
            // and unknown ids become null biomes.
            ResourceLocation id = ResourceLocation.m_135820_(in.readUTF());
            biomePal[i] = id == null ? null : registry.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, id))
                    .orElse(null);
        }
        short[] heights = new short[REGION * REGION];
        short[] states = new short[heights.length];
        short[] biomes = new short[heights.length];
        byte[] water = new byte[heights.length];
        for (int i = 0; i < heights.length; ++i) {
            heights[i] = in.readShort();
        }
        for (int i = 0; i < states.length; ++i) {
            states[i] = in.readShort();
        }
        for (int i = 0; i < biomes.length; ++i) {
            biomes[i] = in.readShort();
        }
        in.readFully(water);

        // Stored indexes are turned back into states and biomes and then re-added through set, so
        // the region's own palettes assign fresh ids.
        synchronized (r) {
            r.allocate();
            for (int ci = 0; ci < 256; ++ci) {
                if (!known[ci] || r.live[ci]) {
                    continue; // fresher live data already covers this chunk
                }
                int bx = (ci & 15) * 16;
                int bz = (ci >> 4) * 16;
                for (int z = 0; z < 16; ++z) {
                    for (int x = 0; x < 16; ++x) {
                        int o = (bz + z) * REGION + bx + x;
                        // The unknown height or an out-of-range state index gives a null top,
                        // which set records as an unknown column.
                        BlockState top = heights[o] == -32768 || states[o] < 0
                                || states[o] >= statePal.length ? null : statePal[states[o]];
                        Holder<Biome> biome = biomes[o] < 0 || biomes[o] >= biomePal.length ? null : biomePal[biomes[o]];
                        r.set(o, heights[o], top, biome, water[o],
                                (r.rx << REGION_SHIFT) + bx + x, (r.rz << REGION_SHIFT) + bz + z);
                    }
                }
                r.known[ci] = true;
            }
            // The version is bumped even when every chunk was skipped.
            ++r.version;
        }
    }

    /** Snapshot dirty regions and write them out on the background thread. */
    void saveAll(boolean all) {
        Path dir = folder;
        if (dir == null) {
            return;
        }
        List<Region> dirty = new ArrayList<>();
        for (Region r : regions.values()) {
            // Regions still loading or never allocated are skipped. They keep their dirty flag, so
            // a later call writes them.
            if (r.dirty && r.diskDone && r.heights != null) {
                dirty.add(r);
            }
        }
        if (dirty.isEmpty()) {
            return;
        }
        // Copy the grids now (cheap memcpy) so writes never race with the tick thread.
        List<Object[]> snapshots = new ArrayList<>();
        for (Region r : dirty) {
            synchronized (r) {
                // Cleared under the same lock put uses, so a merge after this point marks the
                // region dirty again for the next save.
                r.dirty = false;
                snapshots.add(new Object[]{r.rx, r.rz, r.known.clone(), r.heights.clone(), r.states.clone(),
                        r.biomes.clone(), r.water.clone(), List.copyOf(r.statePalette),
                        new ArrayList<>(r.biomePalette)});
            }
        }
        // The config value is in megabytes; for example, 64 gives 67,108,864 bytes.
        long maxBytes = BlueprintsConfig.MAP_DISK_CACHE_MB.get().longValue() * 1024 * 1024;
        IO.execute(() -> {
            try {
                Files.createDirectories(dir);
                for (Object[] s : snapshots) {
                    Path file = dir.resolve("r." + s[0] + "." + s[1] + ".bin.gz");
                    Path tmp = dir.resolve("r." + s[0] + "." + s[1] + ".tmp");
                    // Each region is written to a .tmp file and then atomically moved over the old
                    // file. A failed write therefore leaves the previous file in place.
                    try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(tmp)))) {
                        writeRegion(out, s);
                    }
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
                // Two levels above the dimension folder is the mapcache root, so the size limit
                // covers all worlds and dimensions together.
                trimDisk(dir.getParent().getParent(), maxBytes); // mapcache root
            } catch (IOException | RuntimeException e) {
                // Losing cache writes is harmless: the map refills as the player looks.
            }
        });
    }

    /**
     * Snapshot slots are 0 rx, 1 rz, 2 known flags, 3 heights, 4 states, 5 biomes, 6 water, 7
     * state palette and 8 biome palette.
     */
    private static void writeRegion(DataOutputStream out, Object[] s) throws IOException {
        out.writeInt(FORMAT);
        for (boolean b : (boolean[]) s[2]) {
            out.writeBoolean(b);
        }
        @SuppressWarnings("unchecked")
        List<BlockState> statePal = (List<BlockState>) s[7];
        out.writeInt(statePal.size());
        for (BlockState st : statePal) {
            NbtIo.m_128941_(NbtUtils.m_129202_(st), out);
        }
        @SuppressWarnings("unchecked")
        List<Holder<Biome>> biomePal = (List<Holder<Biome>>) s[8];
        out.writeInt(biomePal.size());
        for (Holder<Biome> b : biomePal) {
            // A biome with no key is written as minecraft:plains, so the palette length and the
            // stored indexes stay aligned.
            out.writeUTF(b.m_203543_().map(k -> k.m_135782_().toString()).orElse("minecraft:plains"));
        }
        for (short v : (short[]) s[3]) {
            out.writeShort(v);
        }
        for (short v : (short[]) s[4]) {
            out.writeShort(v);
        }
        for (short v : (short[]) s[5]) {
            out.writeShort(v);
        }
        // Water is written raw, one byte per column, which readRegion reads back with readFully.
        out.write((byte[]) s[6]);
    }

    /** Keep the cache folder under the configured size by evicting the oldest region files. */
    private static void trimDisk(Path root, long maxBytes) throws IOException {
        if (!Files.isDirectory(root)) {
            return;
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            // Only finished .bin.gz files are counted, so .tmp files are ignored.
            files = new ArrayList<>(s.filter(p -> p.toString().endsWith(".bin.gz")).toList());
        }
        long total = 0;
        for (Path f : files) {
            total += Files.size(f);
        }
        if (total <= maxBytes) {
            return;
        }
        // Sorts oldest modification time first, and a file whose time cannot be read sorts as
        // oldest.
        files.sort(java.util.Comparator.comparingLong(p -> {
            try {
                return Files.getLastModifiedTime(p).toMillis();
            } catch (IOException e) {
                return 0L;
            }
        }));
        for (Path f : files) {
            // Once over the limit, files are deleted down to 90 percent; for example, a 100 MB
            // limit trims to 90 MB. This leaves headroom before the next trim is needed.
            if (total <= maxBytes * 9 / 10) {
                break;
            }
            total -= Files.size(f);
            Files.deleteIfExists(f);
        }
    }
}
