package de.peldedor.blueprints.network;

import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.job.TerraformService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

/** Client to server: start the leveling job (the op list is computed client-side), cancel it, or undo the last one. */
public record TerraformActionMessage(Action action, CompoundTag plan) {

    public enum Action { START, CANCEL, UNDO }

    /** Build a START message from an op list, with an empty plan id. */
    public static TerraformActionMessage start(List<TerraformOp> ops) {
        return start(ops, "", false);
    }

    /**
     * Build a START message bound to the plan {@code planId}; {@code replace}
     * is passed on to the server.
     */
    public static TerraformActionMessage start(List<TerraformOp> ops, String planId, boolean replace) {
        CompoundTag tag = new CompoundTag();
        // A null planId is stored as an empty string.
        tag.m_128359_("PlanId", planId == null ? "" : planId);
        tag.m_128379_("Replace", replace);
        ListTag list = new ListTag();
        for (TerraformOp op : ops) list.add(op.save());
        tag.m_128365_("Ops", list);
        return new TerraformActionMessage(Action.START, tag);
    }

    public static void encode(TerraformActionMessage msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130079_(msg.plan);
    }

    public static TerraformActionMessage decode(FriendlyByteBuf buf) {
        var action = buf.m_130066_(Action.class);
        var plan = buf.m_130260_();
        // CANCEL and UNDO need no plan. A missing tag becomes an empty CompoundTag, so handle
        // never sees null.
        return new TerraformActionMessage(action, plan != null ? plan : new CompoundTag());
    }

    /** The ops of a START plan tag, capped at 16 against a malformed packet. */
    public static List<TerraformOp> ops(CompoundTag plan) {
        List<TerraformOp> ops = new ArrayList<>();
        // 10 is the NBT compound type id, so only compound entries are listed and the cast below
        // holds.
        for (Tag t : plan.m_128437_("Ops", 10)) {
            // The cap is TerraformService.MAX_OPS. Extra ops are dropped without error.
            if (ops.size() >= TerraformService.MAX_OPS) break;
            ops.add(TerraformOp.load((CompoundTag) t));
        }
        return ops;
    }

    public static void handle(TerraformActionMessage msg, ServerPlayer player) {
        switch (msg.action) {
            // The op list is rebuilt from the tag here, so the service only ever receives the
            // capped list.
            case START -> TerraformService.start(
                    player, ops(msg.plan), msg.plan.m_128461_("PlanId"), msg.plan.m_128471_("Replace"));
            case CANCEL -> TerraformService.cancel(player);
            case UNDO -> TerraformService.undo(player);
            default -> {}
        }
    }
}
