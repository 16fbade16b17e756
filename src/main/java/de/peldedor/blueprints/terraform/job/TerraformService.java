package de.peldedor.blueprints.terraform.job;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.TerraformTools;
import de.peldedor.blueprints.terraform.TerrainRuleSets;
import de.peldedor.blueprints.terraform.biome.BiomeChanger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Checks and starts terraform operations. */
public final class TerraformService {
    /** Maximum number of terraform ops per request. */
    public static final int MAX_OPS = 16;

    private TerraformService() {
    }

    /** Snapshot of the server settings as run options for the next job. */
    public static TerraformJobSource.Settings settings(ServerPlayer player) {
        // creative players always run cost-free
        boolean free = BlueprintsConfig.TERRAFORM_COST.get()
                        == BlueprintsConfig.TerraformCost.FREE
                || player.m_150110_().f_35937_;
        return new TerraformJobSource.Settings(
                free,
                BlueprintsConfig.TERRAFORM_KEEP_DUG.get(),
                BlueprintsConfig.TERRAFORM_BLOCKS_PER_TICK.get(),
                BlueprintsConfig.TERRAFORM_UNDO_LIMIT.get(),
                BlueprintsConfig.TERRAFORM_MAX_AREA.get(),
                BlueprintsConfig.TERRAFORM_MAX_BLOCKS.get(),
                BlueprintsConfig.TERRAFORM_LOAD_CHUNKS.get());
    }

    /**
     * Checks that the player may start the operation.
     *
     * @return null when all is good, otherwise the message
     */
    public static @Nullable Component check(ServerPlayer player, List<TerraformOp> ops) {
        if (!BlueprintsConfig.TERRAFORM_ENABLED.get()) {
            return Component.m_237115_("message.architectblueprints.terraform.disabled");
        }
        if (ops.isEmpty() || ops.size() > MAX_OPS) {
            return Component.m_237115_("message.architectblueprints.terraform.no_input");
        }
        // reject unknown tool ids instead of silently applying nothing
        for (TerraformOp op : ops) {
            if (TerrainRuleSets.get(op.ruleSet()) == null) {
                return Component.m_237110_(
                        "message.architectblueprints.terraform.unknown_tool", op.ruleSet());
            }
        }
        int[] fp = TerraformTools.footprint(ops);
        if (fp == null) {
            return Component.m_237115_("message.architectblueprints.terraform.no_input");
        }
        // The area is the inclusive bounding box of min x, min z, max x, max z, widened to long.
        // For example, x 0..9 and z 0..4 gives 10 * 5 = 50.
        long area = (long) (fp[2] - fp[0] + 1) * (fp[3] - fp[1] + 1);
        if (area > BlueprintsConfig.TERRAFORM_MAX_AREA.get()) {
            return Component.m_237110_("message.architectblueprints.terraform.too_large",
                    area, BlueprintsConfig.TERRAFORM_MAX_AREA.get());
        }
        double cx = (fp[0] + fp[2]) / 2.0;
        double cz = (fp[1] + fp[3]) / 2.0;
        double max = BlueprintsConfig.TERRAFORM_MAX_DISTANCE.get();
        double dx = player.m_20185_() - cx;
        double dz = player.m_20189_() - cz;
        // Distance is checked on the horizontal plane only, from the box centre, with squared
        // values to avoid a square root.
        if (dx * dx + dz * dz > max * max) {
            return Component.m_237115_("message.architectblueprints.terraform.too_far");
        }
        return null;
    }

    /** Starts the operation without a plan id. */
    public static @Nullable WorldJob start(ServerPlayer player, List<TerraformOp> ops) {
        return start(player, ops, "", false);
    }

    /**
     * Starts the operation as a plan of this id. With {@code replace} or the plan's own undo
     * record present it replaces that record's blocks instead of stacking undo states.
     *
     * @return the job, or null when it was rejected
     */
    public static @Nullable WorldJob start(ServerPlayer player, List<TerraformOp> ops,
                                           String planId, boolean replace) {
        Component problem = check(player, ops);
        if (problem != null) {
            de.peldedor.blueprints.job.WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label"), problem);
            return null;
        }
        TerraformJobSource.Settings settings = settings(player);
        // A null plan id is treated as empty, and an empty id never matches an earlier plan.
        planId = planId == null ? "" : planId;
        // clearing foreign blocks needs creative mode or permission level 2
        if (!player.m_150110_().f_35937_ && !player.m_20310_(2)) {
            List<TerraformOp> safe = new ArrayList<>();
            boolean changed = false;
            for (TerraformOp op : ops) {
                // Boolean.TRUE.equals also handles a missing or non-boolean parameter as false.
                if (Boolean.TRUE.equals(op.params().get("clearForeign"))) {
                    Map<String, Object> p = new HashMap<>(op.params());
                    p.put("clearForeign", false);
                    safe.add(new TerraformOp(op.ruleSet(), p, op.materials(), op.input()));
                    changed = true;
                } else {
                    safe.add(op);
                }
            }
            if (changed) {
                ops = safe;
                player.m_5661_(Component.m_237115_(
                        "message.architectblueprints.terraform.foreign_not_allowed"), false);
            }
        }
        // rebuilding the same plan (or replacing): cancel its running job and plan from the
        // undo record of that plan
        WorldJob running = TerraformJobs.running(player.f_8924_, player.m_20148_());
        // A running job is cancelled only when it belongs to the same plan, or when replacing is
        // asked for. Cancel collects it, so its originals reach the undo record that is read next.
        if (running != null && running.source instanceof TerraformJobSource rs
                && (replace || (!planId.isEmpty() && planId.equals(rs.planId())))) {
            cancel(player);
        }
        TerraformJobs.UndoRecord last =
                TerraformJobs.get(player.f_8924_).undoRecord(player.m_20148_());
        // Replacing needs a record from the player's current dimension with block changes; a
        // record with biomes only is never replaced.
        boolean replacing = last != null && last.dimension().equals(player.m_9236_().m_46472_())
                && !last.changes().isEmpty()
                && (replace || (!planId.isEmpty() && planId.equals(last.planId())));
        TerraformJobSource source = TerraformJobSource.planNow(player.m_284548_(), ops,
                settings, WorldJobs.available(player.m_284548_()), replacing ? last : null,
                planId);
        // This returns before takeUndo, so the old record survives a failed replan.
        if (replacing && source == null) {
            // the previous state could not be planned (partly unloaded); the record stays
            player.m_5661_(
                    Component.m_237115_("message.architectblueprints.terraform.replace_unloaded"),
                    false);
            return null;
        }
        if (replacing && source.rejected() == null) {
            // The record is taken only when the replacing source was not rejected, so a rejected
            // replace keeps the old record.
            TerraformJobs.get(player.f_8924_).takeUndo(player.m_20148_());
        }
        if (source != null && source.rejected() != null) {
            de.peldedor.blueprints.job.WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label"),
                    Component.m_237115_(source.rejected()));
            return null;
        }
        if (source == null) {
            // The fallback plan runs without a level and without the previous record, so it cannot
            // merge originals.
            source = TerraformJobSource.plan(ops, settings); // plan without a level
        }
        if (source == null) {
            de.peldedor.blueprints.job.WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label"),
                    Component.m_237115_("message.architectblueprints.terraform.no_input"));
            return null;
        }
        WorldJob job = WorldJobs.get(player.f_8924_).start(new WorldJob(player.m_20148_(),
                player.m_9236_().m_46472_(), source));
        TerraformJobs.watch(job);
        player.m_5661_(
                Component.m_237115_("message.architectblueprints.terraform.started"), true);
        return job;
    }

    /** Cancels the running operation (partly placed state stays) and collects its undo. */
    public static boolean cancel(ServerPlayer player) {
        // The job is fetched before cancelling so it can still be collected if cancel removes it
        // from WorldJobs.
        var job = de.peldedor.blueprints.job.WorldJobs.get(player.f_8924_)
                .get(player.m_20148_(), "terraform");
        boolean cancelled = de.peldedor.blueprints.job.WorldJobs.get(player.f_8924_)
                .cancel(player.m_20148_(), "terraform");
        if (job != null) {
            // Collect stores the undo of the blocks placed so far; the partly placed state stays
            // in the world.
            TerraformJobs.collect(player.f_8924_, job);
        } else {
            player.m_5661_(Component.m_237115_(
                    "message.architectblueprints.terraform.nothing_running"), true);
        }
        return cancelled;
    }

    /** Starts the undo job, or null when nothing can be undone right now. */
    public static @Nullable WorldJob undo(ServerPlayer player) {
        if (!BlueprintsConfig.TERRAFORM_ENABLED.get()) {
            player.m_5661_(
                    Component.m_237115_("message.architectblueprints.terraform.disabled"), false);
            return null;
        }
        // An undo is refused while any terraform job runs, because the record would not match the
        // terrain yet.
        if (TerraformJobs.running(player.f_8924_, player.m_20148_()) != null) {
            player.m_5661_(
                    Component.m_237115_("message.architectblueprints.terraform.busy"), false);
            return null;
        }
        TerraformJobs data = TerraformJobs.get(player.f_8924_);
        TerraformJobs.UndoRecord record = data.undoRecord(player.m_20148_());
        if (record == null) {
            player.m_5661_(
                    Component.m_237115_("message.architectblueprints.terraform.nothing_to_undo"), false);
            return null;
        }
        if (!record.dimension().equals(player.m_9236_().m_46472_())) {
            player.m_5661_(
                    Component.m_237115_("message.architectblueprints.terraform.other_dimension"), false);
            return null;
        }
        // The record is taken out before restoring. The redo state put back later makes a second
        // undo reverse the first one.
        data.takeUndo(player.m_20148_());
        // biomes restore right away without the block job; the returned map is the redo state
        Map<Long, String> redoBiomes = record.biomes().isEmpty() ? Map.of()
                : BiomeChanger.restore(player.m_284548_(), record.biomes());
        if (record.changes().isEmpty()) {
            // With no block changes, the redo record keeps the biomes only and drops the plan id.
            data.putUndo(player.m_20148_(),
                    new TerraformJobs.UndoRecord(record.dimension(), List.of(), redoBiomes));
            player.m_5661_(Component.m_237110_(
                    "message.architectblueprints.terraform.undone", redoBiomes.size(), 0), false);
            TerraformJobs.sendStatus(player.f_8924_, player.m_20148_());
            return null;
        }
        TerraformJobSource source = TerraformJobSource.restore(record.changes(), settings(player))
                .withBiomes(redoBiomes, TerraformJobSource.Kind.UNDO);
        WorldJob job = WorldJobs.get(player.f_8924_).start(new WorldJob(player.m_20148_(),
                record.dimension(), source));
        TerraformJobs.watch(job);
        player.m_5661_(
                Component.m_237115_("message.architectblueprints.terraform.undo_started"), true);
        return job;
    }
}
