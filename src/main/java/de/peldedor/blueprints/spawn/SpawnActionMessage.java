/*
 * Carries a spawn-tab action from client to server, and for SPAWN also the saved request. encode
 * writes the action and then the request tag, and decode reads them in that same order, putting an
 * empty tag in place of a missing one. handle runs the action on the server through SpawnService.
 * It always answers the same player with a SpawnStatusMessage built by status.
 */
package de.peldedor.blueprints.spawn;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.network.BlueprintsNetwork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/**
 * The client-to-server message of the spawn tab: an action plus, for spawning, the saved request.
 */
public record SpawnActionMessage(Action action, CompoundTag request) {

    public enum Action {
        /** "What am I allowed?" — answered with a {@link SpawnStatusMessage}. */
        HELLO,
        SPAWN,
        UNDO
    }

    public static SpawnActionMessage spawn(SpawnRequest request) {
        return new SpawnActionMessage(Action.SPAWN, request.save());
    }

    public static void encode(SpawnActionMessage msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130079_(msg.request);
    }

    public static SpawnActionMessage decode(FriendlyByteBuf buf) {
        Action action = buf.m_130066_(Action.class);
        CompoundTag tag = buf.m_130260_();
        // Replacing a null tag keeps request non-null for HELLO and UNDO, which never send one.
        return new SpawnActionMessage(action, tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SpawnActionMessage msg, ServerPlayer player) {
        SpawnService.Actor actor = SpawnService.Actor.of(player);
        Component denied = SpawnService.denied(actor);

        Component message = Component.m_237119_();
        int spawned = 0;
        switch (msg.action) {
            // HELLO changes nothing; its reply is empty when the player is allowed and the denial
            // reason otherwise.
            case HELLO -> message = denied == null ? Component.m_237119_() : denied;
            case SPAWN -> {
                SpawnService.Result r = SpawnService.spawn(player, SpawnRequest.load(msg.request));
                spawned = r.spawned();
                message = r.message();
                // The first warning is appended only on success.
                if (r.ok() && !r.warnings().isEmpty()) {
                    // The reply reads as the result text, then " · ", then only the first warning;
                    // later warnings are dropped.
                    message = r.message().m_6881_().m_130946_(" · ").m_7220_(r.warnings().get(0));
                }
            }
            case UNDO -> {
                int removed = SpawnService.undo(player.m_284548_(), player.m_20148_(), player);
                // A negative count means there was nothing to undo; zero or more is the number of
                // entities removed.
                message = removed < 0
                        ? Component.m_237115_("spawn.architectblueprints.msg.no_undo")
                        : Component.m_237110_("spawn.architectblueprints.msg.undone", removed);
            }
        }

        // Every action is answered with a status.
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                status(actor, msg.action, spawned, message));
    }

    /** The status reply for {@code actor} after {@code action}. */
    static SpawnStatusMessage status(SpawnService.Actor actor, Action action, int spawned, Component message) {
        // Every field is read again at reply time, so permission and undo availability show the
        // state after the action, not before it.
        return new SpawnStatusMessage(
                SpawnService.denied(actor) == null,
                actor.op(),
                SpawnService.rawNbtAllowed(actor),
                BlueprintsConfig.SPAWN_MAX_PER_ACTION.get(),
                SpawnService.undoAvailable(actor.id()),
                action.ordinal(), spawned, message);
    }
}
