package de.peldedor.blueprints.table;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.MapColumnsMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.network.PacketDistributor;

/**
 * Answers the planning table map's requests for chunks the client has not loaded itself.
 * Only chunks the server holds in memory are sampled: a request never loads or generates
 * terrain, so looking at the map cannot grow the world or stall the server.
 */
public final class MapColumnsService {

    private MapColumnsService() {
    }

    /**
     * Answers every requested chunk, in messages of at most {@link MapColumnsMessage#MAX_CHUNKS}.
     * A chunk the server cannot or may not describe is answered unknown, so the client stops
     * waiting for it instead of asking again after its timeout.
     */
    public static void request(ServerPlayer player, long[] chunks) {
        ServerLevel level = player.m_284548_();
        String dimension = level.m_46472_().m_135782_().toString();
        boolean enabled = BlueprintsConfig.TABLE_MAP_SERVER_DATA.get();
        int radius = BlueprintsConfig.TABLE_MAP_SERVER_RADIUS.get();
        // The shift floors negative block coordinates to the right chunk: x = -1 is chunk -1.
        int pcx = player.m_20183_().m_123341_() >> 4;
        int pcz = player.m_20183_().m_123343_() >> 4;
        List<MapColumnsMessage.Chunk> answer = new ArrayList<>();
        for (long packed : chunks) {
            int cx = ChunkPos.m_45592_(packed), cz = ChunkPos.m_45602_(packed);
            // The radius is in blocks and measured as a square around the player's chunk, as the
            // client's own request area is.
            boolean inRange = Math.max(Math.abs(cx - pcx), Math.abs(cz - pcz)) * 16L <= radius;
            // With server data off or the chunk out of range, no chunk lookup is made and the
            // chunk is answered unknown.
            LevelChunk chunk = enabled && inRange ? level.m_7726_().m_62227_(cx, cz, false) : null;
            answer.add(chunk == null ? MapColumnsMessage.Chunk.unknown(packed)
                    : MapColumnsMessage.Chunk.of(packed, MapColumns.sample(chunk)));
            // A full batch is sent at once and a new list started, so no message exceeds the
            // limit.
            if (answer.size() == MapColumnsMessage.MAX_CHUNKS) {
                send(player, dimension, answer);
                answer = new ArrayList<>();
            }
        }
        // An empty request sends nothing.
        if (!answer.isEmpty()) send(player, dimension, answer);
    }

    private static void send(ServerPlayer player, String dimension, List<MapColumnsMessage.Chunk> chunks) {
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MapColumnsMessage(dimension, List.copyOf(chunks)));
    }
}
