/*
 * Carries the client's table state from a blueprint item together with one table action, a name
 * and a target position. encode and decode use the same field order, and a null table tag becomes
 * an empty one. handle does nothing unless the given hand holds a BlueprintItem. It then stores
 * the decoded state in that stack and passes the stack, state, action, name and target to
 * TableActions.run.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.table.TableActions;
import de.peldedor.blueprints.table.TableState;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public record TableActionMessage(InteractionHand hand, CompoundTag table, Action action,
                                 String name, BlockPos target) {

    public enum Action { SAVE, BUILD, DETECT_WALL, CAPTURE, SAVE_AS_BLUEPRINT, CANCEL_BUILD, RESET_ALL, CLEAR_NETWORKS }

    public static void encode(TableActionMessage msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.hand);
        buf.m_130079_(msg.table);
        buf.m_130068_(msg.action);
        // This 64 and the one in decode must stay equal, or a name written here could fail to read
        // on the other side.
        buf.m_130072_(msg.name, 64);
        buf.m_130064_(msg.target);
    }

    public static TableActionMessage decode(FriendlyByteBuf buf) {
        var hand = buf.m_130066_(InteractionHand.class);
        var table = buf.m_130260_();
        return new TableActionMessage(hand, table != null ? table : new CompoundTag(),
                buf.m_130066_(Action.class), buf.m_130136_(64), buf.m_130135_());
    }

    public static void handle(TableActionMessage msg, ServerPlayer player) {
        ItemStack stack = player.m_21120_(msg.hand);
        if (!(stack.m_41720_() instanceof BlueprintItem)) return;
        TableState state = TableState.load(msg.table);
        // Store the client's table state in the item before running the action.
        state.writeTo(stack);
        TableActions.run(player, stack, state, msg.action, msg.name, msg.target);
    }
}
