/*
 * Connects the worldgen preset list, the placer and the shared job system for players on the
 * server. On login a player receives the preset list for the server. Preview and start both first
 * run check, which turns the request into an error message when config, deny lists, permissions,
 * input or distance forbid it. Both then call generate, which runs the placer on the player's
 * level with only available chunks allowed. Preview sends back at most PREVIEW_LIMIT changes with
 * warnings. Start rejects empty or oversized results, then wraps the changes in a terraform job
 * source, starts the job and watches it.
 */
package de.peldedor.blueprints.terraform.worldgen;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.WorldGenListMessage;
import de.peldedor.blueprints.network.WorldGenPreviewMessage;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.job.TerraformJobSource;
import de.peldedor.blueprints.terraform.job.TerraformJobs;
import de.peldedor.blueprints.terraform.job.TerraformService;

import java.util.List;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Glue between the worldgen palette (server) and the shared terrain-change
 * pipeline: list sync on login, permission + distance gating, preview, and job build.
 */
public final class WorldGenService {

    /** Previews are capped at this many changes. */
    public static final int PREVIEW_LIMIT = 100_000;

    /**
     * Only static members, so the class is never instantiated.
     */
    private WorldGenService() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side player entities are sent the list.
        if (event.getEntity() instanceof ServerPlayer player) {
            sendList(player);
        }
    }

    public static void sendList(ServerPlayer player) {
        // The list is built from the player's server and sent only to that player.
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new WorldGenListMessage(WorldGenPresets.list(player.f_8924_)));
    }

    /** Permission/config/selection gate. Returns null when allowed, otherwise the error to show. */
    @Nullable
    public static Component check(ServerPlayer player, WorldGenRequest req) {
        if (!BlueprintsConfig.TERRAFORM_ENABLED.get() || !WorldGenPresets.enabled()) {
            return Component.m_237115_("message.architectblueprints.terraform.disabled");
        }
        if (WorldGenPresets.denied(req.id())) {
            return Component.m_237115_("message.architectblueprints.terraform.worldgen_denied");
        }
        // Structure features need their own config toggle, or an op / creative player.
        if (req.kind() == WorldGenEntry.Kind.STRUCTURE
                && !BlueprintsConfig.TERRAFORM_STRUCTURES.get()
                && !player.m_150110_().f_35937_
                && !player.m_20310_(2)) {
            // Reached only when none of the three exemptions applies, and it reuses the same
            // message as a preset on the deny list.
            return Component.m_237115_("message.architectblueprints.terraform.worldgen_denied");
        }
        // Later steps read the first point, so an empty point list is refused before it is used.
        if (req.input().points().isEmpty()) {
            return Component.m_237115_("message.architectblueprints.terraform.no_input");
        }
        // Only the first point is checked for distance; other points are not.
        BlockPos p = req.input().points().get(0);
        double max = BlueprintsConfig.TERRAFORM_MAX_DISTANCE.get();
        // Squared values are compared, so no square root is needed. With a limit of 64, anything
        // above 4096 is refused.
        if (player.m_20238_(p.m_252807_()) > max * max) {
            return Component.m_237115_("message.architectblueprints.terraform.too_far");
        }
        return null;
    }

    /** Chunk filter for the player's level. */
    private static LongPredicate available(ServerPlayer player) {
        // Generation is limited to the chunks this predicate accepts, so chunks it does not accept
        // are left out of the result.
        return WorldJobs.available(player.m_284548_());
    }

    /** Generate the changes for preview/preflight, restricted to available chunks. */
    public static WorldGenPlacer.Result generate(ServerPlayer player, WorldGenRequest req) {
        return WorldGenPlacer.place(player.m_284548_(), req, available(player));
    }

    /** Send a capped preview back to the player. */
    public static void preview(ServerPlayer player, WorldGenRequest req, int requestId) {
        Component problem = check(player, req);
        // Stays empty when check fails, so the client still gets a reply for this requestId.
        List<TerrainChange> changes = List.of();
        List<String> warnings;
        if (problem != null) {
            // Any failed check, including too far or no input, sends this one warning key and not
            // the specific message.
            warnings = List.of("message.architectblueprints.terraform.worldgen_denied");
        } else {
            WorldGenPlacer.Result r = generate(player, req);
            // Only the first part of a large result is sent. For example, 150,000 changes send the
            // first 100,000.
            changes = r.changes().size() > PREVIEW_LIMIT
                    ? r.changes().subList(0, PREVIEW_LIMIT) : r.changes();
            warnings = r.warnings();
        }
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                WorldGenPreviewMessage.of(requestId, changes, warnings));
    }

    /** Build + start the job. Returns null and rejects on any failure. */
    @Nullable
    public static WorldJob start(ServerPlayer player, WorldGenRequest req) {
        // Rejections are reported through WorldJobs under the terraform label, and no job is
        // created.
        Component problem = check(player, req);
        if (problem != null) {
            WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label"), problem);
            return null;
        }
        WorldGenPlacer.Result r = generate(player, req);
        // An empty result means the preset placed nothing in the available chunks, so the failure
        // names the preset id.
        if (r.changes().isEmpty()) {
            WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label"),
                    Component.m_237110_("message.architectblueprints.terraform.worldgen_failed",
                            req.id()));
            return null;
        }
        // The block limit applies to the full result, unlike the preview cap.
        if (r.changes().size() > BlueprintsConfig.TERRAFORM_MAX_BLOCKS.get()) {
            WorldJobs.reject(player, "terraform",
                    Component.m_237115_("message.architectblueprints.terraform.label"),
                    Component.m_237115_("message.architectblueprints.terraform.too_many_blocks"));
            return null;
        }
        TerraformJobSource source =
                TerraformJobSource.fromChanges(r.changes(), TerraformService.settings(player));
        // The job records the player's id and dimension, and the job registry of the player's
        // server starts it.
        WorldJob job = WorldJobs.get(player.f_8924_).start(
                new WorldJob(player.m_20148_(), player.m_9236_().m_46472_(), source));
        // The started job is handed to TerraformJobs before the started message is sent.
        TerraformJobs.watch(job);
        player.m_5661_(
                Component.m_237115_("message.architectblueprints.terraform.started"), true);
        return job;
    }

    /** Packed long key of the chunk containing the block. */
    public static long chunkOf(BlockPos p) {
        // Shifting right by 4 floors the block coordinate divided by 16. For example, x = -1 gives
        // chunk -1 and x = 31 gives chunk 1.
        return ChunkPos.m_45589_(p.m_123341_() >> 4, p.m_123343_() >> 4);
    }
}
