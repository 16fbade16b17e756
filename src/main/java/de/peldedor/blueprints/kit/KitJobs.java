package de.peldedor.blueprints.kit;

import de.peldedor.blueprints.job.BlockChange;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.job.WorldJobs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps the per-player undo records for structure kits and watches running
 * kit jobs so that block-entity data can be loaded as soon as its block has
 * been placed, and so that the end of a job can be reported.
 */
public final class KitJobs extends SavedData {
    private static final String NAME = "architectblueprints_kits";

    /** Everything needed to reverse a build. */
    public record UndoRecord(ResourceKey<Level> dimension, List<BlockChange> changes, List<UUID> entities) {
    }

    /** Last undo record per player. */
    private final Map<UUID, UndoRecord> undo = new HashMap<>();

    /**
     * Static, not saved: jobs loaded from disk are picked up again by the tick handler. Keyed by
     * owner, so each player has at most one watched kit job.
     */
    private static final Map<UUID, WorldJob> watched = new LinkedHashMap<>();

    /** Jobs already handled by {@link #collect}; identity-based so each job is collected once. */
    private static final Set<WorldJob> finished = Collections.newSetFromMap(new IdentityHashMap<>());

    public static KitJobs get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
            .m_164861_(KitJobs::load, KitJobs::new, NAME);
    }

    @Nullable
    public UndoRecord undoRecord(UUID player) {
        return undo.get(player);
    }

    /** Takes the undo record for good — a second undo must not replay the build. */
    @Nullable
    public UndoRecord takeUndo(UUID player) {
        // The data is marked dirty only when a record was really removed.
        UndoRecord record = undo.remove(player);
        if (record != null) {
            m_77762_();
        }
        return record;
    }

    /** Reports a freshly started kit job to the tick handler. */
    public static void watch(WorldJob job) {
        watched.put(job.owner, job);
    }

    /** The player's own still-running kit job, if any. */
    @Nullable
    public static WorldJob running(MinecraftServer server, UUID owner) {
        WorldJob job = WorldJobs.get(server).get(owner, KitJobSource.TYPE);
        return job == null || job.done() ? null : job;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The watched jobs belong to the stopped server; the next server adopts its own.
        watched.clear();
        finished.clear();
    }

    @SubscribeEvent
    public static void onServerTick(net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Runs once per tick, at its end, and only with a server present.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        MinecraftServer server = event.getServer();

        // Adopt kit jobs that are not watched yet, e.g. jobs loaded from disk.
        List<WorldJob> current = WorldJobs.get(server).all();
        for (WorldJob job : current) {
            // Finished jobs are skipped so a job still listed by WorldJobs after collect is not
            // watched again.
            if (job.source instanceof KitJobSource && !finished.contains(job)) {
                WorldJob old = watched.put(job.owner, job);
                // A newer kit job of the same player replaces the old one in the
                // watch list; collect the old one right away.
                if (old != null && old != job && !finished.contains(old)) {
                    collect(server, old);
                }
            }
        }

        // Jobs that WorldJobs no longer lists cannot be adopted again, so they leave the set.
        finished.retainAll(current);

        // Sends status to owners about every 10 ticks rather than every tick.
        boolean status = server.m_129921_() % 10 == 0;
        Iterator<Map.Entry<UUID, WorldJob>> iterator = watched.entrySet().iterator();
        while (iterator.hasNext()) {
            WorldJob job = iterator.next().getValue();
            ServerLevel level = server.m_129880_(job.dimension);
            if (level != null && job.source instanceof KitJobSource source) {
                // Block-entity data is applied on every tick so it follows the blocks as they are
                // placed, not only at the end.
                applyBlockEntities(level, source, false);
            }
            if (job.done()) {
                // Removed through the iterator before collect, which itself removes from watched;
                // removing in collect while iterating would break the loop.
                iterator.remove();
                collect(server, job);
            } else if (status) {
                KitNetwork.sendStatus(server, job.owner);
            }
        }
    }

    /**
     * Places the pending block-entity data for blocks that have been laid. With
     * {@code finish} everything that cannot be placed is dropped as well.
     */
    static void applyBlockEntities(ServerLevel level, KitJobSource source, boolean finish) {
        Iterator<KitJobSource.PendingBlockEntity> iterator = source.blockEntities().iterator();
        while (iterator.hasNext()) {
            KitJobSource.PendingBlockEntity pending = iterator.next();
            // Cells in unloaded chunks are kept for a later tick unless this is the final pass.
            if (!level.m_46749_(pending.pos())) {
                if (finish) {
                    iterator.remove();
                }
                continue;
            }
            BlockState current = level.m_8055_(pending.pos());
            // Compares blocks only, not full states, so a differing property still takes the data.
            if (!current.m_60713_(pending.state().m_60734_())) {
                // Not placed yet, or it is not the intended block.
                if (finish) {
                    iterator.remove();
                }
                continue;
            }
            BlockEntity entity = level.m_7702_(pending.pos());
            if (entity != null) {
                CompoundTag nbt = pending.nbt().m_6426_();
                // The position fields are overwritten with the target cell, so data saved at
                // another position loads here.
                nbt.m_128405_("x", pending.pos().m_123341_());
                nbt.m_128405_("y", pending.pos().m_123342_());
                nbt.m_128405_("z", pending.pos().m_123343_());
                entity.m_142466_(nbt);
                entity.m_6596_();
                // Flag 3 sends the update to clients along with the neighbour update; old and new
                // state are the same because only the data changed.
                level.m_7260_(pending.pos(), entity.m_58900_(), entity.m_58900_(), 3);
            }
            // Also reached when the block has no block entity, so the data is dropped instead of
            // retried.
            iterator.remove();
        }
    }

    /** Spawns the collected entities; returns their UUIDs for the undo. */
    static List<UUID> spawnEntities(ServerLevel level, KitJobSource source) {
        List<UUID> spawned = new ArrayList<>();
        for (CompoundTag nbt : source.entities()) {
            ListTag pos = nbt.m_128437_("Pos", Tag.TAG_DOUBLE);
            if (pos.size() != 3) {
                continue;
            }
            BlockPos at = BlockPos.m_274561_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
            if (!level.m_46749_(at)) {
                continue;
            }
            CompoundTag copy = nbt.m_6426_();
            // The UUIDs of the entity and its riders are removed so each spawn gets fresh ids and
            // cannot clash with the entities it was copied from.
            stripUuids(copy);
            Entity entity = EntityType.m_20645_(copy, level, ent -> ent);
            if (entity == null) {
                continue;
            }
            if (entity instanceof Mob mob) {
                mob.m_21530_();
            }
            if (level.m_8860_(entity)) {
                // Records the entity and all its passengers, so an undo removes whole stacks.
                entity.m_20199_().forEach(e -> spawned.add(e.m_20148_()));
            }
        }
        // Cleared so the entities cannot be spawned a second time.
        source.entities().clear();
        return spawned;
    }

    private static void stripUuids(CompoundTag tag) {
        tag.m_128473_("UUID");
        for (Tag rider : tag.m_128437_("Passengers", Tag.TAG_COMPOUND)) {
            stripUuids((CompoundTag) rider);
        }
    }

    /**
     * Writes up the undo record and status messages of a finished job. Does
     * nothing for a job that has already been collected.
     */
    public static void collect(MinecraftServer server, WorldJob job) {
        // The identity set makes collect run once per job, even when both the adoption loop and
        // the tick loop reach it.
        if (!finished.add(job) || !(job.source instanceof KitJobSource source)) {
            return;
        }
        // Removes only if this job is still the watched one, so a newer job of the same owner
        // stays watched.
        watched.remove(job.owner, job);

        ServerLevel level = server.m_129880_(job.dimension);
        List<UUID> spawned = new ArrayList<>();
        if (level != null) {
            // Final pass: apply what still can be applied and drop the rest.
            applyBlockEntities(level, source, true);
            // A cancelled build spawns no entities; its block-entity data was already applied or
            // dropped above.
            if (source.kind == KitJobSource.Kind.BUILD && !job.cancelled()) {
                spawned = spawnEntities(level, source);
            } else if (source.kind == KitJobSource.Kind.UNDO) {
                for (UUID uuid : source.removeEntities()) {
                    Entity entity = level.m_8791_(uuid);
                    if (entity != null) {
                        entity.m_146870_();
                    }
                }
            }
        }

        KitJobs data = get(server);
        List<BlockChange> originals = job.undoChanges();
        // An undo record is kept only when undo is enabled and the recorded originals stay below
        // the limit, e.g. limit 1000 keeps 999 originals but not 1000.
        boolean complete = source.undoLimit() > 0 && originals.size() < source.undoLimit();
        ServerPlayer player = server.m_6846_().m_11259_(job.owner);
        // A build that changed nothing and spawned nothing leaves the previous undo record in
        // place.
        if (complete && (!originals.isEmpty() || !spawned.isEmpty())) {
            data.undo.put(job.owner, new UndoRecord(job.dimension,
                restoreOrder(originals), spawned));
        } else if (!originals.isEmpty()) {
            data.undo.remove(job.owner);
            if (player != null && source.undoLimit() > 0) {
                player.m_5661_(Component.m_237115_("message.architectblueprints.kit.undo_too_big"), false);
            }
        }
        data.m_77762_();

        if (player != null) {
            String key = job.cancelled() ? "message.architectblueprints.kit.cancelled"
                : source.kind == KitJobSource.Kind.UNDO ? "message.architectblueprints.kit.undone"
                : "message.architectblueprints.kit.built";
            player.m_5661_(Component.m_237110_(key, job.placed(), job.blocked()), false);
        }
        KitNetwork.sendStatus(server, job.owner,
            job.cancelled() ? "cancelled" : source.kind == KitJobSource.Kind.UNDO ? "undone" : "built");
    }

    /**
     * Normalizes the before-change list for the undo job: every position appears
     * once, with its first recorded change, in first-seen order.
     */
    public static List<BlockChange> restoreOrder(List<BlockChange> originals) {
        LinkedHashMap<Long, BlockChange> first = new LinkedHashMap<>();
        for (BlockChange change : originals) {
            // The first recorded change per cell is the state before the job touched it; later
            // entries for the same cell are already changed states.
            first.putIfAbsent(change.pos().m_121878_(), change);
        }
        return new ArrayList<>(first.values());
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag players = new CompoundTag();
        for (Map.Entry<UUID, UndoRecord> entry : undo.entrySet()) {
            CompoundTag change = KitJobSource.writeChanges(entry.getValue().changes());
            change.m_128359_("Dimension", entry.getValue().dimension().m_135782_().toString());
            ListTag ents = new ListTag();
            for (UUID uuid : entry.getValue().entities()) {
                ents.add(NbtUtils.m_129226_(uuid));
            }
            change.m_128365_("Entities", ents);
            players.m_128365_(entry.getKey().toString(), change);
        }
        tag.m_128365_("Undo", players);
        return tag;
    }

    private static KitJobs load(CompoundTag tag) {
        KitJobs data = new KitJobs();
        CompoundTag players = tag.m_128469_("Undo");
        for (String key : players.m_128431_()) {
            try {
                CompoundTag change = players.m_128469_(key);
                // A malformed dimension or player key throws IllegalArgumentException and only
                // that player's record is skipped.
                ResourceLocation dimension = ResourceLocation.m_135820_(change.m_128461_("Dimension"));
                List<UUID> ents = new ArrayList<>();
                for (Tag raw : change.m_128437_("Entities", Tag.TAG_INT_ARRAY)) {
                    ents.add(NbtUtils.m_129233_(raw));
                }
                // A record without a readable dimension is dropped.
                if (dimension != null) {
                    data.undo.put(UUID.fromString(key), new UndoRecord(
                        net.minecraft.resources.ResourceKey.m_135785_(Registries.f_256858_, dimension),
                        KitJobSource.readChanges(change), ents));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return data;
    }
}
