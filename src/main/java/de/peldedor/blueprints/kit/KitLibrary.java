package de.peldedor.blueprints.kit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.library.BlueprintFormat;
import de.peldedor.blueprints.library.BlueprintLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * The kit registry: JSON kits plus structures captured while the server runs.
 */
public final class KitLibrary {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Resource folder of the JSON kits: every
     * <code>data/&lt;namespace&gt;/kits/*.json</code> is loaded.
     */
    public static final String RESOURCE_DIR = "kits";

    /** Per-world folder for user kits. */
    public static final String FOLDER = "kits";

    private static volatile KitLibrary current = new KitLibrary();

    private final Map<String, KitJson.Built> kits = new LinkedHashMap<>();
    private Map<String, String> fallbacks = new HashMap<>();
    private Map<String, Integer> emptyWeights = new HashMap<>();

    /** Templates built from blueprints, keyed by their "blueprint:" kit id and kept until the next reload. */
    private final Map<String, StructureTemplate> blueprintTemplates = new HashMap<>();

    public record TemplateInfo(int blocks, boolean entities, boolean loot,
                               long[] solidPos, BlockState[] solidStates) {}

    /** Scans of structure templates, keyed by identity: solid positions next to their states, and whether a block's NBT names a loot table. */
    private final Map<StructureTemplate, TemplateInfo> infos = Collections.synchronizedMap(new IdentityHashMap<>());

    // --- recording ---
    private final Deque<String> captureQueue = new ArrayDeque<>();
    private final Set<String> pending = new LinkedHashSet<>();
    private final Map<String, String> failed = new LinkedHashMap<>();
    private final Map<String, List<Map.Entry<UUID, Integer>>> waiting = new HashMap<>();
    private final List<String> problems = new ArrayList<>();
    /** Ids that came out of a user file. */
    private final Set<String> userKits = new HashSet<>();
    private KitIndex index = KitIndex.EMPTY;
    private final KitWorker worker = new KitWorker();
    /** Null until a reload creates it; every cache call checks. */
    @Nullable private KitCache cache;
    @Nullable private String recording;
    private boolean ready;
    private boolean dirty;
    private boolean backgroundStarted;

    private KitLibrary() {}

    public static KitLibrary get() {
        return current;
    }

    public KitIndex index() {
        return index;
    }

    public List<String> problems() {
        return List.copyOf(problems);
    }

    public int pendingCaptures() {
        return captureQueue.size() + (recording != null ? 1 : 0);
    }

    public Set<String> pendingStructures() {
        return Set.copyOf(pending);
    }

    /** Structure → reason, for structures whose recording failed. */
    public Map<String, String> failedStructures() {
        return Map.copyOf(failed);
    }

    /**
     * {@code false} until the result of the last reload has been applied.
     */
    public boolean ready() {
        return ready;
    }

    /** The fallback target of a Jigsaw pool. */
    public String fallback(String pool) {
        return fallbacks.getOrDefault(pool, "minecraft:empty");
    }

    /** The weight of the empty element in a pool. */
    public int emptyWeight(String pool) {
        return emptyWeights.getOrDefault(pool, 0);
    }

    /** Whether the id was declared by a user file. */
    public boolean isUserKit(String id) {
        return userKits.contains(id);
    }

    /** The variant a piece reference points to; null when the kit, piece or variant is unknown. */
    @Nullable
    public KitSource source(PieceRef ref) {
        KitJson.Built b = kits.get(ref.kit());
        if (b == null) {
            return null;
        }
        List<KitIndex.Piece> pieces = b.kit().pieces();
        for (int i = 0; i < pieces.size(); i++) {
            if (pieces.get(i).id().equals(ref.piece())) {
                List<KitSource> vs = b.sources().get(i);
                // Variant indices outside the piece's variant list give null rather than an
                // exception.
                return ref.variant() >= 0 && ref.variant() < vs.size() ? vs.get(ref.variant()) : null;
            }
        }
        return null;
    }

    /**
     * Whether the kit, or the structure it stands for, is denied by the config.
     */
    public boolean denied(String kitId) {
        KitIndex.Kit k = index.kit(kitId);
        return KitConfig.denied(kitId)
                || (k != null && k.structure() != null && KitConfig.denied(k.structure()));
    }

    /**
     * A structure template by resource path, or a blueprint by its
     * {@code blueprint:<id>} kit id; blueprint templates are built on first use
     * and cached until the next reload. Null when the resource is absent or
     * unloadable.
     */
    @Nullable
    public StructureTemplate template(MinecraftServer server, String id) {
        if (id.startsWith("blueprint:")) {
            // Building happens inside the lock, so a blueprint template is built once even if
            // several threads ask at the same time.
            synchronized (blueprintTemplates) {
                StructureTemplate t = blueprintTemplates.get(id);
                if (t != null) {
                    return t;
                }
                Blueprint bp = BlueprintLibrary.get(id.substring("blueprint:".length()));
                if (bp == null) {
                    return null;
                }
                t = new StructureTemplate();
                t.m_246595_(server.m_206579_().m_255025_(Registries.f_256747_),
                        BlueprintFormat.write(bp.size(), bp.blocks()));
                blueprintTemplates.put(id, t);
                return t;
            }
        }
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) {
            return null;
        }
        try {
            return server.m_236738_().m_230407_(rl).orElse(null);
        } catch (RuntimeException e) {
            // An unloadable template counts as absent.
            return null;
        }
    }

    /** Scan facts of a template, computed once per template instance. */
    public TemplateInfo info(StructureTemplate t) {
        // The check-then-put is not atomic; two threads may both scan the same template, and the
        // later result wins.
        TemplateInfo cached = infos.get(t);
        if (cached != null) {
            return cached;
        }
        CompoundTag tag = t.m_74618_(new CompoundTag());
        // Single-palette templates store "palette"; templates with several palettes store
        // "palettes", and only the first is scanned.
        ListTag paletteTag = tag.m_128441_("palette")
                ? tag.m_128437_("palette", 10)
                : tag.m_128437_("palettes", 9).m_128744_(0);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.m_247651_(
                    BuiltInRegistries.f_256975_.m_255303_(), paletteTag.m_128728_(i)));
        }
        ListTag blocks = tag.m_128437_("blocks", 10);
        int count = 0;
        boolean loot = false;
        List<Long> pos = new ArrayList<>();
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int si = b.m_128451_("state");
            // An out-of-range palette index is read as air and so skipped as non-solid.
            BlockState s = si >= 0 && si < palette.size() ? palette.get(si) : Blocks.f_50016_.m_49966_();
            // Air and these three block kinds are not counted as solid and get no position entry.
            if (s.m_60795_() || s.m_60713_(Blocks.f_50454_)
                    || s.m_60713_(Blocks.f_50677_) || s.m_60713_(Blocks.f_50678_)) {
                continue;
            }
            count++;
            if (b.m_128441_("nbt") && b.m_128469_("nbt").m_128441_("LootTable")) {
                loot = true;
            }
            ListTag p = b.m_128437_("pos", 3);
            pos.add(BlockPos.m_121882_(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)));
            states.add(s);
        }
        long[] pa = new long[pos.size()];
        for (int i = 0; i < pa.length; i++) {
            pa[i] = pos.get(i);
        }
        TemplateInfo info = new TemplateInfo(count, !tag.m_128437_("entities", 10).isEmpty(), loot,
                pa, states.toArray(new BlockState[0]));
        infos.put(t, info);
        return info;
    }

    /** The solid blocks of one variant with their states, merged over its layers. */
    public Map<Long, BlockState> solids(MinecraftServer server, PieceRef ref) {
        KitSource src = source(ref);
        Map<Long, BlockState> out = new HashMap<>();
        if (src instanceof KitSource.Templates ts) {
            for (KitSource.Layer l : ts.layers()) {
                StructureTemplate t = template(server, l.template());
                if (t != null) {
                    TemplateInfo info = info(t);
                    for (int i = 0; i < info.solidPos().length; i++) {
                        // Later layers overwrite earlier ones at the same position.
                        out.put(info.solidPos()[i], info.solidStates()[i]);
                    }
                }
            }
        } else if (src instanceof KitSource.Element el) {
            if (el.template() != null) {
                StructureTemplate t = template(server, el.template().toString());
                if (t != null) {
                    TemplateInfo info = info(t);
                    for (int i = 0; i < info.solidPos().length; i++) {
                        out.put(info.solidPos()[i], info.solidStates()[i]);
                    }
                }
            }
        } else if (src instanceof KitSource.Captured c) {
            TemplateInfo info = info(c.template());
            for (int i = 0; i < info.solidPos().length; i++) {
                out.put(info.solidPos()[i], info.solidStates()[i]);
            }
        }
        return out;
    }

    public static Path folder(MinecraftServer server) {
        return server.m_6237_().toPath().resolve(FOLDER);
    }

    /** Everything one reload produced, published in {@link #apply}. */
    private static final class Build {
        final Map<String, KitJson.Built> kits = new LinkedHashMap<>();
        final Map<String, String> fallbacks = new HashMap<>();
        final Map<String, Integer> emptyWeights = new HashMap<>();
        final List<String> problems = new ArrayList<>();
        final Set<String> userKits = new HashSet<>();
        final Set<String> covered = new HashSet<>();
        final List<String> recordable = new ArrayList<>();
        final Map<String, KitCache.Entry> cached = new LinkedHashMap<>();
    }

    /**
     * (Re)loads the JSON kit library. Parsing and discovery run on the worker
     * thread; the result is published in a callback on the server thread.
     */
    public static synchronized KitLibrary reload(MinecraftServer server) {
        KitLibrary old = current;
        // The old library's worker is stopped before the new one starts, so a late result from the
        // previous build can never be applied to it.
        old.worker.shutdown();
        KitLibrary lib = new KitLibrary();
        lib.cache = new KitCache(server);
        boolean capture = KitConfig.CAPTURE == null || KitConfig.CAPTURE.get();
        List<String> deny = KitConfig.DENY == null ? List.of() : List.copyOf(KitConfig.DENY.get());
        lib.worker.submit("index", cancelled -> {
            long t0 = System.currentTimeMillis();
            // The deny list is copied on the calling thread and exposed to the worker as a
            // per-thread snapshot; the finally clears it so a reused worker thread never sees a
            // stale list.
            KitConfig.DENY_SNAPSHOT.set(deny);
            final Build b;
            try {
                b = build(server, lib, capture, cancelled);
            } finally {
                KitConfig.DENY_SNAPSHOT.remove();
            }
            long ms = System.currentTimeMillis() - t0;
            // The worker only builds; the returned runnable is what mutates library state, and it
            // runs on the server thread when drained, so fields read by ticks and handlers see one
            // thread.
            return () -> lib.apply(server, b, ms);
        });
        // current switches immediately, while the new library is still not ready; ready() stays
        // false and pump does nothing until apply runs.
        current = lib;
        return lib;
    }

    /**
     * {@link #reload}, synchronously: builds and applies on the calling thread
     * before returning.
     */
    public static synchronized KitLibrary reloadNow(MinecraftServer server) {
        current.worker.shutdown();
        KitLibrary lib = new KitLibrary();
        // The synchronous variant passes no deny snapshot and a never-cancelled supplier, so build
        // always runs pools and capture discovery to the end.
        lib.cache = new KitCache(server);
        boolean capture = KitConfig.CAPTURE == null || KitConfig.CAPTURE.get();
        long t0 = System.currentTimeMillis();
        Build b = build(server, lib, capture, () -> false);
        current = lib;
        lib.apply(server, b, System.currentTimeMillis() - t0);
        return lib;
    }

    /** Reads and parses everything one reload publishes. */
    private static Build build(MinecraftServer server, KitLibrary lib, boolean capture, BooleanSupplier cancelled) {
        Build b = new Build();
        // JSON kits from the resources of every namespace.
        Map<ResourceLocation, Resource> resources = server.m_177941_().m_214159_(
                RESOURCE_DIR, rl -> rl.m_135815_().endsWith(".json"));
        resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    ResourceLocation rl = entry.getKey();
                    try (InputStream in = entry.getValue().m_215507_()) {
                        addJson(server, lib, b, new String(in.readAllBytes(), StandardCharsets.UTF_8),
                                rl.m_135827_(), null, rl.toString());
                    } catch (IOException ioe) {
                        b.problems.add(rl + ": " + ioe.getMessage());
                    }
                });
        // User kits from the world folder.
        Path folder = folder(server);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.filter(p -> p.getFileName().toString().endsWith(".json"))
                        .sorted(Comparator.comparing(Path::getFileName))
                        .forEach(file -> {
                            try {
                                addJson(server, lib, b, Files.readString(file),
                                        "user", KitIndex.Source.USER, file.getFileName().toString());
                            } catch (IOException ioe) {
                                b.problems.add(file.getFileName() + ": " + ioe.getMessage());
                            }
                        });
            } catch (IOException e) {
                LOGGER.warn("Could not list {}", folder, e);
            }
        }
        // After cancellation the kits read so far are returned without pool or structure
        // discovery; the apply callback for a cancelled build is expected not to run.
        if (cancelled.getAsBoolean()) {
            return b;
        }
        try {
            KitPools pools = new KitPools(server, lib);
            for (KitJson.Built k : pools.build()) {
                // putIfAbsent keeps JSON and user kits over pool-derived kits with the same id.
                b.kits.putIfAbsent(k.kit().id(), k);
            }
            pools.pools().forEach((poolId, d) -> {
                if (d != null) {
                    b.fallbacks.put(poolId, d.fallback());
                    b.emptyWeights.put(poolId, d.emptyWeight());
                }
            });
        } catch (RuntimeException e) {
            LOGGER.error("Structure kit: enumerating template pools failed", e);
            b.problems.add("pools: " + e);
        }
        if (capture) {
            Registry<Structure> structures = server.m_206579_().m_175515_(Registries.f_256944_);
            List<ResourceLocation> ids = new ArrayList<>(structures.m_6566_());
            // Sorting by string makes the recording order, and thus the pending set order, stable
            // between runs.
            ids.sort(Comparator.comparing(ResourceLocation::toString));
            for (ResourceLocation id : ids) {
                Structure st = structures.m_7745_(id);
                String sid = id.toString();
                // Jigsaw structures, structures named in a JSON kit's "structures" list, denied
                // ids and ids that already have a kit are never recorded.
                if (st instanceof JigsawStructure || b.covered.contains(sid)
                        || KitConfig.denied(sid) || b.kits.containsKey(sid)) {
                    continue;
                }
                b.recordable.add(sid);
                // Recordings cached by an earlier run are read instead of captured again.
                KitCache.Entry e = lib.cache == null || cancelled.getAsBoolean()
                        ? null : lib.cache.read(server, sid);
                if (e != null) {
                    b.cached.put(sid, e);
                }
            }
        }
        return b;
    }

    private static void addJson(MinecraftServer server, KitLibrary lib, Build b,
                                String json, String namespace, @Nullable KitIndex.Source source, String file) {
        try {
            KitJson.Built k = KitJson.parse(server, lib, json, namespace, source);
            if (KitConfig.denied(k.kit().id())
                    || (k.kit().structure() != null && KitConfig.denied(k.kit().structure()))) {
                return;
            }
            b.kits.put(k.kit().id(), k);
            if (source == KitIndex.Source.USER) {
                b.userKits.add(k.kit().id());
            }
            // Structures a JSON kit covers are not recorded.
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            if (root.has("structures")) {
                for (JsonElement e : root.getAsJsonArray("structures")) {
                    b.covered.add(e.getAsString());
                }
            }
        } catch (KitJson.KitException e) {
            for (String err : e.errors()) {
                b.problems.add(file + ": " + err);
            }
        } catch (RuntimeException e) {
            b.problems.add(file + ": " + e);
        }
    }

    /** Publishes a finished {@link Build}: kits, pending recordings, index, sync. Server thread. */
    private void apply(MinecraftServer server, Build b, long ms) {
        // kits merges into the existing map while fallbacks and emptyWeights are replaced whole;
        // on a fresh library both amount to publishing the build.
        kits.putAll(b.kits);
        fallbacks = b.fallbacks;
        emptyWeights = b.emptyWeights;
        problems.addAll(b.problems);
        userKits.addAll(b.userKits);

        // Structures found in the cache are published now.
        for (String sid : b.recordable) {
            KitCache.Entry e = b.cached.get(sid);
            if (e != null && e.built() != null) {
                kits.put(sid, e.built());
            } else if (e != null) {
                // A cached failure is not attempted again: it stays failed,
                // with the remembered reason, outside the recording queue.
                failed.put(sid, e.failed());
            } else {
                pending.add(sid);
            }
        }
        // ready is set before rebuildIndex so pump may start recording on the next tick.
        ready = true;
        rebuildIndex();
        LOGGER.info("{}: {} structure kits ({} variants) loaded in {} ms on a background thread; "
                        + "{} recorded structures from the cache, {} to record ({}), {} problems",
                "architectblueprints", index.kits().size(),
                index.kits().stream().mapToInt(KitIndex.Kit::variantCount).sum(), ms,
                b.cached.size() - failed.size(), pending.size(),
                KitConfig.CAPTURE_MODE == null ? "lazy" : KitConfig.CAPTURE_MODE.get().name().toLowerCase(Locale.ROOT),
                problems.size());
        for (String p : problems) {
            LOGGER.warn("Structure kit: {}", p);
        }
        // background mode: players may already be on the server, so start right
        // away; later joins start via onPlayerLoggedIn.
        if (KitConfig.CAPTURE_MODE != null
                && KitConfig.CAPTURE_MODE.get() == KitConfig.CaptureMode.BACKGROUND
                && !server.m_6846_().m_11314_().isEmpty()) {
            startBackground();
        }
        KitNetwork.syncAll(server);
    }

    /** Queues every pending structure, once per library. Server thread. */
    private void startBackground() {
        // Runs at most once per library instance; a reload creates a new instance, so background
        // capture restarts after every reload.
        if (backgroundStarted) {
            return;
        }
        backgroundStarted = true;
        for (String sid : pending) {
            // The contains check keeps a structure already moved to the head by requestCapture
            // from appearing twice.
            if (!captureQueue.contains(sid)) {
                captureQueue.add(sid);
            }
        }
    }

    /**
     * Rebuilds the index from everything published so far, plus placeholders
     * for structures that are known but not recorded yet.
     */
    private void rebuildIndex() {
        List<KitIndex.Kit> list = new ArrayList<>();
        for (KitJson.Built b : kits.values()) {
            list.add(b.kit());
        }
        for (String sid : pending) {
            if (!kits.containsKey(sid)) {
                list.add(placeholder(sid));
            }
        }
        index = new KitIndex(list);
    }

    /** {@link #placeholder}, public for tests. */
    public static KitIndex.Kit placeholderForTests(String sid) {
        return placeholder(sid);
    }

    /** Index entry for a structure that is known but has not been recorded yet. */
    static KitIndex.Kit placeholder(String sid) {
        ResourceLocation id = new ResourceLocation(sid);
        String ns = id.m_135827_();
        KitIndex.Source source = ns.equals("minecraft")
                ? KitIndex.Source.VANILLA
                : ns.equals("architectblueprints") ? KitIndex.Source.PELDEDOR : KitIndex.Source.MOD;
        return new KitIndex.Kit(sid, Map.of("en_us", KitJson.humanize(id.m_135815_())),
                source, ns, KitIndex.Kind.CAPTURED, sid, "blocks", 6, 128, "none", List.of(), false, true);
    }

    /**
     * @return {@code true} when the structure is answered later; answered right
     *         away when it is already known or not recordable
     */
    public boolean requestCapture(String structureId, @Nullable ServerPlayer player, int requestId) {
        if (kits.containsKey(structureId) || failed.containsKey(structureId)) {
            if (player != null) {
                answer(player, requestId, structureId);
            }
            // A structure known as failed is answered at once and reports false; a published one
            // reports true.
            return kits.containsKey(structureId);
        }
        // Unknown structures, and ones not recordable, are rejected with no answer sent.
        if (!pending.contains(structureId)) {
            return false;
        }
        if (player != null) {
            waiting.computeIfAbsent(structureId, k -> new ArrayList<>())
                    .add(Map.entry(player.m_20148_(), requestId));
        }
        // Moving an already recording id to the queue head would start it a second time once it
        // finishes.
        if (!structureId.equals(recording)) {
            // A structure someone waits for is recorded next; the one currently
            // recording keeps its slot.
            captureQueue.remove(structureId);
            captureQueue.addFirst(structureId);
        }
        return true;
    }

    /**
     * Forgets one published structure and puts it at the head of the recording
     * queue.
     */
    public void forceCapture(String structureId) {
        // Either removal rebuilds the index so the structure shows as a placeholder while it is
        // re-recorded.
        if (kits.remove(structureId) != null || failed.remove(structureId) != null) {
            pending.add(structureId);
            rebuildIndex();
        }
        pending.add(structureId);
        if (!structureId.equals(recording)) {
            captureQueue.remove(structureId);
            captureQueue.addFirst(structureId);
        }
    }

    private void answer(ServerPlayer player, int requestId, String structureId) {
        boolean ok = kits.containsKey(structureId);
        CompoundTag t = new CompoundTag();
        t.m_128359_("Kit", structureId);
        // Why it did not record.
        if (!ok && failed.containsKey(structureId)) {
            t.m_128359_("Failed", failed.get(structureId));
        }
        KitNetwork.reply(player, requestId, KitNetwork.Action.CAPTURE, ok,
                ok ? Component.m_237119_()
                        : Component.m_237110_("message.architectblueprints.kit.capture_failed", structureId), t);
    }

    /**
     * Runs on the server thread: skips a recording that ran past the timeout,
     * or hands the next queued structure to the worker.
     */
    private void pump(MinecraftServer server) {
        if (recording != null) {
            // Priority: the test override when positive, else the configured seconds, else 30 s;
            // e.g. a config of 45 gives a 45000 ms limit.
            long limit = timeoutOverrideMillis > 0L ? timeoutOverrideMillis
                    : (KitConfig.CAPTURE_TIMEOUT == null
                    ? 30 : KitConfig.CAPTURE_TIMEOUT.get()) * 1000L;
            if (worker.runningMillis() > limit) {
                String sid = recording;
                LOGGER.warn("Structure kit: recording {} took longer than {} s and was skipped"
                                + " (it will not be tried again with this mod set)", sid, limit / 1000.0);
                // The worker is abandoned rather than waited on; the result of that recording, if
                // it ever arrives, is not applied through finish.
                worker.abandon();
                finish(server, sid, null, "timeout");
            }
            // Only one recording runs at a time; nothing new is started in the same tick as a
            // timeout.
            return;
        }
        if (!ready || captureQueue.isEmpty() || !worker.healthy()) {
            return;
        }
        String sid = captureQueue.poll();
        // Ids forced or finished since they were queued may sit in the queue without being
        // pending; they are dropped here.
        if (!pending.contains(sid)) {
            return;
        }
        Structure st = server.m_206579_().m_175515_(Registries.f_256944_)
                .m_7745_(new ResourceLocation(sid));
        // A structure that vanished from the registry is dropped without a failure entry.
        if (st == null) {
            pending.remove(sid);
            return;
        }
        recording = sid;
        ServerLevel level = server.m_129783_();
        // The cache reference is copied so the worker writes to the cache of this library even if
        // a field changes later.
        KitCache c = cache;
        worker.submit("record " + sid, cancelled -> {
            // The recording itself runs on the worker thread.
            long t0 = System.currentTimeMillis();
            String why = null;
            KitJson.Built b;
            try {
                b = KitCapture.capture(level, this, new ResourceLocation(sid), st, cancelled);
                if (b == null) {
                    why = "could not be generated";
                }
            } catch (CancellationException e) {
                // A cancelled recording writes nothing and returns no callback, so it is neither
                // cached nor published.
                return null;
            } catch (RuntimeException | LinkageError e) {
                // A bad structure must not take the capture down with it.
                LOGGER.warn("Structure kit: recording {} failed", sid, e);
                why = e.toString();
                b = null;
            }
            if (cancelled.getAsBoolean()) {
                // Cancelled: the result is discarded and not cached.
                return null;
            }
            // Successes and failures are both cached with their reason.
            if (c != null) {
                c.write(sid, b, why);
            }
            long ms = System.currentTimeMillis() - t0;
            // Everything that touches library state moves to the server thread.
            KitJson.Built built = b;
            String reason = why;
            return () -> {
                LOGGER.debug("Structure kit: recorded {} in {} ms on a background thread{}",
                        sid, ms, reason == null ? "" : " (" + reason + ")");
                finish(server, sid, built, reason);
            };
        });
    }

    private void finish(MinecraftServer server, String sid, @Nullable KitJson.Built built, @Nullable String why) {
        if (sid.equals(recording)) {
            recording = null;
        }
        pending.remove(sid);
        if (built != null) {
            kits.put(sid, built);
        } else {
            // A null reason is stored as "?" so failedStructures never holds a null value.
            failed.put(sid, why == null ? "?" : why);
            problems.add(sid + ": " + why);
            // A timeout is cached asynchronously so the file I/O does not
            // delay the server thread.
            if ("timeout".equals(why) && cache != null) {
                KitCache c = cache;
                CompletableFuture.runAsync(() -> c.write(sid, null, "timeout"));
            }
            LOGGER.info("Structure kit: {} not offered ({})", sid, why);
        }
        rebuildIndex();
        // dirty defers the client sync to the tick handler, at most once every SYNC_TICKS ticks.
        dirty = true;
        List<Map.Entry<UUID, Integer>> list = waiting.remove(sid);
        if (list != null) {
            for (Map.Entry<UUID, Integer> w : list) {
                // Waiting players who have left are skipped; their requests get no answer.
                ServerPlayer p = server.m_6846_().m_11259_(w.getKey());
                if (p != null) {
                    answer(p, w.getValue(), sid);
                }
            }
        }
    }

    /** Test hook: delays the capture of one structure. */
    public static void testSlowCapture(@Nullable String structureId, long millis) {
        KitCapture.testSlowStructure = structureId;
        KitCapture.testDelayMillis = millis;
    }

    /**
     * The kit cached for one structure, or null when none is cached.
     */
    @Nullable
    public KitIndex.Kit cachedKit(MinecraftServer server, String structureId) {
        KitCache.Entry e = cache == null ? null : cache.read(server, structureId);
        return e != null && e.built() != null ? e.built().kit() : null;
    }

    /** Deletes the cached recording of one structure. */
    public void forgetCached(String structureId) {
        if (cache != null) {
            try {
                Files.deleteIfExists(cache.file(structureId));
            } catch (IOException ignored) {
            }
        }
    }

    // --- deterministic driver (integration tests) ---

    /**
     * Drives the library on the calling (server) thread: applies worker
     * results, pumps recordings and runs pending chunk work while a recording
     * is in flight. Returns {@code true} once the library is ready and nothing
     * is recording or queued, {@code false} on timeout or interrupt.
     */
    public boolean awaitIdle(MinecraftServer server, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Draining with no budget applies every ready result before pumping, unlike the
            // per-tick budget.
            worker.drain(Long.MAX_VALUE);
            pump(server);
            if (ready && recording == null && captureQueue.isEmpty()
                    && worker.idle() && !worker.hasResults()) {
                return true;
            }
            if (recording == null) {
                // Nothing recording: yield, do not spin.
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return false;
                }
                continue;
            }
            // A recording is in flight: run pending chunk work of every level
            // until a result arrives or 5 ms pass.
            long until = System.currentTimeMillis() + 5;
            // Managed-block runs queued server tasks on this thread, which worker recordings may
            // need to finish chunk generation.
            server.m_18701_(() -> {
                for (ServerLevel l : server.m_129785_()) {
                    while (l.m_7726_().m_8466_()) {
                        // loop until no more chunk work is pending
                    }
                }
                return System.currentTimeMillis() >= until || worker.hasResults();
            });
        }
        return false;
    }

    /** Records one known structure and publishes the result on the calling thread. */
    public void capture(MinecraftServer server, String structureId) {
        ResourceLocation rl = ResourceLocation.m_135820_(structureId);
        Structure st = rl == null ? null
                : server.m_206579_().m_175515_(Registries.f_256944_).m_7745_(rl);
        if (st == null) {
            return;
        }
        // This bypasses the worker and cache: it records on the calling thread and publishes
        // through finish, and nothing is written to the cache.
        kits.remove(structureId);
        failed.remove(structureId);
        captureQueue.remove(structureId);
        pending.add(structureId);
        KitJson.Built b = null;
        String why = null;
        try {
            b = KitCapture.capture(server.m_129783_(), this, rl, st, () -> false);
            if (b == null) {
                why = "could not be generated";
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Structure kit: recording {} failed", structureId, e);
            why = e.toString();
        }
        finish(server, structureId, b, why);
    }

    public void captureAll(MinecraftServer server) {
        startBackground();
        awaitIdle(server, java.time.Duration.ofMinutes(10).toMillis());
    }

    /**
     * Saves a user kit and reloads; a problem leaves the loaded state untouched
     * and is reported back.
     */
    public static List<String> saveUserKit(MinecraftServer server, String json) {
        // Validated against the currently published library.
        KitLibrary lib = current;
        try {
            KitJson.Built b = KitJson.parse(server, lib, json, "user", KitIndex.Source.USER);
            // The parsed id carries a "user:" prefix; the rest, with '/' replaced by '_', becomes
            // the file name, so "user:a/b" is saved as a_b.json.
            String id = b.kit().id().substring("user:".length());
            Path folder = folder(server);
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(id.replace('/', '_') + ".json"), json);
        } catch (KitJson.KitException e) {
            return e.errors();
        } catch (IOException e) {
            return List.of("io: " + e.getMessage());
        }
        // The file is written first and then a full asynchronous reload publishes it; a parse
        // error returns before anything is written.
        reload(server);
        return List.of();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        reload(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The discarded instance must not leave its worker thread behind.
        current.worker.shutdown();
        // A fresh, empty instance replaces the old one so nothing from the stopped server is
        // reused by the next start.
        current = new KitLibrary();
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // Only the server-wide sync (no single player) reloads, once per
        // operation rather than per player.
        if (event.getPlayer() == null && event.getPlayerList().m_7873_().m_130010_()) {
            reload(event.getPlayerList().m_7873_());
        }
    }

    /** background mode: a player joining starts recording (once per library); the player gets the index. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            KitLibrary lib = current;
            // Recording starts on join only after the library is ready; otherwise apply starts it
            // if players are online.
            if (lib.ready && KitConfig.CAPTURE_MODE != null
                    && KitConfig.CAPTURE_MODE.get() == KitConfig.CaptureMode.BACKGROUND) {
                lib.startBackground();
            }
            KitNetwork.sync(player);
        }
    }

    // --- test hooks ---

    /** Test hook: capture timeout in ms, overriding the config. 0 = off. */
    public static volatile long timeoutOverrideMillis;
    /** The longest run of the tick handler seen so far, in ns. */
    public static volatile long maxTickNanos;

    /** Server tick ends: apply finished background results, and start the next recording on this thread. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        long t0 = System.nanoTime();
        KitLibrary lib = current;
        MinecraftServer server = event.getServer();
        // Apply worker results, then let the next recording start.
        lib.worker.drain(APPLY_BUDGET_NANOS);
        lib.pump(server);
        // Publish refreshed kit state to connected clients at a low cadence
        // rather than after every single change.
        if (lib.dirty && server.m_129921_() % SYNC_TICKS == 0) {
            lib.dirty = false;
            KitNetwork.syncAll(server);
        }
        long dt = System.nanoTime() - t0;
        if (dt > maxTickNanos) {
            maxTickNanos = dt;
        }
    }

    /** Ticks between two client syncs when the index changes on its own. */
    static final int SYNC_TICKS = 100;
    /** Time budget per tick for applying worker results. */
    static final long APPLY_BUDGET_NANOS = 2_000_000;
}
