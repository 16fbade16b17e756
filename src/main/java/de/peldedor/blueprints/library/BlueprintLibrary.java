/*
 * Keeps an in-memory map from blueprint id to Blueprint, which reload rebuilds from packaged
 * resources first and the server's capture folder second. The resulting listing is then sent to
 * players. All access to the map goes through synchronized static methods, so a reader never sees
 * a half-rebuilt map. Builtin ids take the form builtin:namespace:name and file ids file:fileName;
 * save returns an id in the same form that reload assigns.
 */
package de.peldedor.blueprints.library;

import com.mojang.logging.LogUtils;

import de.peldedor.blueprints.network.BlueprintListMessage;
import de.peldedor.blueprints.network.BlueprintsNetwork;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * The server-side registry of all blueprints: builtin structure resources
 * (the {@code blueprints/} resource folder) plus player captures saved as
 * {@code .nbt} files under {@code blueprints/} in the server directory.
 * Reloaded on server start, on player login and after every capture; saved
 * file names pass through {@link #sanitize}.
 */
public final class BlueprintLibrary {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Resource path prefix for packaged blueprints; its length is also used to cut the prefix off
     * resource paths in reload.
     */
    private static final String RESOURCE_DIR = "blueprints";

    public static final String FOLDER = "blueprints";
    /** LinkedHashMap keeps the list order stable across reloads. */
    private static final Map<String, Blueprint> BLUEPRINTS = new LinkedHashMap<>();

    private BlueprintLibrary() {}

    public static synchronized @Nullable Blueprint get(String id) {
        return BLUEPRINTS.get(id);
    }

    public static synchronized List<Blueprint.Info> infos() {
        return BLUEPRINTS.values().stream().map(Blueprint::info).toList();
    }

    public static Path folder(MinecraftServer server) {
        return server.m_6237_().toPath().resolve(FOLDER);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        reload(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Reloading on each login picks up files added to the folder since start; the fresh
        // listing goes only to this player.
        reload(player.f_8924_);
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new BlueprintListMessage(infos()));
    }

    public static synchronized void reload(MinecraftServer server) {
        HolderGetter<Block> blocks = server.m_206579_().m_255025_(Registries.f_256747_);
        // Builds into a local map and swaps it in at the end, so if reload throws before the swap
        // the previous map stays in place; entries that fail to parse are only logged and skipped.
        Map<String, Blueprint> loaded = new LinkedHashMap<>();
        Map<ResourceLocation, Resource> resources = server.m_177941_().m_214159_(
                RESOURCE_DIR, rl -> rl.m_135815_().endsWith(".nbt"));
        // Sorting by resource location makes builtin order stable, and since file entries are
        // added afterwards, builtins come first.
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            ResourceLocation rl = entry.getKey();
            // Strips the folder prefix and the .nbt suffix: blueprints/house/small.nbt in
            // namespace example gives name house/small and id builtin:example:house/small.
            String name = rl.m_135815_().substring(RESOURCE_DIR.length() + 1,
                    rl.m_135815_().length() - 4);
            String id = "builtin:" + rl.m_135827_() + ":" + name;
            try (InputStream in = entry.getValue().m_215507_()) {
                loaded.put(id, BlueprintFormat.read(NbtIo.m_128939_(in), blocks, id, name, true));
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Could not load blueprint {}", rl, e);
            }
        });
        Path folder = folder(server);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                // Only .nbt files directly inside the folder are loaded, in file name order.
                files.filter(p -> p.getFileName().toString().endsWith(".nbt"))
                        .sorted(Comparator.comparing(Path::getFileName))
                        .forEach(file -> {
                    String fileName = file.getFileName().toString();
                    String name = fileName.substring(0, fileName.length() - 4);
                    // The id keeps the full file name, extension included, matching the id save
                    // returns.
                    String id = "file:" + fileName;
                    try {
                        loaded.put(id, BlueprintFormat.read(NbtIo.m_128937_(file.toFile()), blocks, id, name, false));
                    } catch (IOException | RuntimeException e) {
                        LOGGER.warn("Could not load blueprint file {}", file, e);
                    }
                });
            } catch (IOException e) {
                LOGGER.warn("Could not list {}", folder, e);
            }
        }
        BLUEPRINTS.clear();
        BLUEPRINTS.putAll(loaded);
        LOGGER.info("{}: {} blueprints loaded", "architectblueprints", BLUEPRINTS.size());
    }

    public static synchronized String save(MinecraftServer server, String requestedName,
                                           CompoundTag structure) throws IOException {
        Path folder = folder(server);
        Files.createDirectories(folder);
        String base = sanitize(requestedName);
        Path file = folder.resolve(base + ".nbt");
        // A taken name gets a counter suffix: with house.nbt present the file becomes house-2.nbt,
        // then house-3.nbt; the class lock keeps two saves through this method from picking the
        // same name.
        for (int i = 2; Files.exists(file); i++) {
            file = folder.resolve(base + "-" + i + ".nbt");
        }
        NbtIo.m_128944_(structure, file.toFile());
        // The reload picks up the new file, and every player then receives the updated listing.
        reload(server);
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new BlueprintListMessage(infos()));
        return "file:" + file.getFileName();
    }

    /** Keeps letters (any script), digits, underscores and dashes; everything
     *  else becomes underscores. */
    static String sanitize(String name) {
        // After trimming, each run of disallowed characters collapses into one underscore, so "My
        // House!" becomes "My_House_"; the result is then capped at 48 characters.
        String cleaned = name.trim().replaceAll("[^\\p{L}\\p{N}_-]+", "_");
        if (cleaned.length() > 48) cleaned = cleaned.substring(0, 48);
        // An empty or underscore-only result, such as from "!!!", falls back to the name
        // blueprint.
        return cleaned.isEmpty() || cleaned.chars().allMatch(c -> c == '_') ? "blueprint" : cleaned;
    }
}
