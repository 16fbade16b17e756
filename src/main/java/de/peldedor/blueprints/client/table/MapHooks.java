package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.network.MapColumnsMessage;
import de.peldedor.blueprints.table.MapColumns;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Static entry points for map events from the rest of the client.
 */
public final class MapHooks {

    private MapHooks() {
    }

    /** A chunk entered client memory. */
    public static void chunkLoaded(int cx, int cz) {
        MapCache.get().chunkLoaded(cx, cz);
    }

    /**
     * Keeps the map following the current level and, while no planning table
     * is open, samples changed chunks on a small time budget.
     */
    public static void clientTick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        MapCache.get().follow(mc.f_91073_);
        if (!(mc.f_91080_ instanceof PlanningTableScreen)) {
            // Sampling pauses while the planning table is open, so that screen gets the frame
            // time.
            LodStore.get().tick(400_000L); // ~0.4 ms
        }
    }

    /**
     * Server-vs-client self-check: renders the same columns through
     * {@link LodColors} once with the server's sent data and once with
     * client-sampled data and compares the colours of the columns whose
     * heights agree.
     */
    public static String colourParity(MapColumnsMessage.Chunk wire, LevelChunk clientChunk) {
        // The biome registry comes from the client chunk's level, so the server's biome ids are
        // read against the client's registry.
        Registry<Biome> registry = clientChunk.m_62953_()
                .m_9598_()
                .m_175515_(Registries.f_256952_);
        MapColumns.Sample server = LodStore.fromWire(wire, registry);
        MapColumns.Sample local = MapColumns.sample(clientChunk);
        int n = 0, max = 0;
        long sum = 0;
        int mismatchedColumns = 0;
        Set<String> biomes = new TreeSet<>();
        int bx = clientChunk.m_7697_().m_45604_(), bz = clientChunk.m_7697_().m_45605_();
        for (int i = 0; i < 256; ++i) {
            // A column counts as mismatched only when the heights differ; columns unknown on both
            // sides are skipped without counting.
            if (local.heights[i] == -32768
                    || server.heights[i] != local.heights[i]) {
                mismatchedColumns += local.heights[i] == server.heights[i] ? 0 : 1;
                continue;
            }
            int x = bx + (i & 15), z = bz + (i >> 4);
            int a = LodColors.color(server.tops[i], server.biomes[i], server.water[i], x, server.heights[i], z);
            int b = LodColors.color(local.tops[i], local.biomes[i], local.water[i], x, local.heights[i], z);
            // Compares the low three bytes (blue, green, red in packed RGB) one channel at a time;
            // the mean is divided by 3n.
            for (int shift = 0; shift <= 16; shift += 8) {
                int d = Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff));
                max = Math.max(max, d);
                sum += d;
            }
            // Biome names come only from the client sample, and only for columns that were
            // compared.
            local.biomes[i].m_203543_()
                    .ifPresent(k -> biomes.add(k.m_135782_().m_135815_()));
            ++n;
        }
        return String.format(Locale.ROOT,
                "columns %d, height mismatches %d, max diff %d, mean diff %.2f, biomes %s",
                n, mismatchedColumns, max, n == 0 ? 0.0 : (double) sum / (3.0 * n), biomes);
    }

    /** Disconnect: stop following any level. */
    public static void loggedOut() {
        MapCache.get().follow(null);
    }
}
