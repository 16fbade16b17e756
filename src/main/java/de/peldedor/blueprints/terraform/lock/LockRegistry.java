package de.peldedor.blueprints.terraform.lock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * All locks of the world, persistent in the overworld data storage. The gates are
 * driven one course at a time; every course is {@link #STEP_TICKS} apart, so raising
 * and lowering is watchable rather than instant. A lock only moves while its chunks
 * are loaded.
 */
public final class LockRegistry extends SavedData {
    private static final String NAME = "architectblueprints_locks";
    public static final int STEP_TICKS = 8;
    /** Pause of a WAIT course, for the ships to pass. */
    public static final int WAIT_TICKS = 120;

    public static final class Lock {
        public final int id;
        public final ResourceKey<Level> dimension;
        public final LockSpec spec;
        @Nullable
        public final UUID owner;
        public String name;
        public int chamberLevel;
        public boolean lowerOpen;
        public boolean upperOpen;
        final Deque<LockAction> queue = new ArrayDeque<>();
        /** Ticks until the next course is laid; while non-zero nothing else moves. */
        int timer;
        /** 0 lower closed · 1 lower open · 2 lower closed, chamber raising · 3 chamber full ·
         * 4 upper open · 5 upper closed, chamber emptying. */
        int phase;
        public String problem = "";

        Lock(int id, ResourceKey<Level> dimension, LockSpec spec, @Nullable UUID owner) {
            this.id = id;
            this.dimension = dimension;
            this.spec = spec;
            this.owner = owner;
            this.chamberLevel = spec.lower();
        }

        public boolean busy() {
            return !queue.isEmpty() || timer > 0;
        }

        public List<LockAction> queued() {
            return List.copyOf(queue);
        }

        public Vec3 centre() {
            return Vec3.m_82512_(spec.centre());
        }
    }

    private final Map<Integer, Lock> locks = new LinkedHashMap<>();
    private int nextId = 1;

    public static LockRegistry get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(LockRegistry::load, LockRegistry::new, NAME);
    }

    /** Registers a lock, anchored by its controller, which makes a re-scan idempotent. */
    public Lock register(ResourceKey<Level> dimension, LockSpec spec, @Nullable UUID owner) {
        // The same controller is the same lock.
        locks.values().removeIf(l -> l.dimension.equals(dimension) && l.spec.controller().equals(spec.controller()));
        Lock lock = new Lock(nextId++, dimension, spec, owner);
        // The default name uses the id, for example "#3".
        lock.name = "#" + lock.id;
        locks.put(lock.id, lock);
        m_77762_();
        return lock;
    }

    public void remove(int id) {
        if (locks.remove(id) != null) m_77762_();
    }

    @Nullable
    public Lock get(int id) {
        return locks.get(id);
    }

    public List<Lock> all() {
        return new ArrayList<>(locks.values());
    }

    public List<Lock> in(ResourceKey<Level> dimension) {
        return locks.values().stream().filter(l -> l.dimension.equals(dimension)).toList();
    }

    /** Nearest lock to a point, optionally within a range in blocks. */
    @Nullable
    public Lock nearest(ResourceKey<Level> dimension, Vec3 pos, double range) {
        return in(dimension).stream()
                .filter(l -> range <= 0.0 || l.centre().m_82554_(pos) <= range)
                .min(Comparator.comparingDouble(l -> l.centre().m_82557_(pos)))
                .orElse(null);
    }

    @Nullable
    public Lock byController(ResourceKey<Level> dimension, BlockPos pos) {
        for (Lock l : locks.values()) {
            if (l.dimension.equals(dimension) && l.spec.controller().equals(pos)) {
                return l;
            }
        }
        return null;
    }

    /** Whether the chunks the lock needs for its water to move are loaded: both gate beds and the chamber. */
    public static boolean loaded(ServerLevel level, Lock lock) {
        for (List<BlockPos> cells : List.of(lock.spec.lowerGate(), lock.spec.upperGate(), lock.spec.chamber())) {
            for (BlockPos p : cells) {
                // Shifting by 4 turns block coordinates into chunk coordinates, for example x =
                // -17 gives chunk -2.
                if (!level.m_7232_(p.m_123341_() >> 4, p.m_123343_() >> 4)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Drops locks whose dimension is gone or whose loaded controller block is gone. */
    public void prune(MinecraftServer server) {
        boolean changed = locks.values().removeIf(l -> {
            ServerLevel level = server.m_129880_(l.dimension);
            if (level == null) return true;
            BlockPos c = l.spec.controller();
            // A lock whose controller chunk is unloaded is kept, because its block cannot be
            // checked.
            return level.m_7232_(c.m_123341_() >> 4, c.m_123343_() >> 4)
                    && !level.m_8055_(c).m_60713_(LockBlocks.CONTROLLER.get());
        });
        if (changed) m_77762_();
    }

    // -------------------------------------------------------------------------
    // Driving the gates
    // -------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer() == null) return;
        get(event.getServer()).tick(event.getServer());
    }

    public void tick(MinecraftServer server) {
        for (Lock lock : locks.values()) {
            if (!lock.busy()) continue;
            ServerLevel level = server.m_129880_(lock.dimension);
            if (level == null || !loaded(level, lock)) continue;
            // The timer only counts down while the chunks are loaded, so an unloaded lock pauses
            // mid-course instead of skipping ahead.
            if (lock.timer > 0) {
                lock.timer--;
                continue;
            }
            step(level, lock);
            // Every step changes blocks or queue state, so the data is marked dirty each time.
            m_77762_();
        }
    }

    /** Performs one consistent course and arms the timer; unsafe commands fail and clear the queue. */
    void step(ServerLevel level, Lock lock) {
        LockAction action = lock.queue.peek();
        if (action == null) return;
        LockSpec spec = lock.spec;
        switch (action) {
            case OPEN_LOWER -> {
                // A gate that is already open leaves nothing to do.
                if (lock.lowerOpen) {
                    lock.queue.poll();
                    return;
                }
                // Interlocks: the lower gate only opens when the upper gate is shut and the
                // chamber is at the lower level.
                if (lock.upperOpen || lock.chamberLevel != spec.lower()) {
                    fail(lock, "interlock_lower");
                    return;
                }
                gate(level, spec.lowerGate(), spec.lower(), spec, true);
                lock.lowerOpen = true;
                done(lock, 1);
            }
            case CLOSE_LOWER -> {
                if (lock.lowerOpen) {
                    gate(level, spec.lowerGate(), spec.lower(), spec, false);
                    lock.lowerOpen = false;
                }
                done(lock, 2);
            }
            case OPEN_UPPER -> {
                if (lock.upperOpen) {
                    lock.queue.poll();
                    return;
                }
                if (lock.lowerOpen || lock.chamberLevel != spec.upper()) {
                    fail(lock, "interlock_upper");
                    return;
                }
                gate(level, spec.upperGate(), spec.upper(), spec, true);
                lock.upperOpen = true;
                done(lock, 4);
            }
            case CLOSE_UPPER -> {
                if (lock.upperOpen) {
                    gate(level, spec.upperGate(), spec.upper(), spec, false);
                    lock.upperOpen = false;
                }
                done(lock, 5);
            }
            case FILL -> {
                // FILL stays at the head of the queue and lays one layer per step until the
                // chamber reaches upper. With lower 62 and upper 66, that is four layers at
                // STEP_TICKS each, and the fifth step finishes the course.
                if (lock.chamberLevel >= spec.upper()) {
                    done(lock, 3);
                    return;
                }
                if (lock.lowerOpen || lock.upperOpen) {
                    fail(lock, "interlock_fill");
                    return;
                }
                layer(level, spec, lock.chamberLevel + 1, true);
                lock.chamberLevel++;
                lock.timer = STEP_TICKS;
            }
            case DRAIN -> {
                if (lock.chamberLevel <= spec.lower()) {
                    done(lock, 0);
                    return;
                }
                if (lock.lowerOpen || lock.upperOpen) {
                    fail(lock, "interlock_drain");
                    return;
                }
                // Draining removes the layer at the current level and filling adds the one above
                // it, so chamberLevel always names the top water layer.
                layer(level, spec, lock.chamberLevel, false);
                lock.chamberLevel--;
                lock.timer = STEP_TICKS;
            }
            case WAIT -> {
                lock.queue.poll();
                lock.timer = WAIT_TICKS;
            }
            default -> lock.queue.poll();
        }
    }

    private static void done(Lock lock, int phase) {
        lock.queue.poll();
        lock.phase = phase;
        lock.timer = STEP_TICKS;
        lock.problem = "";
    }

    private static void fail(Lock lock, String key) {
        lock.queue.clear();
        lock.problem = "message.architectblueprints.lock." + key;
    }

    /**
     * One gate beam, every column of the gate bed. Opening fills to the given water
     * level; closing puts the gate material back, wherever the water was.
     */
    static void gate(ServerLevel level, List<BlockPos> cells, int waterLevel, LockSpec spec, boolean open) {
        BlockState water = net.minecraft.world.level.block.Blocks.f_49990_.m_49966_();
        BlockState air = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        for (BlockPos bed : cells) {
            // Every cell from just above the bed up to and including the deck is rewritten,
            // whether the gate is opening or closing.
            for (int y = bed.m_123342_() + 1; y <= spec.deck(); y++) {
                BlockState st = !open ? spec.gate() : (y <= waterLevel ? water : air);
                level.m_7731_(new BlockPos(bed.m_123341_(), y, bed.m_123343_()), st, 3);
            }
        }
    }

    /** One layer of the chamber, open cells only — the walls stay where they are. */
    static void layer(ServerLevel level, LockSpec spec, int y, boolean add) {
        for (BlockPos bed : spec.chamber()) {
            // Cells whose bed is at or above y have no open space in this layer and are left
            // alone.
            if (y <= bed.m_123342_()) continue;
            BlockPos p = new BlockPos(bed.m_123341_(), y, bed.m_123343_());
            BlockState cur = level.m_8055_(p);
            // Filling touches air or water cells; draining only water cells.
            boolean open = cur.m_60795_() || cur.m_60713_(net.minecraft.world.level.block.Blocks.f_49990_);
            // Filling skips solid blocks, so the chamber walls survive; draining skips anything
            // that is not water.
            if (add ? !open : !cur.m_60713_(net.minecraft.world.level.block.Blocks.f_49990_)) continue;
            level.m_7731_(p, add ? net.minecraft.world.level.block.Blocks.f_49990_.m_49966_()
                    : net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3);
        }
    }

    // -------------------------------------------------------------------------
    // Automation
    // -------------------------------------------------------------------------

    /** Queue a command, expanding the automation ones into interlocked courses. */
    void enqueue(Lock lock, LockAction action) {
        LockSpec spec = lock.spec;
        switch (action) {
            case PASS_UP -> {
                // Pass upstream: bring the chamber down and open the lower gate, wait for
                // the ships, close, fill, open the upper gate.
                lock.queue.clear();
                // Only courses the current state needs are queued; an already drained or open
                // lower gate skips straight to the wait.
                if (lock.upperOpen) lock.queue.add(LockAction.CLOSE_UPPER);
                if (!lock.lowerOpen) {
                    lock.queue.add(LockAction.DRAIN);
                    lock.queue.add(LockAction.OPEN_LOWER);
                }
                lock.queue.add(LockAction.WAIT);
                lock.queue.add(LockAction.CLOSE_LOWER);
                lock.queue.add(LockAction.FILL);
                lock.queue.add(LockAction.OPEN_UPPER);
            }
            case PASS_DOWN -> {
                lock.queue.clear();
                // This mirrors PASS_UP with the gates and the fill direction swapped.
                if (lock.lowerOpen) lock.queue.add(LockAction.CLOSE_LOWER);
                if (!lock.upperOpen) {
                    lock.queue.add(LockAction.FILL);
                    lock.queue.add(LockAction.OPEN_UPPER);
                }
                lock.queue.add(LockAction.WAIT);
                lock.queue.add(LockAction.CLOSE_UPPER);
                lock.queue.add(LockAction.DRAIN);
                lock.queue.add(LockAction.OPEN_LOWER);
            }
            case NEXT -> {
                // Advance from wherever the lock currently is, one course at a time.
                LockAction[] cycle = {LockAction.OPEN_LOWER, LockAction.CLOSE_LOWER, LockAction.FILL,
                        LockAction.OPEN_UPPER, LockAction.CLOSE_UPPER, LockAction.DRAIN};
                // The phase is derived from the gate flags and the chamber level, with the stored
                // phase only telling apart states that share those flags: 5 from 3 once the
                // chamber is full, 2 and 5 from 0 below it. Each value indexes the cycle, so phase 3
                // queues OPEN_UPPER.
                int phase = lock.lowerOpen ? 1 : lock.upperOpen ? 4
                        : lock.chamberLevel >= spec.upper() ? (lock.phase == 5 ? 5 : 3)
                        : (lock.phase == 2 || lock.phase == 5 ? lock.phase : 0);
                lock.queue.add(cycle[phase]);
            }
            // STOP also discards the schedule: it must not wait behind anything first.
            case STOP -> lock.queue.clear();
            default -> lock.queue.add(action);
        }
        m_77762_();
    }

    // -------------------------------------------------------------------------
    // Persistence
    // -------------------------------------------------------------------------

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Next", nextId);
        ListTag list = new ListTag();
        for (Lock l : locks.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128405_("Id", l.id);
            entry.m_128359_("Dim", l.dimension.m_135782_().toString());
            entry.m_128365_("Spec", l.spec.save());
            if (l.owner != null) entry.m_128362_("Owner", l.owner);
            entry.m_128359_("Name", l.name);
            entry.m_128405_("Level", l.chamberLevel);
            entry.m_128379_("LowerOpen", l.lowerOpen);
            entry.m_128379_("UpperOpen", l.upperOpen);
            entry.m_128405_("Phase", l.phase);
            entry.m_128405_("Timer", l.timer);
            // The undone schedule is kept too: the choreography survives a restart.
            entry.m_128385_("Queue", l.queue.stream().mapToInt(Enum::ordinal).toArray());
            list.add(entry);
        }
        tag.m_128365_("Locks", list);
        return tag;
    }

    private static LockRegistry load(CompoundTag tag) {
        LockRegistry r = new LockRegistry();
        // nextId is raised past every loaded id, so a missing or stale "Next" never reuses an id.
        r.nextId = Math.max(1, tag.m_128451_("Next"));
        for (Tag element : tag.m_128437_("Locks", 10)) {
            CompoundTag entry = (CompoundTag) element;
            ResourceLocation dim = ResourceLocation.m_135820_(entry.m_128461_("Dim"));
            // An unparseable dimension drops that lock rather than failing the whole load.
            if (dim == null) continue;
            Lock l = new Lock(entry.m_128451_("Id"),
                    ResourceKey.m_135785_(Registries.f_256858_, dim),
                    LockSpec.load(entry.m_128469_("Spec")),
                    entry.m_128403_("Owner") ? entry.m_128342_("Owner") : null);
            l.name = entry.m_128461_("Name");
            l.chamberLevel = entry.m_128451_("Level");
            l.lowerOpen = entry.m_128471_("LowerOpen");
            l.upperOpen = entry.m_128471_("UpperOpen");
            l.phase = entry.m_128451_("Phase");
            l.timer = entry.m_128451_("Timer");
            for (int ordinal : entry.m_128465_("Queue")) {
                if (ordinal >= 0 && ordinal < LockAction.values().length) {
                    l.queue.add(LockAction.values()[ordinal]);
                }
            }
            r.locks.put(l.id, l);
            r.nextId = Math.max(r.nextId, l.id + 1);
        }
        return r;
    }

    /** Packed chunk key of a position. */
    public static long chunk(BlockPos p) {
        return ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4);
    }
}
