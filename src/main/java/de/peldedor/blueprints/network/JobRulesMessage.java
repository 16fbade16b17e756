/*
 * Sends the server's free-action rules to the client as five booleans; receiving them replaces the
 * client's rules and clears its job state.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.job.JobClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server rules for the client: which actions are free. */
public record JobRulesMessage(JobClientState.Rules rules) {

    public static void encode(JobRulesMessage msg, FriendlyByteBuf buf) {
        JobClientState.Rules r = msg.rules;
        // Field order is the wire format: decode passes the reads positionally into the Rules
        // constructor, so both sides must keep this order.
        buf.writeBoolean(r.shapesFree());
        buf.writeBoolean(r.terraformFree());
        buf.writeBoolean(r.kitFree());
        buf.writeBoolean(r.keepDug());
        buf.writeBoolean(r.blueprintsFree());
    }

    public static JobRulesMessage decode(FriendlyByteBuf buf) {
        return new JobRulesMessage(new JobClientState.Rules(buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));
    }

    public static void handle(JobRulesMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // Both steps run on the main thread through enqueueWork.
        ctx.get().enqueueWork(() -> {
            JobClientState.rules = msg.rules;
            JobClientState.clear(); // new config → old panel state is no longer valid
        });
        ctx.get().setPacketHandled(true);
    }
}
