// Stand-in for Minecraft 1.20.1: the client. One instance with the font, the GUI-scaled window (854x480), options, the game folder, the renderers and, once joined to the integrated server, the local player, the client level and the connection; the start boots it, joins, ticks (client tick events, the open screen, the render hooks once per tick) and leaves.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.File;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import org.lwjgl.glfw.GLFW;
import net.minecraftforge.client.event.InputEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.core.BlockPos;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.fml.loading.FMLPaths;

public class Minecraft {
    /** The GUI-scaled size of the window. */
    public static final int GUI_WIDTH = 854, GUI_HEIGHT = 480;
    /** ON_OSX: false here. */
    public static final boolean f_91002_ = false;
    private static final Minecraft INSTANCE = new Minecraft();

    /** font */
    public final Font f_91062_ = new Font();
    /** screen: the open screen, or null in game. */
    @Nullable
    public Screen f_91080_;
    /** player: the local player while in a world. */
    @Nullable
    public LocalPlayer f_91074_;
    /** level: the client level while in a world. */
    @Nullable
    public ClientLevel f_91073_;
    /** levelRenderer */
    public final LevelRenderer f_91060_ = new LevelRenderer();
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** options */
    public final Options f_91066_ = new Options();
    /** gameDirectory: FMLPaths.GAMEDIR (read again at boot). */
    public File f_91069_ = FMLPaths.GAMEDIR.get().toFile();
    /** hitResult: what the crosshair points at (the block in reach), or null outside a world. */
    @Nullable
    public HitResult f_91077_;

    private final Window window = new Window(GUI_WIDTH, GUI_HEIGHT);
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager.m_119430_());
    private final EntityRenderDispatcher entityRenderer = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final RenderTarget mainTarget = new RenderTarget();
    private final BlockColors blockColors = new BlockColors();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final Camera camera = new Camera();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable private UUID connecting;
    private final Queue<LevelChunk> loadedChunks = new ConcurrentLinkedQueue<>();
    @Nullable private MinecraftServer integratedServer;
    @Nullable private ClientPacketListener connection;
    private float partialTick = 1.0F;
    private int mouseX, mouseY;

    private Minecraft() {
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    // ---- screens ----

    /** setScreen: the old screen is removed, the new one initialised at the GUI size (854x480 here). */
    public void m_91152_(@Nullable Screen screen) {
        Screen old = f_91080_;
        if (old != null) old.m_7861_();
        // Minecraft turns a null screen into the title screen outside a world, or the death screen
        // for a dead player; here null stays null.
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.m_85445_(), window.m_85446_());
    }

    // ---- parts ----

    /** getWindow */
    public Window m_91268_() { return window; }

    /** getModelManager */
    public ModelManager m_91304_() { return modelManager; }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() { return entityRenderer; }

    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers; }

    /** getTextureManager */
    public TextureManager m_91097_() { return textureManager; }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() { return mainTarget; }

    /** getBlockColors */
    public BlockColors m_91298_() { return blockColors; }

    /** getSoundManager */
    public SoundManager m_91106_() { return soundManager; }

    /** getLanguageManager */
    public LanguageManager m_91102_() { return languageManager; }

    /** getFrameTime: the partial tick of the frame (frames are drawn at the end of a tick here, so 1). */
    public float m_91296_() { return partialTick; }

    /** getSingleplayerServer: the integrated server while in a single-player world. */
    @Nullable
    public MinecraftServer m_91092_() { return integratedServer; }

    /** getCurrentServer: the multiplayer server's entry; null in single-player. */
    @Nullable
    public ServerData m_91089_() { return null; }

    /** getConnection: the connection to the server while in a world. */
    @Nullable
    public ClientPacketListener m_91403_() { return connection; }

    /** Runs the task on the game thread, at the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The camera the level is drawn from (at the local player's eyes). */
    public Camera camera() { return camera; }

    /** Where the mouse is on the GUI, passed to the open screen's render. */
    public void setMouseInternal(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    // ---- host steps ----

    /**
     * Opens the connection for the player with this UUID before the server logs it in: what the
     * server sends it meanwhile is handled at the first client tick after the join.
     */
    public void connectInternal(UUID playerId) {
        connecting = playerId;
    }

    /** The UUID of the player being connected and not yet joined, or null. */
    @Nullable
    public UUID connectingInternal() { return f_91074_ == null ? connecting : null; }

    /** Boots the client: no world, no screen, the game folder FMLPaths.GAMEDIR. Returns the instance. */
    public static Minecraft bootInternal() {
        Minecraft mc = INSTANCE;
        mc.f_91069_ = FMLPaths.GAMEDIR.get().toFile();
        mc.f_91069_.mkdirs();
        mc.tasks.clear();
        return mc;
    }

    /**
     * Joins the integrated server as {@code player}: a client level over the server's overworld (its chunks, block
     * entities and entities), a local player with the same name and UUID, a connection; posts ChunkEvent.Load for
     * every chunk already loaded (chunks loaded later are posted at the next client tick).
     */
    public void joinInternal(MinecraftServer server, ServerPlayer player) {
        if (f_91073_ != null) leaveInternal();
        integratedServer = server;
        ClientLevel level = new ClientLevel(this, player.m_284548_());
        f_91073_ = level;
        f_91074_ = new LocalPlayer(this, level, player.m_36316_());
        f_91074_.setId(player.getId());
        connection = new ClientPacketListener(this);
        f_91074_.syncFrom(player);
        loadedChunks.clear();
        player.m_284548_().m_7726_().addLoadListener(chunk -> {
            if (f_91073_ == level) loadedChunks.add(chunk);
        });
        for (LevelChunk chunk : player.m_284548_().m_7726_().loadedChunks()) {
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        }
        updateHitResult();
    }

    /** The server player the local player stands for, or null. */
    @Nullable
    public ServerPlayer serverPlayer() {
        if (integratedServer == null || f_91074_ == null) return null;
        return integratedServer.m_6846_().m_11259_(f_91074_.m_20148_());
    }

    /**
     * One client tick: ClientTickEvent START, queued tasks, the local player synced from the server (inventory, position,
     * look, game mode), chunk load events, the crosshair target, the open screen's tick, ClientTickEvent END; then one
     * frame: RenderLevelStageEvent (AFTER_TRANSLUCENT_BLOCKS) and RenderGuiOverlayEvent.Post (hotbar) while in a world,
     * and the open screen's render.
     */
    public void tickInternal() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        runTasks();
        ServerPlayer sp = serverPlayer();
        if (f_91074_ != null && sp != null) f_91074_.syncFrom(sp);
        ClientLevel level = f_91073_;
        for (LevelChunk chunk; (chunk = loadedChunks.poll()) != null; ) {
            if (level != null) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
        }
        updateHitResult();
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        renderInternal();
    }

    /** One frame: the level stage and HUD hooks while in a world, then the open screen. */
    public void renderInternal() {
        GuiGraphics graphics = new GuiGraphics(renderBuffers.m_110104_());
        if (f_91073_ != null && f_91074_ != null) {
            camera.setPosition(new Vec3(f_91074_.m_20185_(), f_91074_.m_20186_() + LocalPlayer.EYE_HEIGHT, f_91074_.m_20189_()));
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    new PoseStack(), camera));
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, VanillaGuiOverlay.HOTBAR.type()));
        }
        if (f_91080_ != null) f_91080_.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** Leaves the world: posts ClientPlayerNetworkEvent.LoggingOut, closes the screen, drops the player, level and connection. */
    public void leaveInternal() {
        connecting = null;
        if (f_91073_ == null && f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        runTasks();
        m_91152_(null);
        f_91074_ = null;
        f_91073_ = null;
        f_91077_ = null;
        connection = null;
        integratedServer = null;
        loadedChunks.clear();
    }

    // ---- host input (what the mouse and keyboard do) ----

    /**
     * A right click with the main hand: posts InteractionKeyMappingTriggered; unless a listener
     * cancels it, uses the targeted block on the client and the server (Block.m_6227_), and when
     * the server's block does nothing with it, uses the held item on the block (a block item
     * places its block) or, aiming at nothing, uses the item.
     */
    public void useInternal() {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true))) return;
        ServerPlayer sp = serverPlayer();
        if (f_91074_ == null || sp == null) return;
        updateHitResult();
        // Only the main hand is tried; Minecraft tries the off hand as well when the main hand
        // gives no result.
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (f_91077_ instanceof BlockHitResult hit && hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.m_82425_();
            BlockState clientState = f_91073_.m_8055_(pos);
            clientState.m_60734_().m_6227_(clientState, f_91073_, pos, f_91074_, hand, hit);
            Level level = sp.m_9236_();
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_().m_6227_(state, level, pos, sp, hand, hit) != InteractionResult.PASS) return;
            ItemStack stack = sp.m_21120_(hand);
            if (stack.m_41720_() instanceof BlockItem item) item.place(new BlockPlaceContext(sp, hand, stack, hit));
        } else {
            f_91074_.m_21120_(hand).m_41720_().m_7203_(f_91073_, f_91074_, hand);
            sp.m_21120_(hand).m_41720_().m_7203_(sp.m_9236_(), sp, hand);
        }
    }

    /** The mouse wheel: posts MouseScrollingEvent; unless cancelled, moves the hotbar selection. */
    public void scrollInternal(double delta) {
        if (MinecraftForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(delta))) return;
        ServerPlayer sp = serverPlayer();
        if (sp == null || delta == 0) return;
        Inventory inv = sp.m_150109_();
        inv.setSelected(Math.floorMod(inv.selected() - (int) Math.signum(delta), 9));
    }

    /** A key press, repeat or release (GLFW action): held or released for the shift/control/alt tests, then to the open screen, else as InputEvent.Key with the key mappings. */
    public void keyInternal(int key, int action) {
        InputConstants.setKeyDown(key, action != GLFW.GLFW_RELEASE);
        if (f_91080_ != null) {
            // Scancode and modifiers are always 0, and releases are dropped; Minecraft passes a
            // release to keyReleased.
            if (action != GLFW.GLFW_RELEASE) f_91080_.m_7933_(key, 0, 0);
            return;
        }
        // A key repeat queues no click here, unlike Minecraft, which clicks the mappings on every
        // press and repeat.
        KeyMapping.set(InputConstants.Type.KEYSYM.m_84895_(key), action != GLFW.GLFW_RELEASE);
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, action, 0));
    }

    /** Runs every task queued by execute so far. */
    public void runTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            task.run();
        }
    }

    private void updateHitResult() {
        LocalPlayer p = f_91074_;
        // Only blocks are targeted; Minecraft's GameRenderer.pick also targets entities in reach.
        f_91077_ = p == null ? null : p.m_19907_(p.m_7500_() ? 5.0 : 4.5, partialTick, false);
    }
}
