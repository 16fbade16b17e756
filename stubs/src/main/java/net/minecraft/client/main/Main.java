// Stand-in for Minecraft 1.20.1: the client's main class. Here it does the host's part of a start: loads the @Mod class, starts the integrated server with one player and a joined client, ticks, saves and stops.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.simple.SimpleChannel;

public class Main {
    public static final String PLAYER_NAME = "Player";

    /** One session: the constructed mod, the integrated server, its logged-in player and the joined client. */
    public record Session(String modId, MinecraftServer server, ServerPlayer player, Minecraft client) {
        /** Ticks the server, then the client, n times. */
        public void tick(int n) {
            for (int i = 0; i < n; i++) {
                server.tickInternal();
                client.tickInternal();
            }
        }

        /** Leaves the world, saves and stops the server. */
        public void stop() {
            client.leaveInternal();
            server.saveInternal();
            server.stopInternal();
        }
    }

    /** Arguments: the number of ticks (default 100). The run folder is {@code run}. */
    public static void main(String[] args) {
        // Reads a bare tick count; the real client's main parses named options such as --gameDir
        // instead.
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        Session session = start(Path.of("run"));
        session.tick(1);
        step("client received " + String.join(", ", SimpleChannel.clientReceived()));
        session.tick(ticks - 1);
        step("ran " + ticks + " ticks");
        session.stop();
        step("world saved to " + session.server().worldPath() + ", server stopped");
    }

    /** Loads the mod and starts a single-player world in {@code runDir}, its client joined. */
    public static Session start(Path runDir) {
        System.setProperty("mod.gameDir", runDir.toAbsolutePath().toString());
        FMLJavaModLoadingContext loader = FMLJavaModLoadingContext.get();
        List<Class<?>> mods = FMLJavaModLoadingContext.findModClasses();
        // Exactly one mod is accepted here, where Forge loads any number of them.
        if (mods.size() != 1) throw new IllegalStateException("Expected one @Mod class, found " + mods);
        String modId = mods.get(0).getAnnotation(Mod.class).value();
        loader.constructMod(mods.get(0));
        step("constructed mod " + modId + " (" + mods.get(0).getName() + ")");

        IEventBus modBus = loader.getModEventBus();
        loader.fireRegistration();
        step("registration events fired");
        modBus.post(new FMLCommonSetupEvent());
        modBus.post(new FMLClientSetupEvent());
        step("common and client setup");
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        modBus.post(keys);
        step(keys.getMappings().size() + " key mappings registered");
        loader.fireCreativeTabs();
        step("creative tabs filled");
        ModLoadingContext.get().loadConfigs();
        step("configs loaded");

        Minecraft client = Minecraft.bootInternal();
        MinecraftServer server = new MinecraftServer(runDir);
        server.setSingleplayerOwner(PLAYER_NAME);
        server.startInternal();
        step("integrated server started, world " + server.worldPath());

        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        client.connectInternal(id);
        ServerPlayer player = server.loginInternal(PLAYER_NAME, id);
        Item blueprint = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(modId, "blueprint"));
        player.m_150109_().setItem(player.m_150109_().selected(), new ItemStack(blueprint));
        client.joinInternal(server, player);
        step("player " + PLAYER_NAME + " logged in holding " + BuiltInRegistries.f_257033_.m_7981_(blueprint));
        return new Session(modId, server, player, client);
    }

    private static void step(String what) {
        System.out.println("[host] " + what);
    }
}
