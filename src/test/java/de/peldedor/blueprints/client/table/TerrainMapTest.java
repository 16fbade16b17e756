/*
 * Checks the table's terrain map cache end to end. The first test lets the open table survey
 * loaded chunks into LodStore and logs out so a gzip region file is written. It then asks for the
 * area from far away and waits until the column is read back from that file. The second test swaps
 * MapColumnsMessage.clientHandler to capture the server's replies to a batch of chunk positions,
 * checking how they are split, uniqueness, known flags and two server config switches. Both poll
 * with ticks or sleeps, because the survey, disk work and replies do not finish at once.
 */
package de.peldedor.blueprints.client.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.MapColumnsMessage;
import de.peldedor.blueprints.network.MapColumnsRequestMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** The table's terrain map: loaded chunks surveyed and cached on disk; missing chunks answered by the server. */
class TerrainMapTest {

    @Test
    void tableSurveysLoadedChunksAndCachesThemOnDisk() throws Exception {
        Main.Session s = TestSession.get();
        // A pillar in fresh terrain: its chunk loads with it and is surveyed afterwards.
        BlockPos pillar = new BlockPos(51008, 64, 1008);
        // Six blocks stacked from y 64 give the pillar column a surveyed height of 69, while the
        // plain ground beside it reads 63.
        for (int y = 0; y < 6; y++) s.server().overworld().m_7731_(pillar.m_6630_(y), Blocks.f_50069_.m_49966_(), 3);
        TestSession.look(new Vec3(51000.5, 64, 1000.5), pillar);
        s.client().m_91152_(new PlanningTableScreen(InteractionHand.MAIN_HAND));
        try {
            // Up to 100 ticks for both columns to be surveyed; the asserts after the loop then
            // show which one failed.
            for (int i = 0; i < 100 && (LodStore.get().height(51008, 1008) != 69
                    || LodStore.get().height(51000, 1000) != 63); i++) s.tick(1);
            assertEquals(69, LodStore.get().height(51008, 1008));
            assertEquals(63, LodStore.get().height(51000, 1000));
        } finally {
            s.client().m_91152_(null);
        }
        // Leaving the world writes the regions to <game dir>/architectblueprints/mapcache/<world>/<dimension>/
        // (once the region's own read from disk, queued behind earlier cache work, is over).
        for (int i = 0; i < 1000 && !LodStore.get().region(51008 >> 8, 1008 >> 8, false).diskDone; i++) Thread.sleep(20);
        MapHooks.loggedOut();
        Path region = FMLPaths.GAMEDIR.get().resolve("architectblueprints/mapcache/sp_world/minecraft_overworld")
                .resolve("r." + (51008 >> 8) + "." + (1008 >> 8) + ".bin.gz");
        for (int i = 0; i < 1000 && !Files.exists(region); i++) Thread.sleep(20);
        assertTrue(Files.size(region) > 0, region.toString());
        // Back in the world, far from the pillar, the map reads its chunk from that file when it wants the area.
        TestSession.look(new Vec3(51600.5, 64, 1000.5), new BlockPos(51604, 63, 1000));
        // Standing 600 blocks away after the logout, the store has no data for the pillar column
        // and returns -32768.
        assertEquals(-32768, LodStore.get().height(51008, 1008));
        // Chunk coordinates are block coordinates shifted by 4, so the wanted area is the single
        // chunk 3188, 63.
        LodStore.get().wantArea(51008 >> 4, 1008 >> 4, 51008 >> 4, 1008 >> 4);
        for (int i = 0; i < 1000 && LodStore.get().height(51008, 1008) != 69; i++) Thread.sleep(20);
        assertEquals(69, LodStore.get().height(51008, 1008));
    }

    @Test
    void serverAnswersEveryChunkWithinMapServerDataAndRadius() throws Exception {
        Main.Session s = TestSession.get();
        TestSession.look(new Vec3(51000.5, 64, 3000.5), new BlockPos(51004, 63, 3000));
        ChunkPos here = new ChunkPos(new BlockPos(51000, 64, 3000));
        // A chunk 20 chunks (320 blocks) east, loaded on the server.
        BlockPos far = new BlockPos(51000 + 320, 64, 3000);
        // Loading the far chunk on the server lets its answer be known even though the client
        // never had it.
        s.server().overworld().m_46745_(far);
        long farChunk = ChunkPos.m_45589_(far.m_123341_() >> 4, far.m_123343_() >> 4);

        List<MapColumnsMessage> got = new ArrayList<>();
        Consumer<MapColumnsMessage> client = MapColumnsMessage.clientHandler;
        MapColumnsMessage.clientHandler = got::add;
        try {
            // 100 chunks around the player and the far one: answered in pieces of 64, each chunk once.
            long[] asked = new long[101];
            // i % 10 and i / 10 walk a 10 by 10 grid of offsets -5 to 4 around the player's chunk;
            // the player's own chunk is at i = 55.
            for (int i = 0; i < 100; i++) asked[i] = ChunkPos.m_45589_(here.f_45578_ - 5 + i % 10, here.f_45579_ - 5 + i / 10);
            asked[100] = farChunk;
            BlueprintsNetwork.CHANNEL.sendToServer(new MapColumnsRequestMessage(asked));
            s.tick(1);
            // 101 chunks at 64 per message arrive as one full message of 64 and one of 37.
            assertEquals(List.of(64, 37), got.stream().map(m -> m.chunks().size()).toList());
            List<MapColumnsMessage.Chunk> answered = got.stream().flatMap(m -> m.chunks().stream()).toList();
            assertEquals(101, answered.stream().mapToLong(MapColumnsMessage.Chunk::pos).distinct().count());
            MapColumnsMessage.Chunk own = answered.stream().filter(c -> c.pos() == here.m_45588_()).findFirst().orElseThrow();
            assertEquals(63, own.heights()[0]);
            // Index 100, the last answer, is expected to be the far chunk and to be known.
            assertTrue(answered.get(100).known());

            TestSession.withConfig("server", "table.mapServerRadius = 256\n", () -> {
                got.clear();
                BlueprintsNetwork.CHANNEL.sendToServer(new MapColumnsRequestMessage(new long[] {here.m_45588_(), farChunk}));
                s.tick(1);
                assertTrue(got.get(0).chunks().get(0).known());
                // The far chunk lies 320 blocks east, beyond a radius of 256, so only the player's
                // own chunk is known.
                assertFalse(got.get(0).chunks().get(1).known(), "beyond table.mapServerRadius");
            });

            TestSession.withConfig("server", "table.mapServerData = false\n", () -> {
                got.clear();
                BlueprintsNetwork.CHANNEL.sendToServer(new MapColumnsRequestMessage(new long[] {here.m_45588_()}));
                s.tick(1);
                assertFalse(got.get(0).chunks().get(0).known(), "table.mapServerData off");
            });
        } finally {
            // Restores the captured handler so later tests receive map messages as before.
            MapColumnsMessage.clientHandler = client;
        }
    }
}
