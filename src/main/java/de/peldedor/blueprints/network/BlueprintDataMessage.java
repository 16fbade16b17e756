/*
 * Packs a blueprint's id, size and blocks into one message and, on the client, hands it to the
 * client blueprint store. Blocks travel as one flat int array in the layout built by of.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.client.ClientBlueprints;
import de.peldedor.blueprints.library.Blueprint;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Full block data of a blueprint for the client. Blocks are packed as quadruples
 * (x, y, z, state id) plus the blueprint's size.
 */
public record BlueprintDataMessage(String id, Vec3i size, int[] packed) {

    public static BlueprintDataMessage of(Blueprint blueprint) {
        // Each block takes four ints, so with three blocks the array has 12 entries, and block k
        // occupies indices 4k to 4k+3.
        int[] packed = new int[blueprint.blocks().size() * 4];
        int i = 0;
        for (Blueprint.Entry entry : blueprint.blocks()) {
            BlockPos pos = entry.pos();
            packed[i++] = pos.m_123341_();
            packed[i++] = pos.m_123342_();
            packed[i++] = pos.m_123343_();
            packed[i++] = Block.m_49956_(entry.state());
        }
        return new BlueprintDataMessage(blueprint.id(), blueprint.size(), packed);
    }

    public static void encode(BlueprintDataMessage msg, FriendlyByteBuf buf) {
        buf.m_130070_(msg.id);
        buf.m_130130_(msg.size.m_123341_());
        buf.m_130130_(msg.size.m_123342_());
        buf.m_130130_(msg.size.m_123343_());
        buf.m_130089_(msg.packed);
    }

    public static BlueprintDataMessage decode(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the three size reads come back as x, y, z
        // in the order they were written.
        return new BlueprintDataMessage(buf.m_130277_(),
                new Vec3i(buf.m_130242_(), buf.m_130242_(), buf.m_130242_()), buf.m_130100_());
    }

    public static void handle(BlueprintDataMessage msg, Supplier<NetworkEvent.Context> ctx) {
        // The nested supplier runs setData only on the client side, and enqueueWork moves it onto
        // the main thread.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientBlueprints.setData(msg)));
        ctx.get().setPacketHandled(true);
    }
}
