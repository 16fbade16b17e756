/*
 * Carries a terraform operation, as a tag, and a biome name; the server rebuilds the operation and
 * applies the biome for the sending player.
 */
package de.peldedor.blueprints.network;

import de.peldedor.blueprints.terraform.TerraformOp;
import de.peldedor.blueprints.terraform.biome.BiomeService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

public record BiomeChangeMessage(CompoundTag op, String biome) {

    public static void encode(BiomeChangeMessage msg, FriendlyByteBuf buf) {
        buf.m_130079_(msg.op);
        buf.m_130072_(msg.biome, 256);
    }

    public static BiomeChangeMessage decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // A missing tag becomes an empty one, so the handler never sees null.
        return new BiomeChangeMessage(tag == null ? new CompoundTag() : tag, buf.m_130136_(256));
    }

    public static void handle(BiomeChangeMessage msg, ServerPlayer player) {
        BiomeService.apply(player, TerraformOp.load(msg.op), msg.biome);
    }
}
