// Stand-in for Forge 47: PacketDistributor, the receivers of a server-to-client message. Here the only client is the local one, so a target answers whether it includes the local player's UUID.
package net.minecraftforge.network;

import java.util.Objects;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Only PLAYER and ALL; Forge also has targets such as SERVER, DIMENSION, NEAR and TRACKING_ENTITY.
 */
public final class PacketDistributor<T> {
    /** One player: the message reaches the client whose player has this player's UUID while that player is online. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((player, id) ->
            Objects.requireNonNull(player, "PacketDistributor.PLAYER without a player").m_20148_().equals(id)
                    && online(id) == player);
    /** Every player on the running server's player list. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((none, id) -> online(id) != null);

    private final BiPredicate<T, UUID> reaches;

    private PacketDistributor(BiPredicate<T, UUID> reaches) { this.reaches = reaches; }

    @Nullable
    private static ServerPlayer online(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(id);
    }

    /** The target chosen by the supplied argument, read when the message is sent. */
    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(NetworkDirection.PLAY_TO_CLIENT, id -> reaches.test(input.get(), id));
    }

    public PacketTarget noArg() { return with(() -> null); }

    /** A chosen set of receivers. */
    public static final class PacketTarget {
        private final NetworkDirection direction;
        private final Predicate<UUID> includes;

        private PacketTarget(NetworkDirection direction, Predicate<UUID> includes) {
            this.direction = direction;
            this.includes = includes;
        }

        /** Internal: the direction a message sent to this target travels. */
        public NetworkDirection direction() { return direction; }

        /** Internal: whether the client whose player has this UUID receives the message. */
        public boolean includes(UUID playerId) { return includes.test(playerId); }
    }
}
