/*
 * Relays one job status to the client; the wire format lives entirely in JobStatus write and read,
 * and the received status goes to the client job state on the main thread.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Server to client: the status of a job. */
public record JobStatusMessage(JobStatus status) {

    public static void encode(JobStatusMessage msg, FriendlyByteBuf buf) {
        msg.status.write(buf);
    }

    public static JobStatusMessage decode(FriendlyByteBuf buf) {
        return new JobStatusMessage(JobStatus.read(buf));
    }

    public static void handle(JobStatusMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> JobClientState.accept(msg.status));
        ctx.get().setPacketHandled(true);
    }
}
