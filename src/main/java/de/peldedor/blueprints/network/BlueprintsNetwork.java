package de.peldedor.blueprints.network;

import de.peldedor.blueprints.ArchitectBlueprints;
import de.peldedor.blueprints.kit.KitNetwork;
import de.peldedor.blueprints.spawn.SpawnActionMessage;
import de.peldedor.blueprints.spawn.SpawnStatusMessage;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one network channel and its messages.
 *
 * <p>Every message is registered with its direction, so a message sent the wrong way fails
 * instead of reaching the wrong side. The structure-kit messages follow the mod's own.
 */
public final class BlueprintsNetwork {

    /**
     * Both sides must run the same version; any change to a message's wire format or to the
     * registration order below needs a new one.
     */
    private static final String PROTOCOL = "1";

    /** Set by register; null before the mod is constructed. */
    public static SimpleChannel CHANNEL;

    private BlueprintsNetwork() {}

    /**
     * Ids are handed out in this order, ending with the kit messages, so client and server must
     * run the same sequence or packets decode as the wrong type.
     */
    public static void register() {
        // Exact equality on both sides refuses a peer with another version, or one without this
        // channel, at connection time.
        CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(ArchitectBlueprints.MOD_ID, "main"),
                () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
        // Ids are positional, so inserting or removing a message shifts every later id, including
        // the kit messages.
        int id = 0;
        toServer(id++, BiomeChangeMessage.class, BiomeChangeMessage::encode, BiomeChangeMessage::decode,
                BiomeChangeMessage::handle);
        toClient(id++, BlueprintDataMessage.class, BlueprintDataMessage::encode, BlueprintDataMessage::decode,
                BlueprintDataMessage::handle);
        toClient(id++, BlueprintListMessage.class, BlueprintListMessage::encode, BlueprintListMessage::decode,
                BlueprintListMessage::handle);
        toServer(id++, CaptureBlueprintMessage.class, CaptureBlueprintMessage::encode, CaptureBlueprintMessage::decode,
                CaptureBlueprintMessage::handle);
        toClient(id++, JobRulesMessage.class, JobRulesMessage::encode, JobRulesMessage::decode,
                JobRulesMessage::handle);
        toClient(id++, JobStatusMessage.class, JobStatusMessage::encode, JobStatusMessage::decode,
                JobStatusMessage::handle);
        toServer(id++, LockActionMessage.class, LockActionMessage::encode, LockActionMessage::decode,
                LockActionMessage::handle);
        toClient(id++, LockListMessage.class, LockListMessage::encode, LockListMessage::decode,
                LockListMessage::handle);
        toClient(id++, MapColumnsMessage.class, MapColumnsMessage::encode, MapColumnsMessage::decode,
                MapColumnsMessage::handle);
        toServer(id++, MapColumnsRequestMessage.class, MapColumnsRequestMessage::encode, MapColumnsRequestMessage::decode,
                MapColumnsRequestMessage::handle);
        toServer(id++, PathActionMessage.class, PathActionMessage::encode, PathActionMessage::decode,
                PathActionMessage::handle);
        toServer(id++, PlaceBlueprintMessage.class, PlaceBlueprintMessage::encode, PlaceBlueprintMessage::decode,
                PlaceBlueprintMessage::handle);
        toServer(id++, RequestBlueprintMessage.class, RequestBlueprintMessage::encode, RequestBlueprintMessage::decode,
                RequestBlueprintMessage::handle);
        toClient(id++, RuleSetListMessage.class, RuleSetListMessage::encode, RuleSetListMessage::decode,
                RuleSetListMessage::handle);
        toServer(id++, RuleSetSaveMessage.class, RuleSetSaveMessage::encode, RuleSetSaveMessage::decode,
                RuleSetSaveMessage::handle);
        toServer(id++, TableActionMessage.class, TableActionMessage::encode, TableActionMessage::decode,
                TableActionMessage::handle);
        toServer(id++, TerraformActionMessage.class, TerraformActionMessage::encode, TerraformActionMessage::decode,
                TerraformActionMessage::handle);
        toClient(id++, TerraformStatusMessage.class, TerraformStatusMessage::encode, TerraformStatusMessage::decode,
                TerraformStatusMessage::handle);
        toServer(id++, WorldGenActionMessage.class, WorldGenActionMessage::encode, WorldGenActionMessage::decode,
                WorldGenActionMessage::handle);
        toClient(id++, WorldGenListMessage.class, WorldGenListMessage::encode, WorldGenListMessage::decode,
                WorldGenListMessage::handle);
        toClient(id++, WorldGenPreviewMessage.class, WorldGenPreviewMessage::encode, WorldGenPreviewMessage::decode,
                WorldGenPreviewMessage::handle);
        toServer(id++, SpawnActionMessage.class, SpawnActionMessage::encode, SpawnActionMessage::decode,
                SpawnActionMessage::handle);
        toClient(id++, SpawnStatusMessage.class, SpawnStatusMessage::encode, SpawnStatusMessage::decode,
                SpawnStatusMessage::handle);
        // The kit messages continue from the next free id after the last message above, so they
        // move whenever this list changes length.
        KitNetwork.register(CHANNEL, id);
    }

    /** A client-to-server message whose handler runs on the server thread with the sending player (as the kit messages). */
    private static <M> void toServer(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                     Function<FriendlyByteBuf, M> decoder, BiConsumer<M, ServerPlayer> handler) {
        // Every server-bound handler goes through KitNetwork.server, so this group and the kit
        // messages reach the sending player the same way.
        CHANNEL.registerMessage(id, type, encoder, decoder, (msg, ctx) -> KitNetwork.server(ctx, p -> handler.accept(msg, p)),
                Optional.of(NetworkDirection.PLAY_TO_SERVER));
    }

    /** A server-to-client message; its handler queues its own work on the client thread. */
    private static <M> void toClient(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                     Function<FriendlyByteBuf, M> decoder,
                                     BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // The handler is registered as given, unlike toServer, so switching threads and marking
        // the packet handled are its own job.
        CHANNEL.registerMessage(id, type, encoder, decoder, handler, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }
}
