/*
 * Checks a path or fence network against the config switch, its kind and emptiness, and a maximum
 * length, then starts a job for it through WorldJobs and tells the player. Each failed check sends
 * a rejection tagged "fence" or "path" and returns null, in a fixed order: disabled, then empty or
 * wrong kind, then too long. Cancelling stops both path and fence jobs with one message.
 */
package de.peldedor.blueprints.path;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.job.JobSource;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.job.WorldJobs;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Entry point for starting and cancelling path/fence construction jobs. */
public final class PathActions {
    /**
     * Static-only holder; never instantiated.
     */
    private PathActions() {
    }

    /** Starts a path or fence job along the network without any crossing paths. */
    @Nullable
    public static WorldJob build(ServerPlayer player, PathNetwork network) {
        // An empty crossing list means a fence started through this overload crosses no paths.
        return build(player, network, List.of());
    }

    /**
     * Starts the job; {@code crossing} are the paths a fence crosses and is
     * only used for fences.
     */
    @Nullable
    public static WorldJob build(ServerPlayer player,
                                 PathNetwork network, Collection<PathNetwork> crossing) {
        // The enabled check comes first, so an empty or overlong network still gets the "disabled"
        // message while paths are off.
        if (!BlueprintsConfig.PATHS_ENABLED.get()) {
            WorldJobs.reject(player,
                            network.kind == PathNetwork.Kind.FENCE ? "fence" : "path",
                            Component.m_237115_(network.kind == PathNetwork.Kind.FENCE
                                    ? "message.architectblueprints.job.label_fence"
                                    : "message.architectblueprints.job.label_path"),
                            Component.m_237115_("message.architectblueprints.path.disabled"));
            return null;
        }
        boolean fence = network.kind == PathNetwork.Kind.FENCE;
        // Only PATH and FENCE pass. Any other kind, like an empty network, gets the "empty"
        // rejection and is labelled "path".
        if ((network.kind != PathNetwork.Kind.PATH && !fence) || network.isEmpty()) {
            WorldJobs.reject(player,
                            network.kind == PathNetwork.Kind.FENCE ? "fence" : "path",
                            Component.m_237115_(network.kind == PathNetwork.Kind.FENCE
                                    ? "message.architectblueprints.job.label_fence"
                                    : "message.architectblueprints.job.label_path"),
                            Component.m_237115_("message.architectblueprints.path.empty"));
            return null;
        }
        int max = BlueprintsConfig.PATHS_MAX_LENGTH.get();
        double length = network.length();
        // The length is a double compared with an integer limit. With max 200 and length 200.4 the
        // job is rejected, and the message reports ceil(200.4) = 201.
        if (length > max) {
            WorldJobs.reject(player,
                            network.kind == PathNetwork.Kind.FENCE ? "fence" : "path",
                            Component.m_237115_(network.kind == PathNetwork.Kind.FENCE
                                    ? "message.architectblueprints.job.label_fence"
                                    : "message.architectblueprints.job.label_path"),
                            Component.m_237110_("message.architectblueprints.path.too_long",
                                    new Object[]{(int) Math.ceil(length), max}));
            return null;
        }
        // The crossing paths reach only the fence source; a path source ignores them.
        JobSource source = fence ? new FenceJobSource(network, crossing) : new PathJobSource(network);
        WorldJob job = WorldJobs.get(player.f_8924_)
                .start(new WorldJob(player.m_20148_(), player.m_9236_().m_46472_(), source));
        // The start message rounds rather than ceils, so a length of 12.5 is reported as 13.
        player.m_5661_(Component.m_237110_(
                fence ? "message.architectblueprints.fence.started"
                        : "message.architectblueprints.path.started",
                new Object[]{(int) Math.round(length)}), false);
        return job;
    }

    /** Cancels the player's running path and fence jobs. */
    public static void cancel(ServerPlayer player) {
        boolean cancelled = WorldJobs.get(player.f_8924_).cancel(player.m_20148_(), "path");
        // The compound assignment always runs the fence cancel, even when a path job was already
        // cancelled.
        cancelled |= WorldJobs.get(player.f_8924_).cancel(player.m_20148_(), "fence");
        // The "no_job" message is sent only when neither cancel reported a job.
        player.m_5661_(Component.m_237115_(cancelled
                ? "message.architectblueprints.path.cancelled"
                : "message.architectblueprints.path.no_job"), true);
    }
}
