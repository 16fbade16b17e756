package de.peldedor.blueprints.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.client.table.MapHooks;
import de.peldedor.blueprints.client.table.PlanningTableScreen;
import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.PlaceBlueprintMessage;

import javax.annotation.Nullable;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.lwjgl.glfw.GLFW;

/**
 * the interaction model: while a blueprint is held the ghost of its selected page follows the
 * targeted block, sneak + wheel cycles pages, right-click pins the ghost and a second right-click
 * places it, sneak + right-click unpins
 */
public final class BlueprintsClient {

    private static final String CATEGORY = "key.categories.architectblueprints";

    static final KeyMapping ROTATE = key("rotate", GLFW.GLFW_KEY_R);
    static final KeyMapping FORWARD = key("forward", GLFW.GLFW_KEY_UP);
    static final KeyMapping BACK = key("back", GLFW.GLFW_KEY_DOWN);
    static final KeyMapping LEFT = key("left", GLFW.GLFW_KEY_LEFT);
    static final KeyMapping RIGHT = key("right", GLFW.GLFW_KEY_RIGHT);
    static final KeyMapping UP = key("up", GLFW.GLFW_KEY_PAGE_UP);
    static final KeyMapping DOWN = key("down", GLFW.GLFW_KEY_PAGE_DOWN);

    // drops accidental double fires of the use key
    private static final long CLICK_COOLDOWN_MS = 250;
    private static long lastClick;

    private BlueprintsClient() {}

    public static void init() {
        // Key mappings have to be registered on the mod bus, while the input and render listeners
        // go on the Forge bus.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterKeyMappingsEvent event) -> {
            for (KeyMapping key : new KeyMapping[] {ROTATE, FORWARD, BACK, LEFT, RIGHT, UP, DOWN}) {
                event.register(key);
            }
        });
        MinecraftForge.EVENT_BUS.addListener(BlueprintsClient::onScroll);
        MinecraftForge.EVENT_BUS.addListener(BlueprintsClient::onInteract);
        MinecraftForge.EVENT_BUS.addListener(BlueprintsClient::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(BlueprintsClient::onKey);
        MinecraftForge.EVENT_BUS.addListener(PreviewRenderer::onRenderLevel);
        MinecraftForge.EVENT_BUS.addListener(BlueprintHud::onRenderGui);
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                ClientBlueprints.clear());
        // Only client chunk loads reach MapHooks; chunks loaded in an integrated server's level
        // are left out.
        MinecraftForge.EVENT_BUS.addListener((ChunkEvent.Load event) -> {
            if (event.getLevel() instanceof ClientLevel) {
                MapHooks.chunkLoaded(event.getChunk().m_7697_().f_45578_, event.getChunk().m_7697_().f_45579_);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END) {
                MapHooks.clientTick();
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> MapHooks.loggedOut());
        // The test hooks are loaded reflectively so the normal code never links those classes; a
        // missing hook fails the startup.
        if (Boolean.getBoolean("architect.uitest")) {
            try {
                Class.forName("de.peldedor.blueprints.gametest.UiSmokeTest").getMethod("init").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (Boolean.getBoolean("architect.docshots")) {
            try {
                Class.forName("de.peldedor.blueprints.gametest.DocShots").getMethod("init").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static KeyMapping key(String name, int glfwKey) {
        return new KeyMapping("key.architectblueprints." + name, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM.m_84895_(glfwKey), CATEGORY);
    }

    static boolean holdingBlueprint() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_21205_().m_41720_() instanceof BlueprintItem;
    }

    // sneak + wheel cycles the pages; without sneak the hotbar scrolls as usual
    private static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // The hotbar is left alone while a screen is open, when the wheel is not moved, or without
        // sneak.
        if (mc.f_91080_ == null && holdingBlueprint() && mc.f_91074_.m_6144_()
                && event.getScrollDelta() != 0.0) {
            // Scrolling up moves to the previous page, so a positive delta steps back by one.
            ClientBlueprints.scroll(event.getScrollDelta() > 0 ? -1 : 1);
            event.setCanceled(true);
        }
    }

    /**
     * right click with a blueprint: the shape page opens the planning table, the measure page
     * measures the targeted block, any other page pins the preview and places it on the next click
     */
    private static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isUseItem() && holdingBlueprint()) {
            // The event is cancelled before the cooldown check, so even a dropped double click
            // never reaches vanilla item use.
            event.setCanceled(true);
            event.setSwingHand(false);
            long now = System.currentTimeMillis();
            // Two clicks within 250 ms count as one; lastClick is only updated by clicks that are
            // accepted.
            if (now - lastClick < CLICK_COOLDOWN_MS) return;
            lastClick = now;
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            boolean sneaking = player.m_6144_();
            if (ClientBlueprints.onShapePage()) {
                Minecraft.m_91087_().m_91152_(new PlanningTableScreen(InteractionHand.MAIN_HAND));
                return;
            }
            if (ClientBlueprints.onMeasurePage()) {
                MeasureTool.click(sneaking, targetedBlock());
                return;
            }
            Blueprint.Info info = ClientBlueprints.selectedInfo();
            if (info == null) return; // nothing to place
            // Sneak on a blueprint page only unpins, it never places.
            if (sneaking) {
                ClientBlueprints.pinned = null; // free cycle again
            } else if (ClientBlueprints.pinned == null) {
                // This can store null when nothing is aimed at, and then the next click tries to
                // pin again instead of placing.
                ClientBlueprints.pinned = previewOrigin(); // first click: arm this spot
            } else {
                BlueprintsNetwork.CHANNEL.sendToServer(
                        new PlaceBlueprintMessage(
                                info.id(), ClientBlueprints.pinned, ClientBlueprints.quarterTurns));
                // After placing, the ghost follows the aim again.
                ClientBlueprints.pinned = null;
            }
        }
    }

    /** the mappings are handled in onKey, their queued clicks are only drained here */
    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (KeyMapping key : new KeyMapping[] {ROTATE, FORWARD, BACK, LEFT, RIGHT, UP, DOWN}) {
            // Queued clicks are consumed even though they go unused, so presses do not pile up in
            // the mappings while onKey acts on the raw events.
            while (key.m_90859_()) {
                // drained
            }
        }
    }

    /**
     * rotation fires once per press, movement also repeats while a key is held down
     */
    private static void onKey(InputEvent.Key event) {
        // Both PRESS and REPEAT get past this check; REPEAT is what makes held movement keys
        // repeat.
        if (event.getAction() == GLFW.GLFW_RELEASE) return;
        Minecraft mc = Minecraft.m_91087_();
        // only in game, holding a blueprint on a blueprint page
        if (mc.f_91080_ != null || mc.f_91074_ == null
                || !holdingBlueprint() || ClientBlueprints.onToolPage()) {
            return;
        }
        InputConstants.Key key = InputConstants.m_84827_(event.getKey(), event.getScanCode());
        if (ROTATE.isActiveAndMatches(key)) {
            // orientation only, the page selection lives on sneak + wheel
            if (event.getAction() == GLFW.GLFW_PRESS) {
                // floorMod keeps the turn count in 0 to 3, so four presses bring it back to the
                // start.
                ClientBlueprints.quarterTurns = Math.floorMod(ClientBlueprints.quarterTurns + 1, 4);
            }
            return;
        }
        // movement is relative to the facing, so facing south and stepping forward builds south
        Direction facing = mc.f_91074_.m_6350_();
        KeyMapping[] movement = {FORWARD, BACK, LEFT, RIGHT, UP, DOWN};
        Direction[] directions = {
            facing,
            facing.m_122424_(),
            facing.m_122428_(),
            facing.m_122427_(),
            Direction.UP,
            Direction.DOWN
        };
        for (int i = 0; i < movement.length; i++) {
            if (movement[i].isActiveAndMatches(key)) {
                move(directions[i]);
                return;
            }
        }
    }

    /** nudges the preview one block, pinning first so the very first press already moves */
    private static void move(Direction direction) {
        if (ClientBlueprints.pinned == null) {
            ClientBlueprints.pinned = previewOrigin();
        }
        // Pinning fails when no block is aimed at and nothing is pinned, and then the press does
        // nothing.
        if (ClientBlueprints.pinned != null) {
            ClientBlueprints.pinned = ClientBlueprints.pinned.m_121945_(direction);
        }
    }

    /** dev/screenshot hook: the current preview transform */
    public static String devPreviewState() {
        return "pinned " + (ClientBlueprints.pinned == null ? "-" : ClientBlueprints.pinned.m_123344_())
                + " turns " + ClientBlueprints.quarterTurns + " toolPage " + ClientBlueprints.onToolPage();
    }

    @Nullable
    static BlockPos previewOrigin() {
        if (ClientBlueprints.pinned != null) {
            return ClientBlueprints.pinned; // pinned: the ghost stays where it was armed
        }
        BlockHitResult hit = pick();
        // The ghost starts in the block next to the hit face, the one a placed block would fill,
        // and not in the hit block itself.
        return hit == null ? null : hit.m_82425_().m_121945_(hit.m_82434_());
    }

    @Nullable
    static BlockPos targetedBlock() {
        BlockHitResult hit = pick();
        return hit == null ? null : hit.m_82425_();
    }

    /** config-bounded pick of the targeted block */
    @Nullable
    private static BlockHitResult pick() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return null;
        // Fluids are not picked (false); anything other than a block hit counts as no target.
        HitResult hit = mc.f_91074_.m_19907_(BlueprintsConfig.PREVIEW_REACH.get(), mc.m_91296_(), false);
        return hit instanceof BlockHitResult block && hit.m_6662_() == HitResult.Type.BLOCK ? block : null;
    }
}
