package de.peldedor.blueprints.job;

import com.mojang.logging.LogUtils;

import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.JobRulesMessage;
import de.peldedor.blueprints.network.JobStatusMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * All running world jobs, persisted in the overworld's {@code SavedData} so they
 * survive a restart. Each tick every job is advanced and, at a coarse interval, an
 * actionbar progress line is sent to its owner.
 */
public final class WorldJobs extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Storage key for the saved data; jobs saved under another name are not found by get, which
     * then starts an empty set.
     */
    private static final String NAME = "architectblueprints_jobs";

    /** Source-type → reader, so persisted jobs rebuild their tick strategy. */
    private static final Map<String, Function<CompoundTag, JobSource>> SOURCES = new HashMap<>();

    /**
     * Test hook: when set, additionally filters which chunks count as available.
     * Production leaves it {@code null} and relies on {@code ServerLevel.m_7232_} alone.
     */
    @Nullable
    public static LongPredicate chunkFilterForTests;

    /** ownerUUID/sourceType → job, ticked in insertion order. */
    private final Map<String, WorldJob> jobs = new LinkedHashMap<>();
    /** Last reported state per job, so a chat notice fires only on transitions. */
    private final Map<String, JobStatus.State> lastState = new HashMap<>();
    private final ServerLevel overworld;

    private WorldJobs(ServerLevel overworld) {
        this.overworld = overworld;
    }

    /** Registers the reader for a source type. */
    public static void registerSource(String type, Function<CompoundTag, JobSource> loader) {
        SOURCES.put(type, loader);
    }

    @Nullable
    static JobSource loadSource(String type, CompoundTag tag) {
        Function<CompoundTag, JobSource> loader = SOURCES.get(type);
        return loader == null ? null : loader.apply(tag);
    }

    /**
     * Always stored on the overworld, so there is one job set per server whatever dimension a job
     * builds in.
     */
    public static WorldJobs get(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        return (WorldJobs) overworld.m_8895_().m_164861_(tag -> load(tag, overworld), () -> new WorldJobs(overworld), NAME);
    }

    /**
     * One slot per owner and source type, e.g. "<uuid>/terraform"; a second job of the same type
     * replaces the first.
     */
    private static String key(UUID owner, String type) {
        return owner + "/" + type;
    }

    /** Starts (or replaces) a job for its owner/type slot and returns it. */
    public WorldJob start(WorldJob job) {
        // The new job is in its slot before the old one is torn down, so the slot is never empty.
        // The old source cleans up as cancelled, in the overworld if its dimension is gone.
        WorldJob old = jobs.put(key(job.owner, job.source.type()), job);
        if (old != null) { // restart: cancel the replaced job and let its source clean up
            old.cancel();
            ServerLevel level = overworld.m_7654_().m_129880_(old.dimension);
            old.source.finished(old, level != null ? level : overworld, true);
        }
        m_77762_();
        // A fresh job starts with no prior state, so its first non-working state produces a chat
        // notice even if the replaced job ended in the same state.
        lastState.remove(key(job.owner, job.source.type()));
        // Instant feedback: the player sees "planning" before the first tick resolves it.
        ServerPlayer player = overworld.m_7654_().m_6846_().m_11259_(job.owner);
        if (player != null) {
            send(player, new JobStatus(job.source.type(), job.source.label(),
                    JobStatus.State.PLANNING, 0, 0, 0, 0, job.unplannedChunks(), List.of(),
                    net.minecraft.network.chat.Component.m_237119_()));
        }
        return job;
    }

    /** The owner's running job of a type, or null. */
    @Nullable
    public WorldJob get(UUID owner, String type) {
        return jobs.get(key(owner, type));
    }

    /** Cancels one job and tells its owner. */
    public boolean cancel(UUID owner, String type) {
        // Returns false, and sends nothing, when the owner has no job of that type.
        WorldJob job = jobs.remove(key(owner, type));
        if (job != null) {
            job.cancel();
            m_77762_();
            // Let the source clean up as a cancelled job.
            ServerLevel level = overworld.m_7654_().m_129880_(job.dimension);
            job.source.finished(job, level != null ? level : overworld, true);
            lastState.remove(key(owner, type));
            ServerPlayer player = overworld.m_7654_().m_6846_().m_11259_(owner);
            if (player != null) {
                // Percent is floored, e.g. progress 0.456 gives 45.
                send(player, new JobStatus(type, job.source.label(), JobStatus.State.CANCELLED,
                        (int) Math.floor(job.progress() * 100), job.placed(), job.blocked(), 0, 0,
                        List.of(), net.minecraft.network.chat.Component.m_237119_()));
            }
            return true;
        }
        return false;
    }

    public List<WorldJob> all() {
        // A copy, so callers can start or cancel jobs while walking the result.
        return new ArrayList<>(jobs.values());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so each job advances once per server tick.
        if (event.phase == TickEvent.Phase.END && event.getServer() != null)
            get(event.getServer()).tick(event.getServer());
    }

    void tick(MinecraftServer server) {
        if (jobs.isEmpty()) return;
        long time = server.m_129921_();
        Iterator<WorldJob> it = jobs.values().iterator();
        while (it.hasNext()) {
            WorldJob job = it.next();
            ServerPlayer player = server.m_6846_().m_11259_(job.owner);
            ServerLevel level = server.m_129880_(job.dimension);
            // The job is dropped here without its source's finished call.
            if (level == null) { it.remove(); m_77762_(); continue; } // dimension gone
            // Offline owners are skipped entirely: no progress, no report, and lastState keeps its
            // last value.
            if (player == null) continue; // owner offline — keep the job, build later
            WorldJob.Status status = job.tick(level, player, available(level));
            m_77762_();
            String key = key(job.owner, job.source.type());
            if (status == WorldJob.Status.DONE) {
                // Removal goes through the iterator; removing from jobs inside this loop would
                // break the iteration.
                it.remove();
                lastState.remove(key);
                // Let the source clean up before the final report goes out.
                job.source.finished(job, level, job.cancelled());
                // These two types get no chat line for completion, but the final status packet is
                // still sent.
                if (!job.source.type().equals("terraform") && !job.source.type().equals("structure_kit"))
                    player.m_5661_(Component.m_237110_("message.architectblueprints.job.done", job.source.label(), job.placed()), false);
                // Packets arrive in order, so the final report lands last.
                send(player, job.report(level, player, status));
                continue;
            }
            // Reports go out every 10 server ticks, and on the same tick for every job. A finished
            // job reports at once instead.
            if (time % 10 == 0) {
                JobStatus report = job.report(level, player, status);
                player.m_5661_(progressMessage(report), true); // actionbar
                send(player, report); // rich panel data for the client
                // put returns the previous state, which is null right after start or load. Chat
                // fires only when the state changes to something other than WORKING or PLANNING.
                JobStatus.State before = lastState.put(key, report.state());
                if (before != report.state() && report.state() != JobStatus.State.WORKING
                        && report.state() != JobStatus.State.PLANNING)
                    player.m_5661_(chatMessage(report), false); // one-shot chat notice
            }
        }
    }

    // ---- client reporting ----

    public static void send(ServerPlayer player, JobStatus status) {
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new JobStatusMessage(status));
    }

    /** Rejects a job start: chat gets the reason, the client gets a rejected status. */
    public static void reject(ServerPlayer player, String type, net.minecraft.network.chat.Component label,
                              net.minecraft.network.chat.Component reason) {
        player.m_5661_(reason, false);
        send(player, JobStatus.rejected(type, label, reason));
    }

    /** Snapshot of the player's job of a type (or an idle one) — answers status polls. */
    public static JobStatus statusOf(ServerPlayer player, String type) {
        // A running job is reported as WORKING. With no job, or with the job's dimension gone, the
        // status is idle.
        WorldJob job = get(player.f_8924_).get(player.m_20148_(), type);
        ServerLevel level = job == null ? null : player.f_8924_.m_129880_(job.dimension);
        return job == null || level == null
                ? JobStatus.idle(type)
                : job.report(level, player, WorldJob.Status.WORKING);
    }

    /** "2× Oak Planks, ..." from a missing report, capped at {@code max} entries. */
    public static net.minecraft.network.chat.Component missingList(JobStatus status, int max) {
        net.minecraft.network.chat.MutableComponent out =
                net.minecraft.network.chat.Component.m_237119_();
        int shown = 0;
        int more = 0;
        // Entries with nothing lacking are neither shown nor counted. With max 3 and five lacking
        // entries, three are listed and "more" carries 2.
        for (JobStatus.Need n : status.missing()) {
            if (n.lacking() <= 0) continue;
            if (shown >= max) { more++; continue; } // chat gets the head; panel has all
            if (shown > 0) out.m_130946_(", ");
            out.m_130946_(n.lacking() + "× ").m_7220_(n.item().m_41466_());
            shown++;
        }
        if (more > 0) out.m_7220_(net.minecraft.network.chat.Component.m_237110_(
                "message.architectblueprints.job.more", more));
        return out;
    }

    /** Actionbar text for a job status. */
    public static net.minecraft.network.chat.Component progressMessage(JobStatus s) {
        // The actionbar takes the short list (3 entries); chatMessage uses 12.
        return switch (s.state()) {
            case PLANNING -> net.minecraft.network.chat.Component.m_237110_(
                    "message.architectblueprints.job.planning", s.label(), s.percent());
            case WAITING_CHUNKS -> net.minecraft.network.chat.Component.m_237110_(
                    "message.architectblueprints.job.waiting_chunks",
                    s.label(), s.percent(), s.waitingChunks())
                    .m_130940_(net.minecraft.ChatFormatting.YELLOW);
            case MISSING_ITEMS -> net.minecraft.network.chat.Component.m_237110_(
                    "message.architectblueprints.job.missing_list",
                    s.label(), missingList(s, 3)).m_130940_(net.minecraft.ChatFormatting.GOLD);
            default -> net.minecraft.network.chat.Component.m_237110_(
                    "message.architectblueprints.job.progress", s.label(), s.placed(), s.percent());
        };
    }

    /** Chat line with a longer missing list than the actionbar shows. */
    public static net.minecraft.network.chat.Component chatMessage(JobStatus s) {
        return switch (s.state()) {
            case MISSING_ITEMS -> net.minecraft.network.chat.Component.m_237110_(
                    "message.architectblueprints.job.missing_chat",
                    s.label(), missingList(s, 12)).m_130940_(net.minecraft.ChatFormatting.GOLD);
            // MISSING_ITEMS and WAITING_CHUNKS get their own chat wording; every other state
            // reuses the actionbar text.
            case WAITING_CHUNKS -> net.minecraft.network.chat.Component.m_237110_(
                    "message.architectblueprints.job.waiting_chat",
                    s.label(), s.waitingChunks()).m_130940_(net.minecraft.ChatFormatting.YELLOW);
            default -> progressMessage(s);
        };
    }

    // ---- rules ----

    /** Pushes the server's cost rules to the client on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players get the rules; they are sent once per login, so config changes reach
        // clients on their next login.
        if (event.getEntity() instanceof ServerPlayer sp)
            BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                    new JobRulesMessage(rules()));
    }

    public static JobClientState.Rules rules() {
        // Argument order must match the Rules constructor: shapes free, terraform free, kit free,
        // keep dug, placement free.
        return new JobClientState.Rules(
                de.peldedor.blueprints.BlueprintsConfig.SHAPES_BUILD_FREE.get(),
                de.peldedor.blueprints.BlueprintsConfig.TERRAFORM_COST.get()
                        == de.peldedor.blueprints.BlueprintsConfig.TerraformCost.FREE,
                de.peldedor.blueprints.kit.KitConfig.COST.get()
                        == de.peldedor.blueprints.kit.KitConfig.Cost.FREE,
                de.peldedor.blueprints.BlueprintsConfig.TERRAFORM_KEEP_DUG.get(),
                de.peldedor.blueprints.BlueprintsConfig.PLACEMENT_COST.get()
                        == de.peldedor.blueprints.BlueprintsConfig.PlacementCost.FREE);
    }

    public static Component progressMessage(WorldJob job, WorldJob.Status status) {
        // Floored like the cancel report, e.g. 0.999 gives 99.
        int percent = (int) Math.floor(job.progress() * 100);
        return switch (status) {
            case MISSING_ITEMS -> Component.m_237110_("message.architectblueprints.job.missing",
                    job.source.label(), job.missing() == null ? "?" : job.missing().m_41466_())
                    .m_130940_(net.minecraft.ChatFormatting.GOLD);
            case WAITING -> Component.m_237110_("message.architectblueprints.job.waiting",
                    job.source.label(), job.placed(), percent);
            default -> Component.m_237110_("message.architectblueprints.job.progress",
                    job.source.label(), job.placed(), percent);
        };
    }

    /** Loaded and passing the test filter (a chunk pending generation is not buildable yet). */
    public static LongPredicate available(ServerLevel level) {
        LongPredicate filter = chunkFilterForTests;
        // The test filter can only narrow what the level reports as loaded; it short-circuits
        // before the level is asked.
        return chunk -> (filter == null || filter.test(chunk))
                && level.m_7232_(net.minecraft.world.level.ChunkPos.m_45592_(chunk),
                        net.minecraft.world.level.ChunkPos.m_45602_(chunk));
    }

    // ---- persistence ----

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Saved in insertion order, so a reload keeps the same tick order.
        for (WorldJob job : jobs.values()) list.add(job.save());
        tag.m_128365_("Jobs", list);
        return tag;
    }

    private static WorldJobs load(CompoundTag tag, ServerLevel overworld) {
        WorldJobs data = new WorldJobs(overworld);
        // Only compound entries are read; entries of any other type are skipped.
        for (Tag t : tag.m_128437_("Jobs", Tag.TAG_COMPOUND)) {
            try {
                WorldJob job = WorldJob.load((CompoundTag) t, overworld);
                // A null result is skipped. Two entries with the same owner and type keep the
                // later one.
                if (job != null) data.jobs.put(key(job.owner, job.source.type()), job);
            } catch (RuntimeException e) {
                // One bad entry is logged and dropped; the rest still load. lastState is not
                // saved, so notices start fresh after a restart.
                LOGGER.warn("Dropping unreadable world job", e); // never brick the world
            }
        }
        return data;
    }
}
