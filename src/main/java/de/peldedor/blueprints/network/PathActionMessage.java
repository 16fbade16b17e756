/*
 * Carries a path network edit from the client, with the hand holding the blueprint item and the
 * requested action. encode writes hand, network tag and action in that order, decode reads them
 * back, and a null tag becomes an empty one. handle ignores the message unless that hand holds a
 * BlueprintItem, writes the network into the stack for every action, then builds or cancels.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.path.PathActions;
import de.peldedor.blueprints.path.PathNetwork;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record PathActionMessage(InteractionHand hand, CompoundTag network, Action action) {

    public enum Action { SAVE, BUILD, CANCEL }

    public static void encode(PathActionMessage msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.hand);
        buf.m_130079_(msg.network);
        buf.m_130068_(msg.action);
    }

    public static PathActionMessage decode(FriendlyByteBuf buf) {
        var hand = buf.m_130066_(InteractionHand.class);
        var network = buf.m_130260_();
        return new PathActionMessage(hand, network != null ? network : new CompoundTag(), buf.m_130066_(Action.class));
    }

    public static void handle(PathActionMessage msg, ServerPlayer player) {
        ItemStack stack = player.m_21120_(msg.hand);
        if (!(stack.m_41720_() instanceof BlueprintItem)) return;
        PathNetwork network = PathNetwork.load(msg.network);
        // Store the client's network in the item first.
        network.writeTo(stack);
        switch (msg.action) {
            case BUILD -> {
                // A FENCE build also passes along the stack's PATH network, fetched after the
                // write above; any other kind is built with an empty list.
                PathNetwork path = network.kind == PathNetwork.Kind.FENCE
                        ? PathNetwork.ofKind(stack, PathNetwork.Kind.PATH) : null;
                PathActions.build(player, network, path == null ? List.of() : List.of(path));
            }
            case CANCEL -> PathActions.cancel(player);
            default -> {} // SAVE: the item already carries the client's network
        }
    }
}
