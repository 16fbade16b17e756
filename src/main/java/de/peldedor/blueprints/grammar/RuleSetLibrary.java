package de.peldedor.blueprints.grammar;

import com.mojang.logging.LogUtils;

import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.RuleSetListMessage;
import de.peldedor.blueprints.terraform.TerrainRuleSets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * All rule sets by id: the built-ins and the sets saved on the server. Clients
 * receive the whole library and replace theirs with it ({@link #applySync}).
 *
 * <p>On the server the built-ins are the {@code rulesets/} data resources, the saved sets are
 * {@code <id>.json} files under {@code rulesets/} in the server directory. Loaded on server
 * start and on every login, reloaded after every save.
 */
public final class RuleSetLibrary {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String RESOURCE_DIR = "rulesets";

    public static final String FOLDER = "rulesets";

    /** LinkedHashMap keeps the listing order stable. */
    private static final Map<String, RuleSet> SETS = new LinkedHashMap<>();
    /**
     * Guarded by the class lock together with SETS; replace() swaps both in one synchronized
     * block.
     */
    private static final Set<String> BUILTIN_IDS = new LinkedHashSet<>();

    private RuleSetLibrary() {}

    /**
     * All readers take the class lock that replace() holds, so none sees SETS cleared but not yet
     * refilled.
     */
    public static synchronized @Nullable RuleSet get(String id) {
        return SETS.get(id);
    }

    /** The sets of one kind ("building", "style", "path", "fence", "terrain"), in library order. */
    public static synchronized List<RuleSet> ofKind(String kind) {
        return SETS.values().stream().filter(s -> kind.equals(s.kind())).toList();
    }

    public static synchronized boolean isBuiltin(String id) {
        return BUILTIN_IDS.contains(id);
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
        // The reload comes before the send, so the joining player receives the files as they are
        // now.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Reloaded on every login, so files dropped into the folder appear without a restart.
        reload(player.f_8924_);
        // Only the joining player gets the list here; save() is what pushes it to everyone.
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                RuleSetListMessage.of(all()));
    }

    /** Loads the built-ins and the saved sets; a set that fails to load is logged and skipped. */
    public static void reload(MinecraftServer server) {
        // Built apart from SETS and swapped in by replace() at the end, so readers keep the old
        // library while files are read.
        Map<String, RuleSet> loaded = new LinkedHashMap<>();
        Map<ResourceLocation, Resource> resources = server.m_177941_().m_214159_(
                RESOURCE_DIR, rl -> rl.m_135815_().endsWith(".json"));
        // Sorting by resource location gives a stable listing order.
        resources.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            try (InputStream in = entry.getValue().m_215507_()) {
                RuleSet set = RuleSet.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // Two resources with the same id: the later one in sorted order wins, and the id
                // keeps the position of its first appearance.
                loaded.put(set.id(), set);
            } catch (IOException e) {
                LOGGER.warn("Could not read rule set {}", entry.getKey(), e);
            } catch (RuleSetException e) {
                LOGGER.warn("Rule set {} is invalid: {}", entry.getKey(), e.errors());
            }
        });
        // Taken before the folder is read, so only the data resources count as built-ins.
        Set<String> builtinIds = new LinkedHashSet<>(loaded.keySet());
        Path folder = folder(server);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.filter(p -> p.getFileName().toString().endsWith(".json"))
                        .sorted(Comparator.comparing(Path::getFileName))
                        .forEach(file -> {
                    try {
                        RuleSet set = RuleSet.parse(Files.readString(file, StandardCharsets.UTF_8));
                        // A built-in cannot be replaced by a file; save() refuses such ids too.
                        if (builtinIds.contains(set.id())) {
                            LOGGER.warn("Rule set file {} reuses the built-in id {}; skipped", file, set.id());
                        } else {
                            // Two files with the same id: the later file name in sorted order
                            // wins.
                            loaded.put(set.id(), set);
                        }
                    } catch (IOException e) {
                        LOGGER.warn("Could not read rule set file {}", file, e);
                    } catch (RuleSetException e) {
                        LOGGER.warn("Rule set file {} is invalid: {}", file, e.errors());
                    }
                });
            } catch (IOException e) {
                // A folder that cannot be listed still leaves the built-ins loaded.
                LOGGER.warn("Could not list {}", folder, e);
            }
        }
        // Also reached when the folder is missing, which leaves only the built-ins.
        replace(loaded.values(), builtinIds);
        // The total counts built-ins and saved sets together.
        LOGGER.info("{}: {} rule sets loaded ({} built-in)", "architectblueprints", loaded.size(), builtinIds.size());
    }

    /**
     * Validates and stores a rule set as {@code <id>.json} in the server's folder (replacing an
     * earlier save of the same id), reloads and sends the library to all players.
     *
     * @return the problems found, empty when saved
     */
    public static List<String> save(MinecraftServer server, String json) {
        RuleSet set;
        try {
            set = RuleSet.parse(json);
        } catch (RuleSetException e) {
            // An invalid document is reported back and nothing is written.
            return e.errors();
        }
        // Parsing already holds the id to a-z, 0-9 and _, so it is safe as a file name.
        if (isBuiltin(set.id())) {
            return List.of("id: " + set.id() + " is a built-in rule set");
        }
        try {
            Path folder = folder(server);
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(set.id() + ".json"), set.json(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Could not save rule set {}", set.id(), e);
            return List.of("io: " + e.getMessage());
        }
        // The reload re-reads every file, so the saved set goes through the same checks as at
        // server start.
        reload(server);
        // Sent to all players, unlike the login path, so every open client sees the new set.
        BlueprintsNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), RuleSetListMessage.of(all()));
        return List.of();
    }

    /**
     * Copied under the lock, so the message is built from one consistent state of the library.
     */
    private static synchronized List<RuleSet> all() {
        return List.copyOf(SETS.values());
    }

    /**
     * Replaces the library with the server's sets. A set that fails to parse is logged and
     * skipped, so one bad set does not block the others.
     */
    public static void applySync(List<String> jsons, List<String> builtinIds) {
        // Parsed before taking the lock, so readers are not held up by parsing.
        List<RuleSet> sets = new ArrayList<>();
        for (String json : jsons) {
            try {
                sets.add(RuleSet.parse(json));
            } catch (RuleSetException e) {
                LOGGER.warn("Rule set from the server not usable: {}", e.errors());
            }
        }
        replace(sets, builtinIds);
    }

    private static void replace(Collection<RuleSet> sets, Collection<String> builtinIds) {
        // Clearing and refilling both collections in one block keeps SETS and BUILTIN_IDS
        // consistent for readers.
        synchronized (RuleSetLibrary.class) {
            SETS.clear();
            // With a duplicate id the later set wins. Built-in ids are taken as given, even for
            // ids whose set failed to parse.
            for (RuleSet set : sets) SETS.put(set.id(), set);
            BUILTIN_IDS.clear();
            BUILTIN_IDS.addAll(builtinIds);
        }
        // Runs after the lock is released, so the terrain sets update slightly after the library
        // becomes visible.
        TerrainRuleSets.syncFrom(sets);
    }
}
