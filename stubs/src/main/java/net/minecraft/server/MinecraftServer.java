// Stand-in for Minecraft 1.20.1: MinecraftServer, the (integrated) server. Owns the run folder and the world folder, the overworld, the player list, permissions and the single-player owner; runs the tick loop and posts the lifecycle, tick, login/logout and data-pack sync events.
package net.minecraft.server;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    /** The overworld's dimension key. */
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    private final Path serverDir;
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable private StructureTemplateManager structureManager;
    @Nullable private String singleplayerOwner;
    private volatile boolean running;
    private int tickCount;

    /** A server in the run folder FMLPaths.GAMEDIR, world in {@code <run>/world}. */
    public MinecraftServer() {
        this(FMLPaths.GAMEDIR.get());
    }

    /** A server in this run folder, world in {@code <run>/world}; FMLPaths.GAMEDIR follows the folder. */
    public MinecraftServer(Path runDir) {
        this(runDir, "world");
    }

    public MinecraftServer(Path runDir, String worldName) {
        this.serverDir = runDir.toAbsolutePath().normalize();
        this.worldPath = serverDir.resolve(worldName).normalize();
        System.setProperty("mod.gameDir", serverDir.toString());
    }

    // ---- folders ----

    /** The run folder. */
    public Path serverDir() { return serverDir; }

    /** The world folder. */
    public Path worldPath() { return worldPath; }

    /** getServerDirectory: the run folder. */
    public File m_6237_() { return serverDir.toFile(); }

    /** getWorldPath: a place inside the world folder (ROOT is the folder itself). */
    public Path m_129843_(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    /** getWorldData: the world's settings; its name is the world folder's name. */
    public WorldData m_129910_() {
        String name = worldPath.getFileName().toString();
        return () -> name;
    }

    // ---- levels, players, data ----

    /** overworld. */
    public ServerLevel m_129783_() { return overworld(); }

    public ServerLevel overworld() {
        ServerLevel level = levels.get(OVERWORLD);
        // Only the overworld is ever created here, lazily on first call; in the game the server
        // makes every level while loading the world, so the nether and the end exist there, but
        // m_129880_ gives null for them here.
        if (level == null) {
            level = new ServerLevel(this, OVERWORLD);
            levels.put(OVERWORLD, level);
        }
        return level;
    }

    /** getLevel: the level of a dimension, or null when the server has none. */
    @Nullable
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        if (OVERWORLD.equals(dimension)) return overworld();
        return levels.get(dimension);
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        overworld();
        return List.copyOf(levels.values());
    }

    /** getPlayerList. */
    public PlayerList m_6846_() { return playerList; }

    /** getResourceManager: the data on the class path. */
    public ResourceManager m_177941_() { return resourceManager; }

    /** getStructureManager. */
    public StructureTemplateManager m_236738_() {
        if (structureManager == null) structureManager = new StructureTemplateManager(resourceManager);
        return structureManager;
    }

    /** registryAccess. */
    public RegistryAccess.Frozen m_206579_() { return RegistryAccess.BUILTIN; }

    /** getTickCount: ticks run since the start. */
    public int m_129921_() { return tickCount; }

    /** isRunning: started and not yet stopping. */
    public boolean m_130010_() { return running; }

    // ---- permissions ----

    /** Names the single-player owner (an operator with level 4). */
    public void setSingleplayerOwner(@Nullable String name) { this.singleplayerOwner = name; }

    /** isSingleplayerOwner. */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerOwner != null && singleplayerOwner.equals(profile.getName());
    }

    /** A profile's permission level: 4 for the single-player owner, else its operator level (0 for none). */
    public int permissionLevel(GameProfile profile) {
        return m_7779_(profile) ? 4 : playerList.opLevel(profile);
    }

    // ---- tasks ----

    /** Queues a task for the server thread; it runs at the next tick (or in managedBlock). */
    public void execute(Runnable task) { tasks.add(task); }

    /** managedBlock: runs queued tasks until the condition holds. */
    public void m_18701_(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            Runnable task = tasks.poll();
            if (task != null) task.run();
            else LockSupport.parkNanos(100_000L);
        }
    }

    /** Runs every task queued so far. */
    public void runPendingTasks() {
        // Only the tasks queued before the call run; a task queued by one of them waits for the
        // next call. The game's runAllTasks keeps polling until the queue is empty.
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    // ---- lifecycle ----

    /** Starts the server: creates the overworld and posts ServerStarting and ServerStarted. */
    public void startInternal() {
        ServerLifecycleHooks.setCurrentServer(this);
        overworld();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        running = true;
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One server tick: ServerTickEvent START, queued tasks, the level ticks, ServerTickEvent END. */
    public void tickInternal() {
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        runPendingTasks();
        for (ServerLevel level : m_129785_()) level.tickInternal();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** Saves every level's data, and level.dat (name, time, data version), under the world folder. */
    public void saveInternal() {
        for (ServerLevel level : m_129785_()) level.saveInternal();
        CompoundTag data = new CompoundTag();
        data.m_128359_("LevelName", worldPath.getFileName().toString());
        data.m_128356_("Time", tickCount);
        data.m_128405_("DataVersion", SharedConstants.m_183709_().m_183476_().m_193006_());
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", data);
        try {
            Files.createDirectories(worldPath);
            NbtIo.m_128944_(root, worldPath.resolve("level.dat").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot save " + worldPath, e);
        }
    }

    /** Stops the server: ServerStopping, every player logged out, levels saved, ServerStopped. */
    public void stopInternal() {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        running = false;
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) logoutInternal(player);
        runPendingTasks();
        saveInternal();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }

    // ---- players ----

    /**
     * Logs a player in: creates it in the overworld at the spawn point, adds it to the
     * level and the player list, syncs the data packs to it (OnDatapackSyncEvent) and posts PlayerLoggedInEvent.
     */
    public ServerPlayer loginInternal(String name, UUID id) {
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level, new GameProfile(id, name));
        BlockPos spawn = level.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0f, 0.0f);
        level.m_7967_(player);
        playerList.add(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs a player out: PlayerLoggedOutEvent, then it leaves the player list and its level. */
    public void logoutInternal(ServerPlayer player) {
        if (playerList.m_11259_(player.m_20148_()) != player) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        playerList.remove(player);
        player.disconnect();
        player.m_146870_();
    }

    /** A data-pack reload: posts OnDatapackSyncEvent for every player at once (player null). */
    public void reloadInternal() {
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, null));
    }
}
