package de.peldedor.blueprints.network;

import de.peldedor.blueprints.terraform.lock.LockAction;
import de.peldedor.blueprints.terraform.lock.LockControl;
import de.peldedor.blueprints.terraform.lock.LockInfo;
import de.peldedor.blueprints.terraform.lock.LockRegistry;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * Lock panel: request the list (negative lock id) or trigger an action on a lock. The reply is always
 * the fresh lock list together with the result key of the action.
 */
public record LockActionMessage(int lockId, LockAction action, LockControl.Source source, BlockPos at) {

    public static void encode(LockActionMessage msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.lockId);
        // Enums travel by ordinal, so changing their order breaks older clients.
        buf.m_130068_(msg.action);
        buf.m_130068_(msg.source);
        buf.m_130064_(msg.at);
    }

    public static LockActionMessage decode(FriendlyByteBuf buf) {
        return new LockActionMessage(buf.m_130242_(), buf.m_130066_(LockAction.class),
                buf.m_130066_(LockControl.Source.class), buf.m_130135_());
    }

    public static void handle(LockActionMessage msg, ServerPlayer player) {
        String result = "";
        // A negative id only asks for the list; the empty result keeps the client's last message.
        if (msg.lockId >= 0) {
            // A client may not claim redstone or API as source; those are treated as remote.
            LockControl.Source source = msg.source != LockControl.Source.REDSTONE
                    && msg.source != LockControl.Source.API ? msg.source : LockControl.Source.REMOTE;
            Vec3 from = player.m_20182_();
            if (source != LockControl.Source.REMOTE
                    && player.m_20238_(Vec3.m_82512_(msg.at)) <= 64.0) {
                from = Vec3.m_82512_(msg.at);
            } else if (source != LockControl.Source.REMOTE) {
                source = LockControl.Source.REMOTE; // too far from the given block: counts as remote
            }
            LockControl.Result r = LockControl.request(player, player.m_284548_(),
                    msg.lockId, msg.action, source, from);
            result = "message.architectblueprints.lock.result." + r.name().toLowerCase(Locale.ROOT);
        }
        sendList(player, result);
    }

    public static void sendList(ServerPlayer player, String result) {
        // Both pruning and the listing use the server-wide registry, filtered below to the
        // player's current dimension.
        LockRegistry reg = LockRegistry.get(player.f_8924_);
        // Drop stale locks before listing.
        reg.prune(player.f_8924_);
        List<LockInfo> infos = reg
                .in(player.m_9236_().m_46472_()).stream()
                .map(l -> LockInfo.of(l, LockControl.allowed(player, l)))
                .toList();
        BlueprintsNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new LockListMessage(infos, result));
    }
}
