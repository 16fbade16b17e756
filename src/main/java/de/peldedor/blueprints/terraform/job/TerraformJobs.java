package de.peldedor.blueprints.terraform.job;

import de.peldedor.blueprints.job.BlockChange;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.terraform.TerrainSampler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Persistent bookkeeping for the terraform tool (undo + progress overview).
 *
 * <p>Per player one undo record: the original blocks and biomes needed to revert the last
 * finished plan. A newer terrain plan replaces it.
 *
 * <p>Running jobs, their overview and their undo are tracked here — the jobs themselves stay in
 * {@link WorldJobs}.
 */
public final class TerraformJobs extends SavedData {
    private static final String NAME = "architectblueprints_terraform";

    public record UndoRecord(ResourceKey<Level> dimension, List<BlockChange> changes,
                             Map<Long, String> biomes, String planId) {
        public UndoRecord(ResourceKey<Level> dimension, List<BlockChange> changes) {
            this(dimension, changes, Map.of(), "");
        }

        public UndoRecord(ResourceKey<Level> dimension, List<BlockChange> changes,
                          Map<Long, String> biomes) {
            this(dimension, changes, biomes, "");
        }
    }

    /** Stores the undo record of the player, replacing any earlier one. */
    public void putUndo(UUID player, UndoRecord record) {
        // This marks the saved data dirty so the record is written with the world.
        undo.put(player, record);
        m_77762_();
    }

    private final Map<UUID, UndoRecord> undo = new HashMap<>();

    /** Job currently being watched per player (to notice a finished job). */
    private static final Map<UUID, WorldJob> watched = new HashMap<>();
    /** Finished jobs by identity, so each job is collected only once. */
    private static final java.util.Set<WorldJob> finished =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public static TerraformJobs get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(TerraformJobs::load, TerraformJobs::new, NAME);
    }

    /** The stored undo record of the player (or null). */
    public @Nullable UndoRecord undoRecord(java.util.UUID player) {
        return undo.get(player);
    }

    /** Takes the undo record out of the storage (null if none). */
    public @Nullable UndoRecord takeUndo(java.util.UUID player) {
        UndoRecord r = undo.remove(player);
        // The data is marked dirty only when a record was actually removed.
        if (r != null) m_77762_();
        return r;
    }

    /** Registers a started terrain job so its completion gets noticed and tracked. */
    public static void watch(WorldJob job) {
        watched.put(job.owner, job);
    }

    /** The running terrain job of the player (or null). */
    public static @Nullable WorldJob running(MinecraftServer server, UUID owner) {
        var job = WorldJobs.get(server).get(owner, "terraform");
        // A finished job that WorldJobs still holds counts as not running.
        return job == null || job.done() ? null : job;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The watched jobs belong to the stopped server; the next server picks up its own.
        watched.clear();
        finished.clear();
    }

    /**
     * Picks up terrain jobs, collects finished ones and sends the overview to their owners
     * every 10 ticks.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This works once per tick, at the end phase.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        var server = event.getServer();
        // pick up terrain jobs started elsewhere; a job replaced by a newer one of the same
        // owner is collected like a finished one
        List<WorldJob> current = WorldJobs.get(server).all();
        for (WorldJob job : current) {
            if (job.source instanceof TerraformJobSource && !finished.contains(job)) {
                // A job already in the finished set is skipped, so a collected job is never
                // watched again even while WorldJobs still lists it.
                WorldJob old = watched.put(job.owner, job);
                // The old job counts as replaced only when it is a different object that was not
                // collected yet; it is then collected at once, as if it had finished.
                if (old != null && old != job && !finished.contains(old)) {
                    collect(server, old);
                }
            }
        }
        // Jobs that WorldJobs no longer lists cannot be picked up again, so they leave the set.
        finished.retainAll(current);
        // The overview goes out only on every tenth server tick; finished jobs are still collected
        // on every tick.
        boolean status = server.m_129921_() % 10 == 0;
        var it = watched.entrySet().iterator();
        while (it.hasNext()) {
            WorldJob job = it.next().getValue();
            if (job.done()) {
                it.remove();
                collect(server, job);
                continue;
            }
            if (status) sendStatus(server, job.owner);
        }
    }

    /** Stores the undo record of a finished terrain job and informs its owner. */
    public static void collect(MinecraftServer server, WorldJob job) {
        // The identity set makes collect run once per job, even when the tick loop, cancel and
        // replacement all reach it. Non-terraform jobs are marked as well but do nothing.
        if (!finished.add(job) || !(job.source instanceof TerraformJobSource source)) return;
        // This removes the entry only while it still maps to this job, so a newer job of the same
        // owner stays watched.
        watched.remove(job.owner, job);
        TerraformJobs data = get(server);
        var player = server.m_6846_().m_11259_(job.owner);
        // merge with the originals of the replaced plan; the earlier original of a position wins
        List<BlockChange> originals = job.undoChanges();
        if (!source.previousOriginals().isEmpty()) {
            var merged = new java.util.LinkedHashMap<Long, BlockChange>();
            // The previous originals go in first and win per packed position, so a replaced plan
            // still undoes to the state from before the first plan.
            for (BlockChange c : source.previousOriginals()) merged.put(c.pos().m_121878_(), c);
            for (BlockChange c : originals) merged.putIfAbsent(c.pos().m_121878_(), c);
            originals = new ArrayList<>(merged.values());
        }
        // undo storage disabled (0) or over the limit: no record, but the player is told
        boolean complete = source.undoLimit() > 0 && originals.size() < source.undoLimit();
        // A record is also kept when only biomes changed; a job with no block or biome change
        // leaves any earlier record in place.
        if (complete && (!originals.isEmpty() || !source.biomes().isEmpty())) {
            data.undo.put(job.owner, new UndoRecord(job.dimension, restoreOrder(originals),
                    source.biomes(), source.planId()));
        } else if (!originals.isEmpty()) {
            // the terrain changed: an old undo record no longer matches it
            data.undo.remove(job.owner);
            // A limit of 0 means undo is switched off, so the too-big message is skipped.
            if (player != null && source.undoLimit() > 0) {
                player.m_5661_(
                        Component.m_237115_("message.architectblueprints.terraform.undo_too_big"),
                        false);
            }
        }
        // The data is marked dirty even when the undo map did not change.
        data.m_77762_();
        if (player != null) {
            if (source.rejected() != null) {
                player.m_5661_(Component.m_237115_(source.rejected()), false);
            } else if (job.cancelled()) {
                player.m_5661_(Component.m_237110_(
                        "message.architectblueprints.terraform.cancelled", job.placed()), false);
            } else {
                player.m_5661_(Component.m_237110_(
                        source.kind == TerraformJobSource.Kind.UNDO
                                ? "message.architectblueprints.terraform.undone"
                                : "message.architectblueprints.terraform.done",
                        job.placed(), job.blocked()), false);
            }
        }
        // This also runs for owners who are offline; sendStatus then does nothing.
        sendStatus(server, job.owner);
    }

    /**
     * Orders collected originals for restoring.
     *
     * <p>Air restores first, topmost first; then the other blocks, then liquids, and loose
     * blocks and the two tagged block groups last, each bottom up. Ties are ordered by x,
     * then z.
     */
    public static List<BlockChange> restoreOrder(List<BlockChange> originals) {
        // one entry per position; the first collected one wins
        var first = new java.util.LinkedHashMap<Long, BlockChange>();
        for (BlockChange c : originals) {
            // Positions are keyed by their packed long, so a duplicate position keeps its first
            // state.
            first.putIfAbsent(c.pos().m_121878_(), c);
        }
        List<BlockChange> list = new ArrayList<>(first.values());
        list.sort(java.util.Comparator
                .comparingInt(TerraformJobs::restorePhase)
                .thenComparingInt(c -> restorePhase(c) == 0 ? -c.pos().m_123342_() : c.pos().m_123342_())
                .thenComparingInt(c -> c.pos().m_123341_())
                .thenComparingInt(c -> c.pos().m_123343_()));
        return list;
    }

    private static int restorePhase(BlockChange c) {
        net.minecraft.world.level.block.state.BlockState s = c.state();
        // This check runs before the liquid check, so air always lands in phase 0.
        if (s.m_60795_()) return 0;
        // A liquid needs a non-empty fluid state and a LiquidBlock; a waterlogged non-liquid block
        // stays in phase 1.
        if (!s.m_60819_().m_76178_()
                && s.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock)
            return 2;
        if (TerrainSampler.isLoose(s)
                || s.m_204336_(net.minecraft.tags.BlockTags.f_13035_)
                || s.m_204336_(net.minecraft.tags.BlockTags.f_13106_))
            return 3;
        return 1;
    }

    public static void sendStatus(MinecraftServer server, UUID owner) {
        var player = server.m_6846_().m_11259_(owner);
        if (player == null) return;
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), status(server, owner));
    }

    /** Current terrain overview of one player. */
    public static de.peldedor.blueprints.network.TerraformStatusMessage status(
            MinecraftServer server, UUID owner) {
        WorldJob job = running(server, owner);
        UndoRecord r = get(server).undoRecord(owner);
        // The size counts block changes plus biome entries, matching what one undo would restore.
        int undoSize = r == null ? 0 : r.changes().size() + r.biomes().size();
        if (job == null) {
            return new de.peldedor.blueprints.network.TerraformStatusMessage(false, 0, 0, 0, undoSize);
        }
        // The cast relies on the "terraform" job type always carrying a TerraformJobSource.
        var s = (TerraformJobSource) job.source;
        return new de.peldedor.blueprints.network.TerraformStatusMessage(true,
                (int) Math.round(job.progress() * 100.0), job.placed(), s.total(), undoSize);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        for (var e : undo.entrySet()) {
            CompoundTag t = TerraformJobSource.writeChanges(e.getValue().changes());
            t.m_128359_("Dimension", e.getValue().dimension().m_135782_().toString());
            t.m_128365_("Biomes", TerraformJobSource.writeBiomes(e.getValue().biomes()));
            t.m_128359_("PlanId", e.getValue().planId());
            players.m_128365_(e.getKey().toString(), t);
        }
        tag.m_128365_("Undo", players);
        return tag;
    }

    private static TerraformJobs load(CompoundTag tag) {
        TerraformJobs data = new TerraformJobs();
        CompoundTag players = tag.m_128469_("Undo");
        for (String key : players.m_128431_()) {
            try {
                CompoundTag t = players.m_128469_(key);
                // A record whose dimension string does not parse is dropped and not loaded.
                var dim = net.minecraft.resources.ResourceLocation.m_135820_(t.m_128461_("Dimension"));
                if (dim != null) {
                    data.undo.put(UUID.fromString(key), new UndoRecord(
                            ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, dim),
                            TerraformJobSource.readChanges(t), TerraformJobSource.readBiomes(t.m_128469_("Biomes")),
                            t.m_128461_("PlanId")));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }
}
