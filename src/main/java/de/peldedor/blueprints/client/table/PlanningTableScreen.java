/*
 * Runs the planning table screen: a map or gallery stage on the left, an inspector column on the
 * right and a node strip at the bottom, with one tab per TableMode. The table state comes from the
 * item in the given hand, while a PathEditor, TerraformEditor and StructureEditor share one
 * MapView and TerrainMap and report their edits back through refreshInspector. Input passes from
 * the widgets to the strip, the gallery, the tilt slider and the compass, then to the active
 * editor or to BUILD's measuring points, and otherwise pans or tilts the map. Edits go to the
 * server as TableActionMessage or PathActionMessage; the tick compares the item's tag with the
 * copy taken at sending and adopts the server's state only if nothing changed locally in between.
 * Static fields carry the mode, node, gallery sources and chips across openings, and public uiTest
 * methods plus a frame-time bench drive the screen from outside.
 */
package de.peldedor.blueprints.client.table;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import de.peldedor.blueprints.client.ClientBlueprints;
import de.peldedor.blueprints.client.spawn.EntityDesignerScreen;
import de.peldedor.blueprints.client.spawn.SpawnGhosts;
import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetException;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.grammar.path.PathRuleSets;
import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.kit.KitClient;
import de.peldedor.blueprints.kit.KitIndex;
import de.peldedor.blueprints.kit.PieceRef;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.PathActionMessage;
import de.peldedor.blueprints.network.RuleSetSaveMessage;
import de.peldedor.blueprints.network.TableActionMessage;
import de.peldedor.blueprints.path.FenceNetworks;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.spawn.SpawnContext;
import de.peldedor.blueprints.table.TableState;
import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.TerraformClientState;
import de.peldedor.blueprints.terraform.TerrainRuleSet;
import de.peldedor.blueprints.terraform.TerrainRuleSets;
import de.peldedor.blueprints.terraform.TerrainTool;
import de.peldedor.blueprints.terraform.worldgen.WorldGenClientState;
import de.peldedor.blueprints.terraform.worldgen.WorldGenEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

/**
 * The planning table: the map on the left, the inspector on the right and the
 * node strip at the bottom, one tab per mode.
 */
public class PlanningTableScreen extends Screen {
    /**
     * Outer spacing in pixels: the map and strip start MARGIN from the left edge, the inspector
     * ends MARGIN from the right, and the same value is passed to the paper background.
     */
    private static final int MARGIN = 8;
    /**
     * Band above the stage for the title, the mode tabs and the buttons at MARGIN + 1; the map's
     * top is passed as HEADER + 8 and the inspector's contents start at HEADER + 30.
     */
    private static final int HEADER = 30;
    /**
     * Height of the node strip, which sits MARGIN above the bottom edge; m_7856_ subtracts it,
     * HEADER and 24 pixels of gaps to get the map height.
     */
    private static final int STRIP_HEIGHT = 46;

    /** Ring radius of a point marker, in screen pixels. */
    private static final int POINT_RADIUS = 5;

    /**
     * Width of the tilt and zoom panel in the map's top-right corner; drawHint also subtracts it
     * so the hint plate stops short of the panel.
     */
    private static final int TILT_PANEL_W = 128;

    /**
     * Remembered mode and selection per mode. Static, so a freshly opened
     * screen lands where the last one was left.
     */
    private static TableMode lastMode = TableMode.BUILD;
    /**
     * Last selected node per mode, written by m_7856_ and switchMode and read when a screen opens
     * or the mode changes; a mode with no entry starts on the first node of its chain.
     */
    private static final java.util.Map<TableMode, TableNode> LAST_NODES =
            new java.util.EnumMap<>(TableMode.class);
    /** Gallery sources, remembered across openings. */
    private static Gallery.Source buildingSource = Gallery.Source.PELDEDOR;
    /**
     * Gallery source of the PATHS template gallery; buildingSource plays the same role for BUILD,
     * and fillGallery picks between the two by mode.
     */
    private static Gallery.Source pathSource = Gallery.Source.PELDEDOR;
    /** Last gallery style filter, shared between modes. */
    @Nullable private static String styleFilter;
    /**
     * Hand whose item stack holds the table state and the path networks; the table and path
     * messages all name it so the server works on the same stack.
     */
    private final InteractionHand hand;
    /**
     * Working copy of the table state: edited in place by the inspector and the map clicks,
     * replaced by its cleared form on a reset, and replaced by the server's version in the tick
     * when an answer arrives.
     */
    private TableState state;
    /**
     * Active tab; m_7856_ copies it into lastMode so the next screen opens on the same tab.
     */
    private TableMode mode;
    /**
     * Set by send and cleared by the tick once the item's tag differs from itemTagWhenSent, which
     * is taken as the server's answer.
     */
    private boolean awaitingServer;
    @Nullable
    private CompoundTag itemTagWhenSent;

    /**
     * Height and colour data around the view centre, shared with the three editors and used by
     * groundAt and MapView.toWorld to turn screen clicks into blocks.
     */
    private final TerrainMap terrain = new TerrainMap();
    /**
     * 3D mesh of the surrounding world; renderFrame hands it the current mode's result overrides
     * on each frame.
     */
    private final WorldMesh world = new WorldMesh();
    /** Zoom from which the world mesh shows the editors' results. */
    private static final float WORLD_MESH_MIN_ZOOM = 1.2F;
    /**
     * Camera of the map, shared with the editors: centre, zoom, yaw, tilt, reference height and
     * the screen rectangle set in m_7856_.
     */
    private final MapView view = new MapView();
    private final NodeStrip strip = new NodeStrip();
    /**
     * Card grid that replaces the map on gallery nodes; m_7856_ gives it the map's rectangle.
     */
    private final Gallery gallery = new Gallery();

    /** Mesh of the current BUILD preview; the rebuild key is the plan's own save. */
    private final LiveMesh planMesh = new LiveMesh();
    @Nullable
    private CompoundTag lastPlanKey;

    /**
     * Editor of the current path network; TERRAFORM's network tools route their clicks, drags,
     * wheel and keys through it as well.
     */
    private final PathEditor paths;

    /**
     * Editor of the terraform tool, its points and its preview; it receives the path editor so
     * network tools can work on its network.
     */
    private final TerraformEditor terra;

    /**
     * Material bills per mode, built against this screen; the OUTPUT nodes show them and the tick
     * polls them for changes.
     */
    private final Bills bills = new Bills(this);

    /**
     * The guarded wipe actions: a button arms, a second click executes.
     * Timing out disarms.
     */
    @Nullable
    private String armedType;
    /**
     * Time in milliseconds at which armedType was armed; armed treats the action as live for ten
     * seconds after it.
     */
    private long armedAt;

    /** The bill's disclosure: all materials or only the missing ones. */
    private boolean showAllMaterials;

    /**
     * Job version seen by the last output-node poll in the tick; a different value triggers
     * m_232761_.
     */
    private int lastJobVersion = -1;
    @Nullable
    private MaterialBill lastBill;

    /**
     * Editor of the structure kit assembly shown on the STRUCTURES tab.
     */
    private final StructureEditor structures;

    /** Gallery source of the structures tab, remembered across openings. */
    private static Gallery.Source structureSource = Gallery.Source.VANILLA;
    /** Namespace filter of the structures gallery, "" = all. */
    private static String structureChip = "";
    /**
     * Last kit status and index seen by the tick, compared by identity: a new object from
     * KitClient counts as a change.
     */
    @Nullable private Object lastKitStatus;
    @Nullable private Object lastKitIndex;
    /**
     * Source and chip of the terraform gallery; the chip holds a style id under PELDEDOR, a
     * category under VANILLA and a namespace under MODS, and "" shows everything.
     */
    private static Gallery.Source terraformSource = Gallery.Source.PELDEDOR;
    private static String terraformChip = "";

    /** Last terraform status seen by the tick. */
    @Nullable
    private Object lastStatus;

    /**
     * Result version of the terraform editor seen by the last tick; a different version also
     * triggers the TERRAFORM refresh.
     */
    private int lastResultVersion;

    /**
     * Node highlighted in the strip and shown in the inspector; m_7856_ moves it to a relative
     * when the chain no longer contains it.
     */
    private TableNode selected;
    /**
     * Pixel offset of the inspector contents; node picks set it to 0, and m_7856_ and the wheel
     * keep it within the content height.
     */
    private int inspectorScroll;
    /**
     * Height of the inspector contents as returned by TableInspector.build; the scrollbar and the
     * scroll limit derive from it.
     */
    private int inspectorContent;
    /**
     * Width of the right column, recomputed in m_7856_ from the screen width; 168 only holds until
     * the first layout.
     */
    private int inspectorWidth = 168;
    /** A child screen (the entity designer, the rule editor) is open on top of ours. */
    private boolean childOpen;

    /** The map resources were closed on removal and must reopen on the next init. */
    private boolean resourcesClosed;

    /**
     * Index in state.points of the marker being dragged, or -1 when no marker is held.
     */
    private int draggingPoint = -1;
    /**
     * Top of the status line, written by drawHint just above the controls line and read by
     * drawStatus later in the same frame.
     */
    private int statusY;
    /**
     * Drag flags set by a click on the map or the slider; m_7979_ tests the slider first, then
     * tilting, then panning, and m_6348_ clears all three.
     */
    private boolean panning;
    private boolean tilting;
    private boolean draggingTiltSlider;

    /**
     * Name field built by the inspector; act trims its text into the action's name and the key
     * handler routes keys to it while it has focus. Null until the inspector sets one.
     */
    private EditBox nameBox;

    /**
     * Opens on the node remembered for the last mode.
     */
    public PlanningTableScreen(InteractionHand hand) {
        this(hand, null);
    }

    /** Opens the BUILD mode on its OUTPUT node. */
    public static PlanningTableScreen atOutput(InteractionHand hand) {
        // lastMode is written before construction because the constructor copies it into mode.
        lastMode = TableMode.BUILD;
        return new PlanningTableScreen(hand, TableNode.OUTPUT);
    }

    /**
     * Reads the table state and the path network from the stack in hand, wires the three editors
     * to the shared view and terrain, then picks the start node and centres the map.
     */
    PlanningTableScreen(InteractionHand hand, @Nullable TableNode startNode) {
        super(Component.m_237115_("table.architectblueprints.title"));
        this.hand = hand;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        ItemStack stack = player.m_21120_(hand);
        this.state = TableState.of(stack);
        this.mode = lastMode;
        this.paths = new PathEditor(view, terrain, PathNetwork.of(stack));
        // Editor changes reported through onChange call refreshInspector, so the inspector follows
        // edits made on the map.
        this.paths.onChange(this::refreshInspector);
        // When the network kind changes, the editor asks loadNetwork for the incoming network and
        // hands the outgoing one to leaveNetwork, which keeps it for the session.
        this.paths.kindSwitching(this::loadNetwork, this::leaveNetwork);
        // The terraform editor is built after the path editor because it takes it as an argument.
        this.terra = new TerraformEditor(view, terrain, paths);
        this.terra.onChange(this::refreshInspector);
        this.structures = new StructureEditor(view, terrain);
        this.structures.onChange(this::refreshInspector);
        // chain() reads mode and state, so both are assigned first; an explicit start node, such
        // as OUTPUT from atOutput, wins over the remembered one.
        this.selected = startNode != null ? startNode
                : LAST_NODES.getOrDefault(mode, chain().get(0));
        // PATHS with nodes centres on its first node; otherwise the map centres on the anchor, and
        // without an anchor on the player. The + 0.5 puts the centre in the middle of the block.
        if (mode == TableMode.PATHS && !paths.network().nodes.isEmpty()) {
            PathNetwork.Node first = paths.network().nodes.get(0);
            view.centerX = first.pos().m_123341_() + 0.5;
            view.centerZ = first.pos().m_123343_() + 0.5;
        } else {
            view.centerX = state.anchor != null ? state.anchor.m_122646_().m_123341_() + 0.5 : player.m_20185_();
            view.centerZ = state.anchor != null ? state.anchor.m_122646_().m_123343_() + 0.5 : player.m_20189_();
        }
        // Reference height of the projection, taken from the player; the uiTestZoom hooks move it
        // later.
        view.referenceY = player.m_20186_();
    }

    /**
     * The chain takes the state as well as the mode, so the nodes of one mode can differ between
     * states.
     */
    private List<TableNode> chain() {
        return TableNode.chain(mode, state);
    }

    /**
     * Lays out the screen: reopens resources closed on removal, sizes the inspector, repairs the
     * selected node, positions map, strip and gallery, adds the tab and button widgets, fills the
     * gallery on gallery nodes and builds the inspector with its scroll limit.
     */
    @Override
    protected void m_7856_() {
        // Reaching this means no child screen covers this one any more, so the next removal may
        // close the map resources again.
        childOpen = false;
        // After m_7861_ closed terrain, meshes and editors, they reopen here; nulling lastPlanKey,
        // marking the paths edited and invalidating the terraform preview make the plan mesh and
        // both previews build again.
        if (resourcesClosed) {
            resourcesClosed = false;
            terrain.reopen();
            lastPlanKey = null;
            paths.edited();
            terra.invalidatePreview();
        }
        // A third of f_96543_, with 168 and 240 passed as the limits: a 600-pixel-wide screen
        // gives 200, a 1200-pixel one 240.
        inspectorWidth = Mth.m_14045_(f_96543_ / 3, 168, 240);
        // A node missing from the new chain falls back to its nearest relative.
        List<TableNode> chain = chain();
        // Example: a chain without DETAIL moves a DETAIL selection to PARAMS, a chain without
        // PARAMS moves it to SHAPE, and if that relative is missing too the first node is taken.
        if (!chain.contains(selected)) {
            selected = switch (selected) {
                case SHAPE, PATTERN, DETAIL -> TableNode.PARAMS;
                case PARAMS -> TableNode.SHAPE;
                default -> chain.get(0);
            };
            if (!chain.contains(selected)) {
                selected = chain.get(0);
            }
        }
        // Recorded on each layout so a later screen or a later switch back to this mode starts on
        // this node.
        LAST_NODES.put(mode, selected);
        lastMode = mode;

        // Example: with f_96543_ 600 and inspectorWidth 200, rightEdge is 384, so the map gets x 8
        // and a width argument of 376; its height argument is f_96544_ minus 100, i.e. 16 + HEADER
        // + STRIP_HEIGHT + 8.
        int rightEdge = f_96543_ - MARGIN - inspectorWidth - 8;
        view.bounds(MARGIN, HEADER + 8, rightEdge - 8, f_96544_ - 16 - HEADER - STRIP_HEIGHT - 8);
        // The strip spans the full width minus both margins and sits MARGIN above the bottom edge.
        strip.bounds(MARGIN, f_96544_ - MARGIN - STRIP_HEIGHT, f_96543_ - MARGIN * 2, STRIP_HEIGHT);
        strip.nodes(chain);
        // The gallery covers the map's rectangle exactly, so the two can swap on the stage.
        gallery.bounds(view.x, view.y, view.width, view.height);

        // Mode tabs beside the title, then the reset and creatures buttons.
        int tabsX = MARGIN + f_96547_.m_92895_(f_96539_.getString().toUpperCase()) + 8 + 10;
        Component creatures = Component.m_237115_("table.architectblueprints.creatures");
        int creaturesW = f_96547_.m_92852_(creatures) + 14;
        Component resetLabel = Component.m_237115_("table.architectblueprints.reset_all");
        Component resetConfirm = Component.m_237115_("table.architectblueprints.reset_all.confirm");
        int resetW = f_96547_.m_92852_(resetLabel) + 12;
        // Tabs take what is left after the right margin, 4 pixels, the creatures and reset buttons
        // and two 6-pixel gaps, plus a 6-pixel gap before the reset button.
        int tabsW = f_96543_ - MARGIN - 4 - tabsX - creaturesW - 6 - resetW - 6;
        // The segmented control reads the mode through the supplier and reports picks to
        // switchMode, which ignores a pick of the current mode.
        m_142416_(new BlueprintWidgets.Segmented<>(
                tabsX, MARGIN + 1, tabsW, 14, Arrays.asList(TableMode.values()),
                () -> mode, this::switchMode, TableMode::title));
        // The armed state is read once per layout; arm and the tick's timeout both call m_232761_,
        // so the label and tooltip can switch between the plain and the confirm text.
        boolean resetArmed = armed(RESET_ALL);
        BlueprintWidgets.Button reset = m_142416_(new BlueprintWidgets.Button(
                tabsX + tabsW + 6, MARGIN + 1, resetW, 14,
                resetArmed ? resetConfirm : resetLabel,
                () -> {
                    // A second click within ten seconds runs the reset, the first only arms it;
                    // disarm comes first so the button shows its plain label afterwards.
                    if (armed(RESET_ALL)) {
                        disarm();
                        resetAll();
                    } else {
                        arm(RESET_ALL);
                    }
                }));
        reset.m_257544_(Tooltip.m_257550_(Component.m_237115_(resetArmed
                ? "table.architectblueprints.reset_all.confirm_tooltip"
                : "table.architectblueprints.reset_all.tooltip")));
        // Creatures button, 6 pixels right of the reset button.
        m_142416_(new BlueprintWidgets.Button(tabsX + tabsW + 6 + resetW + 6, MARGIN + 1, creaturesW, 14,
                creatures, this::openCreatures));

        // Cards are rebuilt on each layout of a gallery node, so source and chip changes show once
        // m_232761_ runs.
        if (galleryShown()) {
            fillGallery();
        }

        int inspectorLeft = f_96543_ - MARGIN - inspectorWidth;
        int inspectorTop = HEADER + 30;
        int inspectorBottom = view.y + view.height - 4;
        // The inspector adds its widgets through add and returns the height of its contents, which
        // bounds the scroll.
        inspectorContent = new TableInspector(this, state, selected).build(
                inspectorLeft + 6, inspectorTop, inspectorWidth - 12, inspectorBottom, inspectorScroll);
        // Example: content 500 and a visible height of 300 allow 200 pixels of scroll; an offset
        // of 260 left from a taller node drops to 200 and m_232761_ is called with the corrected
        // value.
        int maxScroll = Math.max(0, inspectorContent - (inspectorBottom - inspectorTop));
        if (inspectorScroll > maxScroll) {
            inspectorScroll = maxScroll;
            m_232761_();
        }
    }

    /** Widget factory for the inspector's section renderers. */
    <T extends AbstractWidget> T add(T widget) {
        // Lets TableInspector register widgets through m_142416_, which is protected in Screen.
        return m_142416_(widget);
    }

    /**
     * Called by the inspector when it builds a name field; act and the key handler read it
     * afterwards.
     */
    void setNameBox(EditBox box) {
        this.nameBox = box;
    }

    TableMode mode() {
        return mode;
    }

    PathEditor paths() {
        return paths;
    }

    TerraformEditor terra() {
        return terra;
    }

    StructureEditor structures() {
        return structures;
    }

    /** World block overrides of the current mode's result. */
    private Map<Long, BlockState> resultOverrides() {
        // PATHS shows the path result; TERRAFORM shows its result unless the height-difference
        // view is on; other modes pass an empty map so the world mesh shows the plain world.
        if (mode == TableMode.PATHS) {
            return paths.resultOverrides();
        }
        if (mode == TableMode.TERRAFORM && !TerraformEditor.showHeightDiff) {
            return terra.resultOverrides();
        }
        return Map.of();
    }

    /** The world mesh shows the result once zoomed in and there is a result. */
    private boolean worldShowsResult() {
        // When true, drawMap skips the PATHS and TERRAFORM editor meshes because the world mesh
        // already contains their result.
        return view.zoom >= WORLD_MESH_MIN_ZOOM && world.hasOverrides();
    }

    MaterialBill bill() {
        // Bill of the current mode; the OUTPUT inspector and the tick read it.
        return bills.get(mode);
    }

    boolean billPending() {
        return bills.pending();
    }

    /** True while the named guarded action waits for its second click. */
    boolean armed(String type) {
        // type must not be null. Example: armed at t, the action is live at t + 9 999 ms and
        // expired at t + 10 000 ms; arming another type replaces the first.
        return type.equals(armedType) && System.currentTimeMillis() - armedAt < 10_000;
    }

    /** Arms a guarded action: the next click goes through. */
    void arm(String type) {
        // Only one action can be armed at a time; a new type overwrites the old one and restarts
        // the ten seconds.
        armedType = type;
        armedAt = System.currentTimeMillis();
        BlueprintWidgets.click(0.8f);
        m_232761_();
    }

    void disarm() {
        // Clears only the type; armedAt stays but is ignored while armedType is null.
        armedType = null;
    }

    boolean showAllMaterials() {
        return showAllMaterials;
    }

    void toggleShowAllMaterials() {
        showAllMaterials = !showAllMaterials;
        m_232761_();
    }

    /** Whether the selected node is a mode's OUTPUT node. */
    private boolean onOutputNode() {
        // The OUTPUT nodes of BUILD, PATHS, TERRAFORM and STRUCTURES; the tick polls the job and
        // the bill only while one of them is selected.
        return selected == TableNode.OUTPUT || selected == TableNode.PATH_OUTPUT
                || selected == TableNode.TF_OUTPUT || selected == TableNode.ST_OUTPUT;
    }

    /**
     * The networks of the other kinds, kept for the session so switching the
     * kind does not lose them.
     */
    private final java.util.EnumMap<PathNetwork.Kind, PathNetwork> networks =
            new java.util.EnumMap<>(PathNetwork.Kind.class);

    /** Enclosure parameters. */
    int encloseOffset = 3;
    /**
     * Offset and rounding passed on to FenceNetworks.enclosePlan by encloseBuilding; uiTestEnclose
     * sets the offset.
     */
    boolean encloseRounded;

    /** Guarded wipe actions. */
    static final String RESET_ALL = "reset_all";
    /**
     * Keys for arm and armed; the first check in the tick only clears these two on timeout.
     */
    static final String CLEAR_MODE = "clear_mode";

    /**
     * State saved at sending; the tick accepts the server's state only while the local state still
     * equals it.
     */
    @Nullable
    private CompoundTag stateWhenSent;

    /**
     * Lookup order: the session map networks, filled by leaveNetwork and emptied by resets, then
     * the network of that kind stored on the held item, then a fresh one; a cached network keeps
     * edits the item does not have yet.
     */
    private PathNetwork loadNetwork(PathNetwork.Kind kind) {
        PathNetwork cached = networks.get(kind);
        if (cached != null) {
            return cached;
        }
        PathNetwork stored = PathNetwork.ofKind(
                Minecraft.m_91087_().f_91074_.m_21120_(hand), kind);
        if (stored != null) {
            return stored;
        }
        return freshNetwork(kind);
    }

    /**
     * A fresh FENCE network starts with the fence_wooden rule set; other kinds start without one.
     */
    private static PathNetwork freshNetwork(PathNetwork.Kind kind) {
        PathNetwork fresh = new PathNetwork();
        fresh.kind = kind;
        if (kind == PathNetwork.Kind.FENCE) {
            fresh.ruleSet = "fence_wooden";
        }
        return fresh;
    }

    /**
     * Resets every mode: the table state, all network kinds of the session,
     * the terraform and structure editors and the spawn ghosts; the server
     * clears its side too.
     */
    void resetAll() {
        // The table state is replaced by its cleared form before anything is sent.
        state = state.cleared();
        draggingPoint = -1;
        // The session cache is emptied first so it cannot hand back an old network on the next
        // kind switch; the editor then gets a fresh network of its current kind, marked saved so
        // closing does not send it.
        networks.clear();
        paths.replaceNetwork(freshNetwork(paths.network().kind));
        paths.markSaved();
        TerraformEditor.resetSession();
        terra.reset();
        structures.reset();
        SpawnGhosts.clear();
        // Derived meshes, bills and holograms are dropped before sending, so they do not show the
        // old plan while the server answers.
        dropDerived();
        // send stores the cleared state as stateWhenSent, so the server's answer can replace it if
        // nothing is edited in between.
        send(TableActionMessage.Action.RESET_ALL, "", BlockPos.f_121853_);
        BlueprintWidgets.click(0.5f);
        m_232761_();
    }

    /**
     * Clears the current mode only. BUILD keeps its source; TERRAFORM also
     * clears the river and canal networks when its tool draws on a network.
     */
    void clearMode() {
        // Each mode clears only its own data; all branches end in dropDerived below.
        switch (mode) {
            case BUILD -> {
                // BUILD keeps the chosen source and drops the rest of its state, then saves that
                // state to the server.
                TableState.Source source = state.source;
                state = state.cleared();
                state.source = source;
                draggingPoint = -1;
                send(TableActionMessage.Action.SAVE, "", BlockPos.f_121853_);
            }
            // PATHS clears the networks of all kinds, not just the one in the editor.
            case PATHS -> clearNetworks(EnumSet.allOf(PathNetwork.Kind.class));
            case TERRAFORM -> {
                // Whether the tool draws on a network is read before the terraform session and
                // editor are reset.
                boolean network = terra.usesNetwork();
                TerraformEditor.resetSession();
                terra.reset();
                if (network) {
                    clearNetworks(EnumSet.of(
                            PathNetwork.Kind.RIVER, PathNetwork.Kind.CANAL));
                }
            }
            case STRUCTURES -> structures.reset();
            default -> {
            }
        }
        // Runs for every mode, including the default branch that clears nothing else.
        dropDerived();
        BlueprintWidgets.click(0.5f);
        m_232761_();
    }

    /** Clears the given network kinds in the session, the editor and on the server. */
    private void clearNetworks(Set<PathNetwork.Kind> kinds) {
        // Removes the kinds from the session cache; the editor's network is replaced only when its
        // kind is among them, and is marked saved so no save message follows.
        kinds.forEach(networks::remove);
        if (kinds.contains(paths.network().kind)) {
            paths.replaceNetwork(freshNetwork(paths.network().kind));
            paths.markSaved();
        }
        // The kinds travel as one string of enum names joined by commas in the set's iteration
        // order; RIVER and CANAL give two names with one comma, an empty set gives "".
        StringBuilder names = new StringBuilder();
        for (PathNetwork.Kind k : kinds) {
            names.append(names.length() == 0 ? "" : ",").append(k.name());
        }
        send(TableActionMessage.Action.CLEAR_NETWORKS, names.toString(), BlockPos.f_121853_);
    }

    /** Drops every derived view: meshes, bills, world overrides, holograms. */
    private void dropDerived() {
        // lastPlanKey and lastBill are nulled with their caches, so drawPlanMesh requests a new
        // mesh and the tick counts the bill as changed.
        planMesh.clear();
        lastPlanKey = null;
        bills.reset();
        lastBill = null;
        world.setOverrides(Map.of());
        WorldHolograms.reset();
    }

    /** A network leaving the editor is kept and, if edited, saved on the server. */
    private void leaveNetwork(PathNetwork network) {
        // Cached under its own kind first, so a later loadNetwork of that kind returns this copy;
        // a save is sent only while the editor reports unsaved edits.
        networks.put(network.kind, network);
        if (paths.dirty()) {
            BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(
                    hand, network.save(), PathActionMessage.Action.SAVE));
            paths.markSaved();
        }
    }

    /**
     * Encloses the planned building with a fence network around its
     * perimeter, keeping the current fence settings when a fence is edited.
     */
    void encloseBuilding() {
        // Without an anchor there is no building position to enclose.
        if (state.anchor == null) {
            return;
        }
        PathNetwork current = paths.network();
        // Example: encloseOffset 3 asks for a fence around the plan's footprint at the anchor with
        // offset 3, rounded if encloseRounded is set.
        PathNetwork fence = FenceNetworks.enclosePlan(
                state.plan, state.anchor.m_122646_(), encloseOffset, encloseRounded);
        fence.kind = PathNetwork.Kind.FENCE;
        // When a fence is being edited, its rule set (if set), style and params carry over; from
        // any other kind the fence gets fence_wooden, the plan's style and no params.
        fence.ruleSet = current.kind == PathNetwork.Kind.FENCE && current.ruleSet != null
                ? current.ruleSet : "fence_wooden";
        fence.styleSet = current.kind == PathNetwork.Kind.FENCE
                ? current.styleSet : state.plan.style;
        fence.params.putAll(current.kind == PathNetwork.Kind.FENCE ? current.params : Map.of());
        // The network this replaces is kept first.
        if (current.kind != PathNetwork.Kind.FENCE) {
            leaveNetwork(current);
        }
        // A fence being edited is replaced without going through leaveNetwork, so the new
        // enclosure takes its place directly.
        paths.replaceNetwork(fence);
        BlueprintWidgets.click(1.5f);
    }

    /** Opens the entity designer with a spawn context taken from the current mode. */
    void openCreatures() {
        // Context priority: the terraform points of an area tool, then the path network when PATHS
        // is active or a network tool is picked and the network has edges, then the anchor; with
        // none of these the designer gets null.
        SpawnContext context = null;
        if (mode == TableMode.TERRAFORM && !terra.usesNetwork()
                && !terra.points().isEmpty()) {
            // The points are copied with List.copyOf, so later edits in the terraform editor do
            // not reach the designer's context.
            context = SpawnContext.area(
                    List.copyOf(terra.points()),
                    Area.Shape.AUTO);
        } else if ((mode == TableMode.PATHS || terra.usesNetwork())
                && !paths.network().edges.isEmpty()) {
            // A copy of the network, for the same reason.
            context = SpawnContext.network(paths.network().copy());
        } else if (state.anchor != null) {
            context = SpawnContext.point(state.anchor.m_122646_());
        }
        // Marks the child screen so m_7861_ keeps the map resources open while the designer covers
        // this screen.
        childOpen = true;
        EntityDesignerScreen.open(this, context);
    }

    /** Hands a river or canal network over to the terraformer with the matching tool. */
    void shapeWaterInTerraformer() {
        // CANAL networks get the terrain_canal tool, any other kind terrain_river.
        String tool = paths.network().kind == PathNetwork.Kind.CANAL
                ? "terrain_canal" : "terrain_river";
        TerrainRuleSet set = TerrainRuleSets.get(tool);
        // The mode switches before the tool is picked; an unknown tool id leaves the tool
        // unchanged, and TF_OUTPUT is selected either way.
        switchMode(TableMode.TERRAFORM);
        if (set != null) {
            terra.pickTool(set);
        }
        selectNode(TableNode.TF_OUTPUT);
    }

    private void switchMode(TableMode next) {
        // Picking the current tab does nothing, so the inspector scroll is kept.
        if (next == mode) {
            return;
        }
        // Each mode keeps its last node; PATHS selects its last network node.
        LAST_NODES.put(mode, selected);
        mode = next;
        // The new mode's remembered node, or the first of its chain, with the scroll back at the
        // top.
        selected = LAST_NODES.getOrDefault(mode, chain().get(0));
        inspectorScroll = 0;
        // Entering PATHS with nodes but no selected node selects the last node in the list.
        if (mode == TableMode.PATHS && !paths.network().nodes.isEmpty()
                && paths.selectedNode() == null) {
            PathNetwork.Node last = paths.network().nodes.get(paths.network().nodes.size() - 1);
            paths.select(last.id());
        }
        m_232761_();
    }

    void selectNode(TableNode node) {
        // Used by gallery clicks and shapeWaterInTerraformer to move on; the scroll restarts at
        // the top for the new node.
        selected = node;
        inspectorScroll = 0;
        BlueprintWidgets.click(0.8f);
        m_232761_();
    }

    /** An editor changed the model — the inspector follows. */
    void refreshInspector() {
        m_232761_();
    }

    /** The plan changed: constraints settle and the widgets rebuild. */
    void changed() {
        planEdited();
        m_232761_();
    }

    /** Same, while a slider is held: no widget rebuild. */
    void editedQuietly() {
        // Settles the plan without m_232761_, so a slider being held keeps its widget.
        planEdited();
    }

    private void planEdited() {
        // A wall source only takes roofs, buildings or a cone.
        if (state.source == TableState.Source.WALL && !state.plan.shape.isRoof()
                && state.plan.shape != Plan.Shape.BUILDING) {
            state.plan.shape = Plan.Shape.CONE;
        }
        // For a POINTS source the points are applied to the state first and the building rule
        // set's width and depth then follow.
        if (state.source == TableState.Source.POINTS) {
            state.applyPoints(Minecraft.m_91087_().f_91073_.m_46472_());
            fitBuildingToPoints();
        }
        // clamp runs last, so the values written by the point fit are brought into range as well.
        state.plan.clamp();
    }

    /**
     * A building rule set's width and depth parameters follow the measured
     * points, if the rule set has those parameters.
     */
    private void fitBuildingToPoints() {
        // Only a BUILDING shape with a known rule set and at least two points takes part; a single
        // point gives no size.
        Plan plan = state.plan;
        RuleSet set = plan.shape == Plan.Shape.BUILDING && plan.ruleSet != null
                ? RuleSetLibrary.get(plan.ruleSet) : null;
        if (set == null || state.points.size() < 2) {
            return;
        }
        // Example: with plan.width 12 and plan.depth 8 the params get width 12.0 and depth 8.0; a
        // rule set without these parameters is left alone.
        if (set.parameter("width") != null) {
            plan.params.put("width", (double) plan.width);
        }
        if (set.parameter("depth") != null) {
            plan.params.put("depth", (double) plan.depth);
        }
    }

    /** Gallery nodes — the map area becomes the gallery. */
    private boolean galleryShown() {
        // PATHS shows the gallery on its rule node only for networks that PathEditor.generated
        // accepts; otherwise that node keeps the map.
        return (mode == TableMode.BUILD && selected == TableNode.TEMPLATE)
                || (mode == TableMode.TERRAFORM && selected == TableNode.TF_TOOL)
                || (mode == TableMode.STRUCTURES && selected == TableNode.ST_KIT)
                || (mode == TableMode.PATHS && selected == TableNode.PATH_RULES
                && PathEditor.generated(paths.network()));
    }

    /**
     * The template gallery for buildings and paths: cards for the rule sets,
     * style chips on top.
     */
    private void fillGallery() {
        // TERRAFORM and STRUCTURES build their own galleries; BUILD and PATHS share the style
        // chips below and differ in their cards.
        if (mode == TableMode.TERRAFORM) {
            fillTerraformGallery();
            return;
        }
        if (mode == TableMode.STRUCTURES) {
            fillStructureGallery();
            return;
        }
        List<RuleSet> styles = RuleSetLibrary.ofKind("style");
        List<String> styleIds = new ArrayList<>();
        List<Component> styleNames = new ArrayList<>();
        // The first chip, id "", stands for all styles; the others follow the order of the style
        // rule sets from RuleSetLibrary.
        styleIds.add("");
        styleNames.add(Component.m_237115_("table.architectblueprints.gallery.all_styles"));
        for (RuleSet s : styles) {
            styleIds.add(s.id());
            styleNames.add(Component.m_237113_(s.name().get(TableNode.language())));
        }
        // A remembered style that no longer exists falls back to all styles instead of filtering
        // every card away.
        if (styleFilter != null && !styleIds.contains(styleFilter)) {
            styleFilter = null;
        }
        boolean building = mode == TableMode.BUILD;
        Gallery.Source source = building ? buildingSource : pathSource;
        // A picked source goes into the static field of the current mode; a picked chip is stored
        // as the filter, with "" stored as null.
        gallery.filters(source, styleIds, styleNames, styleFilter, picked -> {
            if (building) {
                buildingSource = picked;
            } else {
                pathSource = picked;
            }
            m_232761_();
        }, chosen -> {
            styleFilter = chosen.isEmpty() ? null : chosen;
            m_232761_();
        });
        // Only the PELDEDOR source has path and building cards. Other sources show an empty gallery
        // with a per-source "soon" message.
        if (source != Gallery.Source.PELDEDOR) {
            // Example: the VANILLA source shows the message whose key ends in soon_vanilla.
            gallery.cards(List.of(),
                    Component.m_237115_("table.architectblueprints.gallery.soon_"
                            + source.name().toLowerCase(Locale.ROOT)));
            return;
        }
        // Only the PELDEDOR source scrolls to the selected card, after real cards exist.
        gallery.cards(building ? buildingCards(styles) : pathCards(styles),
                Component.m_237115_("table.architectblueprints.gallery.empty"));
        gallery.revealSelected();
    }

    /**
     * Structure-kit gallery: the kits of one source as cards, filtered by
     * namespace chips; the badge shows the variant count or the recording state.
     */
    private void fillStructureGallery() {
        // Thumbnails that failed earlier get another try each time this gallery is built.
        Thumbnails.retryFailed();
        TableNode.language();
        // The client's kit index; while it holds no kits the empty message below becomes the
        // loading message.
        KitIndex index = KitClient.index();
        List<String> chipIds = new ArrayList<>();
        List<Component> chipNames = new ArrayList<>();
        chipIds.add("");
        chipNames.add(Component.m_237115_("table.architectblueprints.gallery.all_styles"));
        // A TreeSet, so the namespace chips come out sorted and without duplicates.
        Set<String> namespaces = new TreeSet<>();
        List<Gallery.Card> cards = new ArrayList<>();
        for (KitIndex.Kit kit : index.kits()) {
            // PELDEDOR also lists the user's own kits. VANILLA and MODS list only their own source.
            boolean match = switch (structureSource) {
                case VANILLA -> kit.source() == KitIndex.Source.VANILLA;
                case MODS -> kit.source() == KitIndex.Source.MOD;
                case PELDEDOR -> kit.source() == KitIndex.Source.PELDEDOR
                        || kit.source() == KitIndex.Source.USER;
            };
            if (!match) {
                continue;
            }
            // Namespaces are collected before the chip filter, so the chip row lists every
            // namespace of the source even while one chip is active.
            namespaces.add(kit.namespace());
            if (!structureChip.isEmpty() && !structureChip.equals(kit.namespace())) {
                continue;
            }
            // The start piece leads the card; without one, the first piece.
            KitIndex.Piece start = kit.pieces().stream()
                    .filter(KitIndex.Piece::start)
                    .findFirst()
                    .orElse(kit.pieces().isEmpty() ? null : kit.pieces().get(0));
            // The first variant renders; very large ones get no thumbnail.
            KitIndex.Variant variant = start == null
                    || start.variants().isEmpty() ? null : start.variants().get(0);
            PieceRef ref = start == null ? null
                    : new PieceRef(kit.id(), start.id(), 0);
            // Thumbnails need a piece and a variant and are skipped above 40 000 blocks; a kit
            // whose first variant has 50 000 blocks gets a card without a picture.
            boolean thumb = ref != null && variant != null && variant.blocks() <= 40000;
            // The thumbnail key joins the piece reference, the variant id and the block count with
            // |, so another variant or size yields another key.
            cards.add(new Gallery.Card(
                    kit.id(),
                    Component.m_237113_(StructureEditor.name(kit.name(),
                            StructureEditor.shortId(kit.id()))),
                    Component.m_237113_(kit.id() + "\n")
                            .m_7220_(kit.pending()
                                    ? Component.m_237115_(
                                            "table.architectblueprints.note.structures_recording_help")
                                    : Component.m_237110_(
                                            "table.architectblueprints.structures.kit_info",
                                            kit.pieces().size(), kit.variantCount())),
                    thumb ? "kit:" + ref + "|" + variant.id() + "|" + variant.blocks() : null,
                    thumb ? StructureEditor.thumbnailSource(ref,
                            variant.id() + "|" + variant.blocks()) : null,
                    List.of(new ItemStack(Items.f_42352_),
                            new ItemStack(Items.f_42353_)),
                    0,
                    kit.id().equals(StructureEditor.kitId),
                    () -> {
                        // A second click on the picked kit moves on to ST_START, but not while the
                        // kit is pending; any other click picks the kit.
                        if (kit.id().equals(StructureEditor.kitId) && !kit.pending()) {
                            // The kit is already picked: go on to the start piece.
                            selectNode(TableNode.ST_START);
                        } else {
                            structures.pickKit(kit);
                        }
                    },
                    kit.pending()
                            ? Component.m_237115_(
                                    StructureEditor.recording(kit.id())
                                            ? "table.architectblueprints.structures.badge_recording"
                                            : StructureEditor.captureFailure(kit.id()) != null
                                            ? "table.architectblueprints.structures.badge_failed"
                                            : "table.architectblueprints.structures.badge_pending")
                            : Component.m_237113_(kit.variantCount() + "×")));
        }
        // Chips are appended after the loop, since the namespaces are only known once all kits
        // were seen.
        for (String ns : namespaces) {
            chipIds.add(ns);
            chipNames.add(Component.m_237113_(ns));
        }
        // A remembered namespace the current source lacks falls back to all.
        if (!chipIds.contains(structureChip)) {
            structureChip = "";
        }
        // Changing the source also clears the chip, since namespaces differ between sources.
        gallery.filters(structureSource,
                Component.m_237115_("table.architectblueprints.terraform.mod"),
                chipIds, chipNames, structureChip, s -> {
                    structureSource = s;
                    structureChip = "";
                    m_232761_();
                }, c -> {
                    structureChip = c;
                    m_232761_();
                });
        // With no kits in the index at all the gallery reports loading; with kits that the filters
        // hide it reports empty.
        gallery.cards(cards, Component.m_237115_(
                index.kits().isEmpty() ? "table.architectblueprints.structures.loading"
                        : "table.architectblueprints.gallery.empty"));
        gallery.revealSelected();
    }

    /**
     * Terraformer gallery: the terrain tools with style chips, or the world
     * generation entries of vanilla or mods with category or mod chips.
     */
    private void fillTerraformGallery() {
        String lang = TableNode.language();
        List<String> chipIds = new ArrayList<>();
        List<Component> chipNames = new ArrayList<>();
        chipIds.add("");
        chipNames.add(Component.m_237115_("table.architectblueprints.gallery.all_styles"));
        List<Gallery.Card> cards = new ArrayList<>();
        Component empty = Component.m_237115_("table.architectblueprints.gallery.empty");
        Component chipLabel;
        // PELDEDOR lists the terrain tools with style chips; VANILLA and MODS list world
        // generation entries received from the server.
        if (terraformSource == Gallery.Source.PELDEDOR) {
            chipLabel = Component.m_237115_("table.architectblueprints.gallery.style");
            for (RuleSet s : RuleSetLibrary.ofKind("style")) {
                chipIds.add(s.id());
                chipNames.add(Component.m_237113_(s.name().get(lang)));
            }
            for (TerrainRuleSet set : TerrainRuleSets.all()) {
                // Style ids are brought to the style_ prefix, so "forest" and "style_forest" both
                // give "style_forest"; a tool without a style only shows under the all chip.
                String styleId = set.style == null ? null
                        : (set.style.startsWith("style_") ? set.style : "style_" + set.style);
                if (!terraformChip.isEmpty() && !terraformChip.equals(styleId)) {
                    continue;
                }
                RuleSet style = styleId == null
                        ? null : RuleSetLibrary.get(styleId);
                // Accent colour from the style's data; 0 without a style, without style data or
                // without an accent.
                int accent = style != null && style.style() != null
                        && style.style().accent() != null ? style.style().accent() : 0;
                // Tool cards have no thumbnail key; their swatches come from the tool and the
                // badge names the tool's kind.
                cards.add(new Gallery.Card(set.id,
                        Component.m_237113_(set.name(lang)),
                        Component.m_237113_(set.description(lang)),
                        null, null,
                        TerraformNames.toolSwatches(set.tool), accent,
                        set.id.equals(terra.toolId()),
                        () -> {
                            // Clicking the picked tool goes on to the area.
                            if (set.id.equals(terra.toolId())) {
                                selectNode(TableNode.TF_AREA);
                                return;
                            }
                            terra.pickTool(set);
                        },
                        Component.m_237115_(
                                "table.architectblueprints.terraform.tool." + set.tool.id())));
            }
        } else {
            // The list is requested on each build of this gallery; the tick calls m_232761_ once
            // entries exist while the gallery is still empty.
            TerraformEditor.requestWorldGenList();
            boolean vanilla = terraformSource == Gallery.Source.VANILLA;
            chipLabel = Component.m_237115_(vanilla
                    ? "table.architectblueprints.terraform.category"
                    : "table.architectblueprints.terraform.mod");
            // Sorted, duplicate-free chips: categories of vanilla entries, or namespaces of mod
            // entries.
            Set<String> chips = new TreeSet<>();
            List<WorldGenEntry> entries = WorldGenClientState.entries;
            for (WorldGenEntry e : entries) {
                if (e.vanilla() == vanilla) {
                    chips.add(vanilla ? e.category() : e.namespace());
                }
            }
            for (String c : chips) {
                chipIds.add(c);
                // Vanilla categories are translated; mods are named by their mod name.
                chipNames.add(vanilla
                        ? Component.m_237115_(
                                "table.architectblueprints.terraform.worldgen.category." + c)
                        : Component.m_237113_(entries.stream()
                                .filter(entry -> entry.namespace().equals(c))
                                .findFirst().map(entry -> entry.modName()).orElse(c)));
            }
            // Reset before filtering, so a stale chip does not hide every entry.
            if (!chipIds.contains(terraformChip)) {
                terraformChip = "";
            }
            for (WorldGenEntry e : entries) {
                // An entry passes when its vanilla flag matches the source and the chip is empty
                // or equals its category (vanilla) or namespace (mods).
                if (e.vanilla() != vanilla
                        || !(terraformChip.isEmpty()
                        || terraformChip.equals(vanilla ? e.category() : e.namespace()))) {
                    continue;
                }
                // A card is selected only when id and kind both match the current pick, so an id
                // shared by two kinds marks one card.
                WorldGenEntry current = terra.worldGen();
                // Description: the id, then the mod name, a dot separator and the translated
                // category.
                cards.add(new Gallery.Card(e.id(),
                        Component.m_237113_(TerraformNames.worldGenName(e)),
                        Component.m_237113_(e.id() + "\n" + e.modName())
                                .m_130946_(" · ").m_7220_(Component.m_237115_(e.categoryKey())),
                        null, null,
                        TerraformNames.worldGenSwatches(e), 0,
                        current != null && current.id().equals(e.id())
                                && current.kind() == e.kind(),
                        () -> {
                            WorldGenEntry cur = terra.worldGen();
                            if (cur != null && cur.id().equals(e.id())
                                    && cur.kind() == e.kind()) {
                                selectNode(TableNode.TF_AREA);
                                return;
                            }
                            terra.pickWorldGen(e);
                        },
                        Component.m_237115_("table.architectblueprints.terraform.worldgen.kind."
                                + e.kind().name().toLowerCase(Locale.ROOT))));
            }
            // The loading message shows until the server's list is non-empty.
            empty = Component.m_237115_(entries.isEmpty()
                    ? "table.architectblueprints.terraform.worldgen.loading"
                    : "table.architectblueprints.gallery.empty");
        }
        // Repeats the stale-chip check for the PELDEDOR branch, whose chips are style ids.
        if (!chipIds.contains(terraformChip)) {
            terraformChip = "";
        }
        // A new source resets the chip, since style, category and namespace chips do not carry
        // over between sources.
        gallery.filters(terraformSource, chipLabel, chipIds, chipNames, terraformChip, picked -> {
            terraformSource = picked;
            terraformChip = "";
            m_232761_();
        }, chosen -> {
            terraformChip = chosen;
            m_232761_();
        });
        gallery.cards(cards, empty);
        gallery.revealSelected();
    }

    /** The first style that lists the rule set, if any. */
    @Nullable
    private static RuleSet styleListing(List<RuleSet> styles, String ruleSet, boolean building) {
        // Scans the styles in the given order and returns the first whose building or path list
        // names the rule set, or null.
        for (RuleSet s : styles) {
            RuleSet.Style data = s.style();
            if (data != null && (building ? data.buildings() : data.paths()).stream()
                    .anyMatch(e -> e.ruleSet().equals(ruleSet))) {
                return s;
            }
        }
        return null;
    }

    /** A rule set's parameter preset inside a style — empty when it brings none. */
    private static Map<String, Object> styleParams(@Nullable RuleSet style, String ruleSet, boolean building) {
        // Returns the params of the first entry naming the rule set, taken from the style's
        // buildings or paths list.
        if (style == null || style.style() == null) {
            return Map.of();
        }
        for (RuleSet.StyleEntry e
                : building ? style.style().buildings() : style.style().paths()) {
            if (e.ruleSet().equals(ruleSet)) {
                return e.params();
            }
        }
        return Map.of();
    }

    /**
     * Builds the BUILD cards: shape cards only without a style chip, then the building rule sets,
     * limited to the chip style's list when a chip is set.
     */
    private List<Gallery.Card> buildingCards(List<RuleSet> styles) {
        List<Gallery.Card> cards = new ArrayList<>();
        Plan plan = state.plan;
        String lang = TableNode.language();
        // A style chip limits the gallery to that style's buildings; the basic
        // shapes only show under "all styles".
        RuleSet filter = styleFilter == null ? null
                : RuleSetLibrary.get(styleFilter);
        if (filter == null) {
            // BUILDING is skipped because building cards come from the rule sets below.
            for (Plan.Shape shape : Plan.Shape.values()) {
                if (shape == Plan.Shape.BUILDING) {
                    continue;
                }
                // A fixed sample plan per shape drives the thumbnail, so thumbnails do not change
                // with the player's own plan.
                Plan sample = samplePlan(shape);
                cards.add(new Gallery.Card(
                        "shape:" + shape.name(),
                        TableNode.enumName("shape", shape),
                        Component.m_237115_("table.architectblueprints.template.shape_desc"),
                        "shape:" + shape.name(),
                        () -> PreviewBlocks.plan(sample),
                        List.of(), 0x9CC4F0,
                        plan.shape == shape,
                        () -> pickShape(shape),
                        Component.m_237115_("table.architectblueprints.gallery.badge_shape")));
            }
        }
        for (RuleSet set : RuleSetLibrary.ofKind("building")) {
            // With a chip, that style is used for every card; without one, the first style listing
            // the set, which may be null.
            RuleSet style = filter != null ? filter
                    : styleListing(styles, set.id(), true);
            // A style chip hides buildings its style does not list.
            if (filter != null && (filter.style() == null || filter.style().buildings().stream()
                    .noneMatch(e -> e.ruleSet().equals(set.id())))) {
                continue;
            }
            // The style's preset for this set, or an empty map.
            Map<String, Object> params = styleParams(style, set.id(), true);
            // The identity hashes catch a reused id with new content.
            String key = "b:" + set.id() + "|" + (style == null ? "" : style.id())
                    + "|" + System.identityHashCode(set) + "|" + System.identityHashCode(style);
            // Accent colour of the style, 0 without one. The key above has the form b:, set id, |,
            // style id, then the two identity hashes; without a style the style id part is empty.
            int accent = style != null && style.style() != null && style.style().accent() != null
                    ? style.style().accent() : 0;
            // Selected only if the plan is a BUILDING with this rule set and, under a chip, the
            // plan's style equals the chip; without a chip any style of the plan matches.
            boolean isSelected = plan.shape == Plan.Shape.BUILDING
                    && set.id().equals(plan.ruleSet)
                    && (styleFilter == null || styleFilter.equals(plan.style));
            cards.add(new Gallery.Card(
                    set.id(),
                    Component.m_237113_(set.name().get(lang)),
                    Component.m_237113_(set.description().get(lang)
                            + (style != null ? "\n" + style.name().get(lang) : "")),
                    key,
                    () -> PreviewBlocks.ruleSet(set, params, Map.of(), style),
                    List.of(), accent,
                    isSelected,
                    () -> pickBuilding(set, style, params),
                    RuleSetLibrary.isBuiltin(set.id()) ? null
                            : Component.m_237115_("table.architectblueprints.gallery.badge_own")));
        }
        return cards;
    }

    private static Plan samplePlan(Plan.Shape shape) {
        // Baseline for shapes without their own case: an 11 by 9 unlinked plan with STAIRS detail;
        // the switch adjusts size, height and linking per shape, and clamp keeps the result in
        // range.
        Plan p = new Plan();
        p.shape = shape;
        p.detail = Plan.Detail.STAIRS;
        p.width = 11;
        p.depth = 9;
        p.linked = false;
        switch (shape) {
            // Example: CIRCLE becomes 13 by 13, height 3, linked; DOME and SPHERE 11 on all sides
            // with auto height; CONE 9 on all sides; SPIRAL_STAIRS 7 by 7, 14 high, thickness 2.
            case CIRCLE -> {
                p.width = 13;
                p.depth = 13;
                p.height = 3;
                p.linked = true;
            }
            case DOME, SPHERE -> {
                p.width = 11;
                p.depth = 11;
                p.height = 11;
                p.linked = true;
                p.autoHeight = true;
            }
            case CONE -> {
                p.width = 9;
                p.depth = 9;
                p.height = 9;
                p.linked = true;
            }
            case HIP_ROOF, GABLE_ROOF -> p.autoHeight = true;
            case SPIRAL_STAIRS -> {
                p.width = 7;
                p.depth = 7;
                p.height = 14;
                p.thickness = 2;
                p.linked = true;
            }
            default -> {
            }
        }
        p.clamp();
        return p;
    }

    /** Picking a shape only changes the shape; the other parameters stay. */
    private void pickShape(Plan.Shape shape) {
        Plan plan = state.plan;
        // Picking the current shape again changes nothing and skips changed().
        if (plan.shape != shape) {
            plan.shape = shape;
            changed();
        }
    }

    /**
     * Picking a building writes the rule set, its style and the style's
     * parameter preset into the plan. Picking the active one again jumps to
     * its parameters instead.
     */
    private void pickBuilding(RuleSet set, @Nullable RuleSet style, Map<String, Object> params) {
        Plan plan = state.plan;
        // Same means same shape, rule set and style id; picking it again jumps to PARAMS without
        // touching params or overrides.
        boolean same = plan.shape == Plan.Shape.BUILDING
                && set.id().equals(plan.ruleSet)
                && Objects.equals(plan.style, style == null ? null : style.id());
        if (same) {
            selectNode(TableNode.PARAMS);
            return;
        }
        plan.shape = Plan.Shape.BUILDING;
        plan.ruleSet = set.id();
        plan.style = style == null ? null : style.id();
        // The old params are replaced by the style's preset, so values of a previous building do
        // not carry into the new one.
        plan.params.clear();
        plan.params.putAll(params);
        // A new building starts without the old material overrides.
        plan.materialOverrides.clear();
        // With the HERE source and no anchor yet, the player's position becomes the anchor.
        if (state.source == TableState.Source.HERE && state.anchor == null) {
            // useHere ends in changed(), so returning here avoids running it twice.
            useHere();
            return;
        }
        changed();
    }

    /**
     * The style a rule set names as its "origin", if it names one and that
     * is a style; best effort.
     */
    @Nullable
    private static RuleSet originStyle(RuleSet set) {
        // Any RuntimeException, such as malformed json, a non-object root or an origin that is not
        // a string, yields null.
        try {
            JsonObject json = JsonParser.parseString(set.json()).getAsJsonObject();
            if (!json.has("origin")) {
                return null;
            }
            String origin = json.get("origin").getAsString();
            // Example: origin "oak" looks up style_oak, an origin already starting with style_ is
            // used as is; the found rule set must be of kind style.
            RuleSet style = RuleSetLibrary
                    .get(origin.startsWith("style_") ? origin : "style_" + origin);
            return style == null || !"style".equals(style.kind()) ? null : style;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Path and fence cards: picking one only assigns the rule set to the network. */
    private List<Gallery.Card> pathCards(List<RuleSet> styles) {
        List<Gallery.Card> cards = new ArrayList<>();
        PathNetwork network = paths.network();
        String lang = TableNode.language();
        RuleSet filter = styleFilter == null ? null
                : RuleSetLibrary.get(styleFilter);
        // Fences draw on the fence rule sets and get no classic card; other kinds draw on the path
        // rule sets.
        boolean fence = network.kind == PathNetwork.Kind.FENCE;
        // The classic card stands for a network without a rule set and only shows for non-fence
        // kinds under all styles.
        if (filter == null && !fence) {
            // The classic path without a rule set.
            cards.add(new Gallery.Card(
                    "classic",
                    Component.m_237115_("table.architectblueprints.path.classic"),
                    Component.m_237115_("table.architectblueprints.note.path_classic"),
                    null, null,
                    List.of(new ItemStack(Items.f_42594_),
                            new ItemStack(Items.f_41832_),
                            new ItemStack(Items.f_42778_),
                            new ItemStack(Items.f_42038_)),
                    0, network.ruleSet == null,
                    () -> {
                        // Choosing classic removes the rule set and marks the network edited so
                        // its preview builds again.
                        network.ruleSet = null;
                        paths.edited();
                        changed();
                    }, null));
        }
        for (RuleSet set : RuleSetLibrary.ofKind(fence ? "fence" : "path")) {
            // Fences take their style from their origin; a style chip also
            // admits sets whose origin is that style.
            RuleSet origin = originStyle(set);
            // Style per card: the chip style if set; otherwise the origin style for fences and the
            // first listing style for paths.
            RuleSet style = filter != null ? filter
                    : fence ? origin : styleListing(styles, set.id(), false);
            // Under a chip a set stays if the chip style's path list names it or its origin is
            // that style; this test applies to fences and paths alike.
            boolean listed = filter != null && filter.style() != null
                    && filter.style().paths().stream().anyMatch(e -> e.ruleSet().equals(set.id()));
            if (filter != null && !listed
                    && (origin == null || !origin.id().equals(filter.id()))) {
                continue;
            }
            // Palette of the card's style, mapping material slot ids to blocks; empty without a
            // style or its data.
            Map<String, ResourceLocation> palette =
                    style == null || style.style() == null ? Map.of() : style.style().palette();
            List<ItemStack> swatches = new ArrayList<>();
            // Up to four distinct swatches: for each material slot the palette's block or the
            // slot's default, skipping null, Items.f_41852_ and items already shown.
            for (RuleSet.MaterialSlot slot : set.materials().values()) {
                Item item = ForgeRegistries.ITEMS.getValue(
                        palette.getOrDefault(slot.id(), slot.defaultBlock()));
                if (item != null && item != Items.f_41852_ && swatches.stream().noneMatch(s -> s.m_150930_(item))) {
                    swatches.add(new ItemStack(item));
                }
                if (swatches.size() >= 4) {
                    break;
                }
            }
            int accent = style != null && style.style() != null && style.style().accent() != null
                    ? style.style().accent() : 0;
            cards.add(new Gallery.Card(
                    set.id(),
                    Component.m_237113_(set.name().get(lang)),
                    Component.m_237113_(set.description().get(lang)),
                    null, null, swatches, accent,
                    set.id().equals(network.ruleSet),
                    () -> {
                        // Clicking the picked set goes on to its parameters.
                        if (set.id().equals(network.ruleSet)) {
                            selectNode(TableNode.PATH_PARAMS);
                            return;
                        }
                        // A new pick replaces rule set and style, swaps the params for the style's
                        // preset and clears material overrides, then marks the network edited.
                        network.ruleSet = set.id();
                        network.styleSet = style == null ? null : style.id();
                        network.params.clear();
                        network.params.putAll(styleParams(style, set.id(), false));
                        // A new pick starts without the old material overrides.
                        network.materialOverrides.clear();
                        paths.edited();
                        changed();
                    },
                    RuleSetLibrary.isBuiltin(set.id()) ? null
                            : Component.m_237115_("table.architectblueprints.gallery.badge_own")));
        }
        return cards;
    }

    /** Opens the rule editor on the given rule set, with the plan's style as base. */
    void openRuleEditor(RuleSet set) {
        // childOpen keeps the map resources open while the rule editor covers this screen; the
        // editor calls saveRuleSet to store and validate for its live check.
        JsonObject json = JsonParser.parseString(set.json()).getAsJsonObject();
        childOpen = true;
        String style = state.plan.style;
        f_96541_.m_91152_(new RuleEditorScreen(
                this, json, this::saveRuleSet, PlanningTableScreen::validate, style));
    }

    /**
     * The rule editor's live check: parse errors, and for path rule sets the
     * path problems as well.
     */
    static List<String> validate(JsonObject json) {
        try {
            // A rule set that parses returns path problems for kind path and nothing for other
            // kinds; a parse failure returns the exception's error list.
            RuleSet set = RuleSet.parse(json);
            return "path".equals(set.kind())
                    ? PathRuleSets.problems(set)
                    : List.of();
        } catch (RuleSetException e) {
            return e.errors();
        }
    }

    /** Stores the edited rule set on the server and selects it; returns the saved json. */
    private JsonObject saveRuleSet(JsonObject json) {
        // Works on a deep copy, so the editor's own json is not changed by the id and name edits
        // below.
        JsonObject saved = json.deepCopy();
        String id = GraphModel.str(saved, "id");
        // Example: builtin id cottage becomes cottage_custom, or cottage_custom2, cottage_custom3
        // and so on while those ids exist; an empty id starts from rules_custom.
        if (id.isEmpty() || RuleSetLibrary.isBuiltin(id)) {
            // Builtin ids cannot be overwritten: derive a custom id.
            String base = (id.isEmpty() ? "rules" : id) + "_custom";
            String newId = base;
            int i = 2;
            while (RuleSetLibrary.get(newId) != null) {
                newId = base + i++;
            }
            saved.addProperty("id", newId);
            // Names get a suffix per language: keys starting with de get " (eigene)", all others "
            // (custom)", added only if the name does not already end with it.
            if (saved.has("name") && saved.get("name").isJsonObject()) {
                JsonObject names = saved.getAsJsonObject("name");
                for (String lang : new ArrayList<>(names.keySet())) {
                    String suffix = lang.startsWith("de") ? " (eigene)" : " (custom)";
                    if (!names.get(lang).getAsString().endsWith(suffix)) {
                        names.addProperty(lang, names.get(lang).getAsString() + suffix);
                    }
                }
            }
        }
        // The client points the plan or the network at the saved id right after sending, without
        // waiting for an answer.
        BlueprintsNetwork.CHANNEL.sendToServer(
                new RuleSetSaveMessage(saved.toString()));
        String savedId = GraphModel.str(saved, "id");
        String kind = GraphModel.str(saved, "kind");
        // A building id is adopted only while the plan is a BUILDING; a path id is adopted for the
        // current network and marks it edited; other kinds are only sent.
        if ("building".equals(kind)
                && state.plan.shape == Plan.Shape.BUILDING) {
            state.plan.ruleSet = savedId;
        } else if ("path".equals(kind)) {
            paths.network().ruleSet = savedId;
            paths.edited();
        }
        return saved;
    }

    void act(TableActionMessage.Action action) {
        // The name field's trimmed text, or "" when the inspector built no name field.
        String name = nameBox != null ? nameBox.m_94155_().trim() : "";
        if (action == TableActionMessage.Action.CAPTURE
                || action == TableActionMessage.Action.SAVE_AS_BLUEPRINT) {
            // CAPTURE and SAVE_AS_BLUEPRINT announce a new page to ClientBlueprints before the
            // request goes out.
            ClientBlueprints.expectNewPage();
        }
        send(action, name, BlockPos.f_121853_);
    }

    /** Asks the server to detect the wall below the given block. */
    private void detectWall(BlockPos top) {
        send(TableActionMessage.Action.DETECT_WALL, "", top);
        BlueprintWidgets.click(0.8f);
    }

    private void send(TableActionMessage.Action action, String name, BlockPos target) {
        // The tag snapshot and awaitingServer let the tick recognise the server's answer as a
        // change of the item's tag.
        CompoundTag tag = Minecraft.m_91087_().f_91074_.m_21120_(hand).m_41783_();
        this.itemTagWhenSent = tag == null ? new CompoundTag() : tag.m_6426_();
        this.awaitingServer = true;
        // Remembered so the server's answer only replaces the state when
        // nothing was edited locally in the meantime.
        this.stateWhenSent = state.save();
        // The message carries the hand, the saved state, the action, the name and the target
        // position.
        BlueprintsNetwork.CHANNEL.sendToServer(
                new TableActionMessage(hand, stateWhenSent, action, name, target));
    }

    /** PATHS actions are sent as their own message. */
    void sendPath(PathActionMessage.Action action, boolean close) {
        // Sends the whole current network with the action and marks it saved; BUILD plays a higher
        // click.
        BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(
                hand, paths.network().save(), action));
        paths.markSaved();
        BlueprintWidgets.click(action == PathActionMessage.Action.BUILD
                ? 1.5f : 1.0f);
        // Closing saves the plan and then calls the superclass close directly, bypassing this
        // screen's m_7379_ so no second SAVE goes out.
        if (close) {
            act(TableActionMessage.Action.SAVE);
            super.m_7379_();
        }
    }

    /** Sets the anchor to the player's position. */
    void useHere() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // The anchor is built from the player's level and block position; changed() then settles
        // the plan.
        state.anchor = GlobalPos.m_122643_(player.m_9236_().m_46472_(), player.m_20183_());
        changed();
    }

    /** Empties the measuring points. */
    void clearPoints() {
        state.points.clear();
        changed();
    }

    // ------------------------------------------------------------ updates --

    @Override
    public void m_86600_() {
        // An armed wipe action that timed out disarms, and its label follows.
        if (armedType != null && !armed(armedType)
                && (RESET_ALL.equals(armedType) || CLEAR_MODE.equals(armedType))) {
            // Per tick: wipe timeout, job and bill on OUTPUT nodes, terraform status, kit
            // recording, kit index, the world generation list and finally the server's answer,
            // each calling m_232761_ only on a change. Here a timed-out wipe action is forgotten
            // so its button label goes back.
            armedType = null;
            m_232761_();
        }
        // The OUTPUT node follows job and bill changes, polled.
        if (onOutputNode()
                && !(m_7222_() instanceof EditBox)) {
            // Runs only on an OUTPUT node while m_7222_ is not an EditBox; a new job version, a
            // different bill or an expired arm each count as a change.
            int version = JobClientState.version();
            MaterialBill bill = bills.get(mode);
            // Also covers armed types other than RESET_ALL and CLEAR_MODE, which the first check
            // leaves alone.
            boolean armExpired = armedType != null && !armed(armedType);
            if (version != lastJobVersion
                    || !bill.equals(lastBill)
                    || armExpired) {
                lastJobVersion = version;
                lastBill = bill;
                if (armExpired) {
                    armedType = null;
                }
                m_232761_();
            }
        }
        Object status = TerraformClientState.status;
        // A new status object or result version refreshes the TERRAFORM inspector, but not while
        // its gallery is shown.
        if (status != lastStatus || terra.resultVersion() != lastResultVersion) {
            lastStatus = status;
            lastResultVersion = terra.resultVersion();
            if (mode == TableMode.TERRAFORM && !galleryShown()) {
                m_232761_();
            }
        }
        // While a kit is recording, the structures inspector refreshes every ten game ticks.
        if (mode == TableMode.STRUCTURES && StructureEditor.kitId != null
                && StructureEditor.recording(StructureEditor.kitId)
                && Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_46467_() % 10 == 0
                && !(m_7222_() instanceof EditBox)) {
            m_232761_();
        }
        // Kit status and index changes update the editor and the structures tab.
        Object kitStatus = KitClient.status();
        Object kitIndex = KitClient.index();
        // A new index object also reaches the structure editor in any mode; the screen itself only
        // refreshes on STRUCTURES.
        if (kitStatus != lastKitStatus || kitIndex != lastKitIndex) {
            if (kitIndex != lastKitIndex) {
                structures.indexUpdated();
            }
            lastKitStatus = kitStatus;
            lastKitIndex = kitIndex;
            if (mode == TableMode.STRUCTURES) {
                m_232761_();
            }
        }
        // The world generation gallery fills once the server's list arrives.
        if (mode == TableMode.TERRAFORM && galleryShown()
                && terraformSource != Gallery.Source.PELDEDOR
                && gallery.isEmpty()
                && !WorldGenClientState.entries.isEmpty()) {
            // Rebuilds while the world generation gallery is empty and entries exist, so the cards
            // appear once the server's list lands.
            m_232761_();
        }
        if (!awaitingServer) {
            return;
        }
        // Any change of the item's tag after sending ends the wait, whatever caused it.
        ItemStack stack = Minecraft.m_91087_().f_91074_.m_21120_(hand);
        CompoundTag tag = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_();
        if (!tag.equals(itemTagWhenSent)) {
            awaitingServer = false;
            TableState fromServer = TableState.of(stack);
            // Only take the server's state when it differs and nothing was edited since sending.
            if (!fromServer.save().equals(state.save())
                    && state.save().equals(stateWhenSent)) {
                // Example: a point moved while the answer was in flight makes state.save() differ
                // from stateWhenSent, so the local edit stays and the server's state is dropped.
                state = fromServer;
                m_232761_();
            }
        }
    }

    // ------------------------------------------------------------- render --

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // benchFrame runs in finally, so the bench counts a frame even if drawing throws.
        long renderStart = System.nanoTime();
        try {
            renderFrame(g, mouseX, mouseY, partialTick);
        } finally {
            benchFrame(renderStart);
        }
    }

    // ------------------------------------------------------ UI test bench --
    // Measures frame times while the map pans along a line or orbits in a
    // circle, and prints averages, percentiles and map statistics when done
    // or after 20 seconds.

    private static final int BENCH_FRAMES = 400;
    /**
     * Frames still to measure, -1 while the bench is idle; uiTestBench sets it to BENCH_FRAMES
     * (400) and benchFrame counts down.
     */
    private int benchLeft = -1;
    /**
     * nanoTime of the previous frame; 0 until the first frame, which therefore records no
     * interval.
     */
    private long benchLastFrame;
    /**
     * Per-frame samples in nanoseconds: the interval since the previous frame and the time spent
     * inside this screen's render.
     */
    private final long[] benchIntervals = new long[BENCH_FRAMES];
    private final long[] benchCosts = new long[BENCH_FRAMES];
    private String benchLabel = "";
    private long benchStart;
    private boolean benchCircle;
    /**
     * View position and yaw before a circle run, put back when it ends.
     */
    private double benchOriginX;
    private double benchOriginZ;
    private float benchOriginYaw;
    /**
     * World mesh statistics at the start, printed next to those at the end.
     */
    private String benchStats = "";

    /** Starts the bench; a label containing "circle" orbits, otherwise the map pans. */
    public void uiTestBench(String label) {
        // Example: a label such as "circle-near" orbits, while "pan" moves the map along a
        // straight line.
        benchLabel = label;
        benchLeft = BENCH_FRAMES;
        benchLastFrame = 0L;
        benchStart = System.nanoTime();
        benchCircle = label.contains("circle");
        benchOriginX = view.centerX;
        benchOriginZ = view.centerZ;
        benchOriginYaw = view.yaw;
        benchStats = mapStats();
        System.out.println("[bench] start " + label);
    }

    public boolean uiTestBenchRunning() {
        // True while frames remain to be measured.
        return benchLeft >= 0;
    }

    private void benchFrame(long renderStart) {
        if (benchLeft < 0) {
            return;
        }
        long now = System.nanoTime();
        // Slot of this frame: 0 for the first frame, 399 for the last.
        int i = BENCH_FRAMES - benchLeft;
        // Slot 0 stays empty because benchLastFrame is still 0 on the first frame; the report
        // starts at slot 1.
        if (benchLastFrame != 0L && i < BENCH_FRAMES) {
            benchIntervals[i] = now - benchLastFrame;
            benchCosts[i] = now - renderStart;
        }
        benchLastFrame = now;
        if (benchCircle) {
            // Circle: the angle grows 0.05 rad per frame around the start point at radius 40, tilt
            // swings between 10 and 50 and yaw turns 0.2 per frame; 400 frames give 20 rad, a
            // little over three laps.
            double a = (BENCH_FRAMES - benchLeft) * 0.05;
            view.centerX = benchOriginX + 40 * Math.cos(a);
            view.centerZ = benchOriginZ + 40 * Math.sin(a);
            view.tilt = 30f + 20f * (float) Math.sin(a * 0.7);
            view.yaw = Mth.m_14177_(benchOriginYaw + (BENCH_FRAMES - benchLeft) * 0.2f);
        } else {
            // Line: the centre moves 1.0 in X and 0.6 in Z per frame, 400 and 240 over a full run,
            // while yaw turns 0.2 per frame.
            view.centerX += 1.0;
            view.centerZ += 0.6;
            view.yaw = Mth.m_14177_(view.yaw + 0.2f);
        }
        benchLeft--;
        int frames = BENCH_FRAMES - Math.max(0, benchLeft);
        // Ends after the last frame, when benchLeft drops below 0, or after 20 seconds once more
        // than three frames were taken.
        boolean abort = benchLeft < 0 || (now - benchStart > 20_000_000_000L && frames > 3);
        if (abort) {
            benchLeft = -1;
            // Only a circle run puts the view back; a line run leaves it where it ended.
            if (benchCircle) {
                view.centerX = benchOriginX;
                view.centerZ = benchOriginZ;
                view.yaw = benchOriginYaw;
            }
            // Drops slot 0 and sorts copies: a full run yields 399 samples, the median at index
            // 199 and p95 at index 379.
            int n = Math.min(frames, BENCH_FRAMES);
            long[] iv = Arrays.copyOfRange(benchIntervals, 1, n);
            long[] cost = Arrays.copyOfRange(benchCosts, 1, n);
            Arrays.sort(iv);
            Arrays.sort(cost);
            // Heap in use, shifted right by 20 to give megabytes.
            Runtime rt = Runtime.getRuntime();
            System.out.println(String.format(Locale.ROOT,
                    "[bench] %s (" + n + " frames): frame avg %.2f ms, p50 %.2f, "
                            + "p95 %.2f, max %.2f | table render avg %.2f ms, p95 %.2f, "
                            + "max %.2f | heap %d MB | %s",
                    benchLabel, avg(iv), iv[iv.length / 2] / 1e6,
                    iv[(int) (iv.length * 0.95)] / 1e6, iv[iv.length - 1] / 1e6,
                    avg(cost), cost[(int) (cost.length * 0.95)] / 1e6,
                    cost[cost.length - 1] / 1e6,
                    (rt.totalMemory() - rt.freeMemory()) >> 20,
                    "before: " + benchStats + " || after: " + mapStats()));
        }
    }

    /**
     * Mean of nanosecond values in milliseconds; an empty array gives 0 instead of dividing by
     * zero.
     */
    private static double avg(long[] v) {
        long sum = 0;
        for (long x : v) {
            sum += x;
        }
        return sum / 1e6 / Math.max(1, v.length);
    }

    public String uiTestMapStats() {
        return mapStats();
    }

    private String mapStats() {
        return world.stats();
    }

    private void renderFrame(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Per frame: mesh and thumbnail queues advance, the active editor updates its preview,
        // terrain and world follow the view centre with the current overrides, then paper, stage,
        // inspector plate, strip and widgets are drawn in that order.
        Minecraft mc = Minecraft.m_91087_();
        BlockMesh.tick();
        Thumbnails.tick();
        planMesh.tick();
        if (mode == TableMode.PATHS) {
            paths.updatePreview();
        } else if (mode == TableMode.TERRAFORM) {
            terra.updatePreview();
        } else if (mode == TableMode.STRUCTURES) {
            structures.updatePreview();
        }
        terrain.follow(view.centerX, view.centerZ);
        terrain.update(mc.f_91073_);
        world.follow(view.centerX, view.centerZ);
        // Overrides are set before world.update, so the update works with this frame's result.
        world.setOverrides(resultOverrides());
        world.update(mc.f_91073_);

        BlueprintStyle.paper(g, 0, 0, f_96543_, f_96544_, MARGIN);
        BlueprintStyle.frame(g, 3, 3, f_96543_ - 6, f_96544_ - 6);
        BlueprintStyle.stamp(g, f_96547_, f_96539_, 8, 10, BlueprintStyle.INK);

        // The stage: the gallery on gallery nodes, the map otherwise.
        if (galleryShown()) {
            // On gallery nodes only a frame is drawn around the gallery; hint, tilt panel and
            // status belong to the map.
            gallery.render(g, f_96547_, mouseX, mouseY);
            g.m_280637_(view.x - 1, view.y - 1, view.width + 2, view.height + 2, BlueprintStyle.INK);
        } else {
            drawMap(g, mouseX, mouseY);
        }

        // Inspector: tinted plate, its head and a scrollbar.
        int ix = f_96543_ - MARGIN - inspectorWidth;
        // The inspector plate spans the map's height, one pixel beyond it at top and bottom.
        g.m_280509_(ix, view.y - 1, ix + inspectorWidth, view.y + view.height + 1, 0x55102F57);
        g.m_280637_(ix, view.y - 1, inspectorWidth, view.height + 2, BlueprintStyle.INK);
        BlueprintStyle.stamp(g, f_96547_,
                Component.m_237113_(selected.glyph + " ").m_7220_(selected.title()),
                ix + 6, view.y + 4, BlueprintStyle.ACCENT);
        // Visible inspector height is the map height less 26 for the head. Example: visible 300
        // and content 600 give a 150-pixel bar and maxScroll 300; at scroll 150 the bar starts at
        // view.y + 97.
        int visible = view.height - 26;
        if (inspectorContent > visible) {
            // The bar keeps a minimum height of 12 pixels.
            int barH = Math.max(12, visible * visible / inspectorContent);
            int maxScroll = inspectorContent - visible;
            int barY = view.y + 22 + (visible - barH) * inspectorScroll / Math.max(1, maxScroll);
            g.m_280509_(ix + inspectorWidth - 4, barY, ix + inspectorWidth - 2, barY + barH,
                    0x90FFFFFF);
        }

        strip.render(g, f_96547_, state, paths, terra, structures, mode, selected, mouseX, mouseY);

        // The superclass render comes last, so the widgets sit above the plate, the strip and the
        // map.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private void drawMap(GuiGraphics g, int mouseX, int mouseY) {
        // Flat map first; the 3D part follows inside the map rectangle.
        view.drawFlatMap(g, terrain);

        // The 3D part is clipped to the map and drawn on a cleared depth buffer.
        g.m_280588_(view.x, view.y, view.x + view.width, view.y + view.height);
        g.m_280262_();
        RenderSystem.clear(256, Minecraft.f_91002_);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        view.applyProjection(pose, 400f);
        // Only chunks in the band from referenceY - 96 to referenceY + 160 are offered; the fourth
        // argument turns true at zoom 1.2, the threshold worldShowsResult also uses.
        world.render(pose, view.zoom,
                view.visibleChunks(view.referenceY - 96, view.referenceY + 160),
                view.zoom >= WORLD_MESH_MIN_ZOOM, view::chunkOnScreen);
        // BUILD draws the plan mesh at the anchor, STRUCTURES draws its editor mesh, and PATHS and
        // TERRAFORM draw theirs only until the world mesh shows the result.
        if (mode == TableMode.BUILD) {
            drawPlanMesh(pose);
        } else if (mode == TableMode.PATHS) {
            // Once the world mesh shows the result, the editor's own preview stays off.
            if (!worldShowsResult()) {
                paths.drawMesh(pose);
            }
        } else if (mode == TableMode.TERRAFORM) {
            if (!worldShowsResult()) {
                terra.drawMesh(pose);
            }
        } else if (mode == TableMode.STRUCTURES) {
            structures.drawMesh(pose);
        }
        pose.m_85849_();
        g.m_280262_();
        // Depth is cleared again, so the 2D overlays below are not hidden by the 3D meshes.
        RenderSystem.clear(256, Minecraft.f_91002_);

        // Screen-space overlays: BUILD's points and anchor, or the active editor's markers;
        // TERRAFORM network tools add the path overlay.
        if (mode == TableMode.BUILD) {
            drawPoints(g);
            drawAnchor(g);
        } else if (mode == TableMode.PATHS) {
            paths.drawOverlay(g, f_96547_, mouseX, mouseY);
        } else if (mode == TableMode.TERRAFORM) {
            terra.drawOverlay(g, f_96547_, mouseX, mouseY);
            // Network tools also show the path editor's overlay.
            if (terra.usesNetwork()) {
                paths.drawOverlay(g, f_96547_, mouseX, mouseY);
            }
        } else if (mode == TableMode.STRUCTURES) {
            structures.drawOverlay(g, f_96547_, mouseX, mouseY);
        }
        drawPlayer(g);

        // Rulers, compass and frame come after m_280618_; the ruler ticks and labels lie above
        // view.y, outside the map rectangle.
        g.m_280618_();
        drawRulers(g);
        drawCompass(g, view.x + 22, view.y + 22);
        g.m_280637_(view.x - 1, view.y - 1, view.width + 2, view.height + 2, BlueprintStyle.INK);

        // drawHint must run before drawStatus because it sets statusY.
        drawHint(g);
        drawTiltPanel(g);
        drawStatus(g);
        // Modes marked comingSoon get a card over the rest of the map.
        if (mode.comingSoon()) {
            drawComingSoon(g);
        }
    }

    /** Job progress, preview errors and busy states, drawn above the controls line. */
    private void drawStatus(GuiGraphics g) {
        // The first matching case wins: a running or rejected job, then surveying, preview errors,
        // terraform and kit progress, the structure editor's message, and finally busy previews.
        Component status = null;
        int color = BlueprintStyle.ACCENT;
        LiveMesh active = mode == TableMode.BUILD ? planMesh : null;
        // The job type comes from Bills.type for the mode and the path editor.
        JobStatus job = JobClientState.get(Bills.type(mode, paths));
        if (job.state().running() || job.state() == JobStatus.State.REJECTED) {
            status = JobTexts.line(job);
            color = JobTexts.color(job);
        } else if (!(terrain.ready() && world.ready())) {
            status = Component.m_237115_("table.architectblueprints.surveying");
        } else if (active != null && active.error() != null) {
            status = Component.m_237110_("table.architectblueprints.preview.failed", active.error());
            color = BlueprintStyle.ALERT;
        } else if (mode == TableMode.PATHS && paths.previewError() != null) {
            status = Component.m_237110_("table.architectblueprints.preview.failed", paths.previewError());
            color = BlueprintStyle.ALERT;
        } else if (mode == TableMode.TERRAFORM && terra.error() != null) {
            status = Component.m_237110_("table.architectblueprints.preview.failed", terra.error());
            color = BlueprintStyle.ALERT;
        } else if (mode == TableMode.TERRAFORM && TerraformEditor.running()) {
            status = Component.m_237110_("table.architectblueprints.terraform.running",
                    TerraformEditor.percent());
            color = BlueprintStyle.GOOD;
        } else if (mode == TableMode.STRUCTURES
                && KitClient.status().running()) {
            status = Component.m_237110_("table.architectblueprints.terraform.running",
                    KitClient.status().percent());
            color = BlueprintStyle.GOOD;
        } else if (mode == TableMode.STRUCTURES && structures.message() != null) {
            status = structures.message();
            color = BlueprintStyle.ACCENT;
        } else if ((active != null && active.busy()) || (mode == TableMode.PATHS && paths.busy())
                || (mode == TableMode.TERRAFORM && terra.busy())) {
            status = Component.m_237115_("table.architectblueprints.preview.busy");
        }
        if (status != null) {
            // The text is cut to the map width minus 20 px. statusY comes from drawHint, which
            // drawMap calls before this method.
            String text = f_96547_.m_92834_(status.getString(), view.width - 20);
            // The plate runs from view.x + 3 to 4 pixels past the text, from 2 above to 10 below
            // statusY.
            g.m_280509_(view.x + 3, statusY - 2,
                    view.x + 11 + f_96547_.m_92895_(text), statusY + 10, 0xC00C2B52);
            g.m_280056_(f_96547_, text, view.x + 7, statusY, color, false);
        }
    }

    /** A card over the map for modes that are not available yet. */
    private void drawComingSoon(GuiGraphics g) {
        // Card width is the map width less 40, at most 240, and the text wraps 16 pixels narrower.
        // Example: a 500-pixel map gives 240, and three body lines give a height of 60, centred on
        // the map.
        int w = Math.min(view.width - 40, 240);
        Component head = mode.title();
        Component body = Component.m_237115_(
                "table.architectblueprints.soon." + mode.name().toLowerCase(Locale.ROOT));
        List<FormattedCharSequence> lines = f_96547_.m_92923_(body, w - 16);
        int h = 30 + lines.size() * 10;
        int x = view.x + (view.width - w) / 2;
        int y = view.y + (view.height - h) / 2;
        // Dims the whole map before drawing the card.
        g.m_280509_(view.x, view.y, view.x + view.width, view.y + view.height, 0x900C2B52);
        BlueprintStyle.card(g, x, y, w, h, 0xF0143E73, BlueprintStyle.ACCENT);
        BlueprintStyle.stamp(g, f_96547_,
                Component.m_237115_("table.architectblueprints.soon.short"), x + 8, y + 7,
                BlueprintStyle.ACCENT);
        // The mode title is right-aligned in the card's head, the short soon stamp left-aligned.
        g.m_280614_(f_96547_, head, x + w - 8 - f_96547_.m_92852_(head), y + 10,
                BlueprintStyle.INK, false);
        int ly = y + 26;
        for (FormattedCharSequence line : lines) {
            g.m_280649_(f_96547_, line, x + 8, ly, BlueprintStyle.INK_DIM, false);
            ly += 10;
        }
    }

    /** Tilt as a slider, zoom and rotation as text — top right of the map. */
    private void drawTiltPanel(GuiGraphics g) {
        // Panel 4 pixels inside the map's top-right corner and 26 high: the slider row on top, the
        // zoom and rotation line below.
        int px = view.x + view.width - TILT_PANEL_W - 4;
        int py = view.y + 4;
        g.m_280509_(px, py, px + TILT_PANEL_W, py + 26, 0xC00C2B52);
        g.m_280637_(px, py, TILT_PANEL_W, 26, BlueprintStyle.INK_FAINT);
        int[] r = tiltSliderBounds();
        Component tiltLabel = Component.m_237115_("table.architectblueprints.tilt");
        // The label is trimmed to the space left of the slider.
        g.m_280056_(f_96547_, f_96547_.m_92834_(tiltLabel.getString(), r[0] - px - 8),
                px + 4, r[1] + 1, BlueprintStyle.INK_DIM, false);
        g.m_280509_(r[0], r[1] + 4, r[0] + r[2], r[1] + 5, 0x90FFFFFF);
        // Handle position is tilt as a share of MAX_TILT along the slider width; a 60-pixel slider
        // at half of MAX_TILT puts the handle 30 pixels in.
        int hx = r[0] + Math.round(r[2] * view.tilt / MapView.MAX_TILT);
        g.m_280509_(r[0], r[1] + 4, hx, r[1] + 5, BlueprintStyle.ACCENT);
        g.m_280509_(hx - 2, r[1], hx + 3, r[1] + 10, BlueprintStyle.ACCENT);
        // Rounded degrees, right-aligned at the panel's edge.
        String tilt = Math.round(view.tilt) + "°";
        g.m_280056_(f_96547_, tilt, px + TILT_PANEL_W - 4 - f_96547_.m_92895_(tilt), r[1] + 1, BlueprintStyle.INK, false);
        String info = Component.m_237110_("table.architectblueprints.zoom",
                String.format(Locale.ROOT, "%.1f", view.zoom)).getString()
                + "  " + Component.m_237110_("table.architectblueprints.rotation",
                Math.round(view.yaw)).getString();
        // second line, scaled down
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Drawn at 0.75 scale; trimming to 160 before scaling keeps it within 120 screen pixels,
        // under the panel's 128.
        pose.m_252880_(px + 4, py + 16, 0);
        pose.m_85841_(0.75f, 0.75f, 1f);
        g.m_280056_(f_96547_, f_96547_.m_92834_(info, 160), 0, 0, BlueprintStyle.INK_DIM, false);
        pose.m_85849_();
    }

    /** Slider bounds as {x, y, width}, right of the tilt label. */
    private int[] tiltSliderBounds() {
        // Shared by drawing and click testing, so the slider and its hit area stay in the same
        // place.
        int px = view.x + view.width - TILT_PANEL_W - 4;
        // Label slot: label width plus 8, at most 44.
        int labelW = Math.min(44, f_96547_.m_92852_(Component.m_237115_("table.architectblueprints.tilt")) + 8);
        int x = px + 4 + labelW;
        // The width leaves room for two digits and a degree sign on the right plus gaps; with a
        // 44-pixel label slot it is 128 - 4 - 44 - 4 - the width of "00°" - 6.
        int w = TILT_PANEL_W - 4 - labelW - 4 - f_96547_.m_92895_("00°") - 6;
        // y is 6 below the map's top, 2 below the panel's top.
        return new int[] {x, view.y + 6, w};
    }

    /** The state-dependent hint shown on the map. */
    private String hintKey() {
        // Order matters: PATHS is tested before comingSoon, then STRUCTURES, TERRAFORM, and BUILD
        // by source.
        if (mode == TableMode.PATHS) {
            PathNetwork net = paths.network();
            // A fence with nodes gets its own hint whatever is selected.
            if (net.kind == PathNetwork.Kind.FENCE && !net.nodes.isEmpty()) {
                return "table.architectblueprints.hint.fence";
            }
            return net.nodes.isEmpty() ? "table.architectblueprints.hint.network_start"
                    : paths.selectedNode() != null ? "table.architectblueprints.hint.network_selected"
                    : "table.architectblueprints.hint.network";
        }
        if (mode.comingSoon()) {
            return "table.architectblueprints.hint.soon";
        }
        if (mode == TableMode.STRUCTURES) {
            return StructureEditor.kit() == null ? "table.architectblueprints.hint.structures_pick"
                    : StructureEditor.assembly == null ? "table.architectblueprints.hint.structures_start"
                    : structures.growing() ? "table.architectblueprints.hint.structures_grow"
                    : structures.nodePiece() >= 0 ? "table.architectblueprints.hint.structures_node"
                    : "table.architectblueprints.hint.structures";
        }
        if (mode == TableMode.TERRAFORM) {
            return !terra.hasSelection() ? "table.architectblueprints.hint.terraform_pick"
                    : terra.usesNetwork() ? "table.architectblueprints.hint.terraform_network"
                    : terra.usesLine() ? "table.architectblueprints.hint.terraform_line"
                    : "table.architectblueprints.hint.terraform_area";
        }
        return switch (state.source) {
            // Example: with 0, 1 or 2 points the key ends in point1, point2 or point3; from 3
            // points on it is points_done.
            case POINTS -> state.points.size() < 3
                    ? "table.architectblueprints.hint.point" + (state.points.size() + 1)
                    : "table.architectblueprints.hint.points_done";
            case WALL -> "table.architectblueprints.hint.wall";
            case HERE -> "table.architectblueprints.hint.here";
        };
    }

    private void drawHint(GuiGraphics g) {
        PoseStack pose = g.m_280168_();
        // The hint sits on its own plate at the top, scaled down.
        float scale = 0.85f;
        // Wrap width: map width minus 52, the tilt panel and 6, divided by the 0.85 scale, at
        // least 60. Example: a 400-pixel map gives (400 - 186) / 0.85, i.e. 251.
        int maxWidth = (int) ((view.width - 52 - TILT_PANEL_W - 6) / scale);
        List<FormattedCharSequence> hint = f_96547_.m_92923_(
                Component.m_237115_(hintKey()), Math.max(60, maxWidth));
        int w = 0;
        for (FormattedCharSequence line : hint) {
            w = Math.max(w, f_96547_.m_92724_(line));
        }
        // Box size in screen pixels: widest line times 0.85 plus 8, and 8.5 pixels per line plus
        // 5; two lines give a height of 22.
        int boxW = (int) (w * scale) + 8;
        int boxH = (int) (hint.size() * 10 * scale) + 5;
        // The plate starts at view.x + 42, right of the compass drawn around view.x + 22.
        g.m_280509_(view.x + 42, view.y + 3, view.x + 42 + boxW, view.y + 3 + boxH, 0xC00C2B52);
        g.m_280637_(view.x + 42, view.y + 3, boxW, boxH, BlueprintStyle.INK_FAINT);
        pose.m_85836_();
        pose.m_252880_(view.x + 46, view.y + 6, 0);
        pose.m_85841_(scale, scale, 1f);
        int ly = 0;
        for (FormattedCharSequence line : hint) {
            g.m_280649_(f_96547_, line, 0, ly, BlueprintStyle.INK, false);
            ly += 10;
        }
        pose.m_85849_();
        // The controls line is pinned to the bottom edge of the map.
        float small = 0.75f;
        List<FormattedCharSequence> controls = f_96547_.m_92923_(
                Component.m_237115_("table.architectblueprints.hint.controls"),
                (int) ((view.width - 12) / small));
        int lines = controls.size();
        // Example: two control lines at 0.75 scale take 15 pixels, so top lies 19 pixels above the
        // map's bottom.
        int top = view.y + view.height - 4 - (int) (lines * 10 * small);
        g.m_280509_(view.x + 2, top - 2, view.x + view.width - 2, view.y + view.height - 2, 0xA00C2B52);
        pose.m_85836_();
        pose.m_252880_(view.x + 6, top, 0);
        pose.m_85841_(small, small, 1f);
        int cy = 0;
        for (FormattedCharSequence line : controls) {
            g.m_280649_(f_96547_, line, 0, cy, BlueprintStyle.INK_DIM, false);
            cy += 10;
        }
        pose.m_85849_();
        // The status line goes above the controls line.
        statusY = top - 14;
    }

    /** The planned building as a mesh at the anchor. */
    private void drawPlanMesh(PoseStack pose) {
        // Without an anchor there is nothing to place; mesh and key are dropped so a new anchor
        // requests a fresh mesh.
        if (state.anchor == null) {
            planMesh.clear();
            lastPlanKey = null;
            return;
        }
        Plan plan = state.plan;
        // The key includes the identity of the rule set and style, so a
        // reloaded rule set with the same id still triggers a rebuild.
        CompoundTag key = plan.save();
        Object ruleSet = plan.ruleSet == null ? null
                : RuleSetLibrary.get(plan.ruleSet);
        Object style = plan.style == null ? null
                : RuleSetLibrary.get(plan.style);
        // Identity hashes of the looked-up rule set and style; a missing one gives 0.
        key.m_128405_("_rs", System.identityHashCode(ruleSet));
        key.m_128405_("_st", System.identityHashCode(style));
        // Only a changed key requests a new mesh; the plan is copied so edits after this point do
        // not reach the supplier.
        if (!key.equals(lastPlanKey)) {
            lastPlanKey = key;
            Plan snapshot = plan.copy();
            planMesh.request(key, true, 120L,
                    () -> PreviewBlocks.plan(snapshot));
        }
        // Nothing is drawn while mesh() returns null.
        BlockMesh mesh = planMesh.mesh();
        if (mesh != null) {
            BlockPos anchor = state.anchor.m_122646_();
            pose.m_85836_();
            // The mesh is anchor-relative; the pose moves it into place.
            pose.m_252880_(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_());
            mesh.draw(pose);
            pose.m_85849_();
        }
    }

    private void drawPoints(GuiGraphics g) {
        List<BlockPos> pts = state.points;
        // Two points span the footprint; the far edges get + 1 so the outline covers whole blocks.
        // Example: X 3 and 7 give edges 3 and 8, and with Z 10 and 13 the label reads 5 × 4.
        if (pts.size() >= 2) {
            BlockPos a = pts.get(0);
            BlockPos b = pts.get(1);
            // The outline lies at the lower of the two heights.
            int floor = Math.min(a.m_123342_(), b.m_123342_());
            int x0 = Math.min(a.m_123341_(), b.m_123341_());
            int x1 = Math.max(a.m_123341_(), b.m_123341_()) + 1;
            int z0 = Math.min(a.m_123343_(), b.m_123343_());
            int z1 = Math.max(a.m_123343_(), b.m_123343_()) + 1;
            int[][] corners = {{x0, z0}, {x1, z0}, {x1, z1}, {x0, z1}};
            for (int i = 0; i < 4; i++) {
                int[] c0 = corners[i];
                int[] c1 = corners[(i + 1) % 4];
                Vec2 s0 = view.screen(c0[0], floor, c0[1]);
                Vec2 s1 = view.screen(c1[0], floor, c1[1]);
                BlueprintStyle.dashed(g, (int) s0.f_82470_, (int) s0.f_82471_, (int) s1.f_82470_, (int) s1.f_82471_,
                        BlueprintStyle.ACCENT);
            }
            String size = (Math.abs(a.m_123341_() - b.m_123341_()) + 1) + " × "
                    + (Math.abs(a.m_123343_() - b.m_123343_()) + 1);
            // The size label sits at the footprint's centre on a dark plate.
            Vec2 mid = view.screen((a.m_123341_() + b.m_123341_()) / 2.0 + 0.5, floor,
                    (a.m_123343_() + b.m_123343_()) / 2.0 + 0.5);
            int mx = (int) mid.f_82470_;
            int my = (int) mid.f_82471_;
            g.m_280509_(mx - f_96547_.m_92895_(size) / 2 - 2, my - 5,
                    mx + f_96547_.m_92895_(size) / 2 + 2, my + 5, 0xA00C2B52);
            g.m_280137_(f_96547_, size, mx, my - 4, BlueprintStyle.ACCENT);
        }

        // The third point marks the height: a line at its column from the first point's height up
        // to its own.
        if (pts.size() >= 3) {
            BlockPos base = pts.get(0);
            BlockPos h = pts.get(2);
            Vec2 lo = view.screen(h.m_123341_() + 0.5, base.m_123342_(), h.m_123343_() + 0.5);
            Vec2 hi = view.screen(h.m_123341_() + 0.5, h.m_123342_(), h.m_123343_() + 0.5);
            BlueprintStyle.line(g, (int) lo.f_82470_, (int) lo.f_82471_, (int) hi.f_82470_, (int) hi.f_82471_, 1,
                    BlueprintStyle.ACCENT);
        }

        // Markers draw in list order, the held one in the accent colour, labelled P1, P2 and so on
        // with their Y, e.g. y64.
        for (int i = 0; i < pts.size(); i++) {
            BlockPos p = pts.get(i);
            Vec2 sp = view.screen(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            int px = (int) sp.f_82470_;
            int py = (int) sp.f_82471_;
            boolean active = i == draggingPoint;
            BlueprintStyle.ring(g, px, py, POINT_RADIUS,
                    active ? BlueprintStyle.ACCENT : BlueprintStyle.INK);
            BlueprintStyle.ring(g, px, py, POINT_RADIUS - 2, BlueprintStyle.INK_FAINT);
            g.m_280509_(px, py, px + 1, py + 1, BlueprintStyle.ACCENT);
            g.m_280056_(f_96547_, "P" + (i + 1), px + POINT_RADIUS + 2, py - 9, BlueprintStyle.INK, false);
            g.m_280056_(f_96547_, "y" + p.m_123342_(), px + POINT_RADIUS + 2, py + 1, BlueprintStyle.INK_DIM, false);
        }
    }

    /** A small cross at the anchor. */
    private void drawAnchor(GuiGraphics g) {
        // A 9-pixel cross centred on the anchor block.
        if (state.anchor == null) {
            return;
        }
        BlockPos a = state.anchor.m_122646_();
        Vec2 sa = view.screen(a.m_123341_() + 0.5, a.m_123342_(), a.m_123343_() + 0.5);
        int ax = (int) sa.f_82470_;
        int ay = (int) sa.f_82471_;
        g.m_280509_(ax - 4, ay, ax + 5, ay + 1, 0xFFFF5CE1);
        g.m_280509_(ax, ay - 4, ax + 1, ay + 5, 0xFFFF5CE1);
    }

    /** The player as a dot with a direction arrow. */
    private void drawPlayer(GuiGraphics g) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Vec2 sp = view.screen(player.m_20185_(), player.m_20186_(), player.m_20189_());
        int px = (int) sp.f_82470_;
        int py = (int) sp.f_82471_;
        // Degrees to radians; the point one block ahead along yaw is projected and the arrow
        // scaled to 7 pixels, so its length does not depend on zoom or tilt. len has a floor of
        // 0.001 so coinciding points do not divide by zero.
        float yaw = player.m_146908_() * 0.017453292F;
        Vec2 ahead = view.screen(player.m_20185_() - Mth.m_14031_(yaw), player.m_20186_(),
                player.m_20189_() + Mth.m_14089_(yaw));
        double len = Math.max(0.001, Math.hypot(ahead.f_82470_ - sp.f_82470_, ahead.f_82471_ - sp.f_82471_));
        int tipX = px + (int) Math.round((ahead.f_82470_ - sp.f_82470_) / len * 7);
        int tipY = py + (int) Math.round((ahead.f_82471_ - sp.f_82471_) / len * 7);
        BlueprintStyle.line(g, px, py, tipX, tipY, 2, BlueprintStyle.ACCENT);
        g.m_280509_(px - 2, py - 2, px + 3, py + 3, BlueprintStyle.ACCENT);
    }

    /** X coordinates along the top edge, only while the map is not rotated. */
    private void drawRulers(GuiGraphics g) {
        // Skipped while the map is rotated by more than half a degree.
        if (Math.abs(view.yaw) > 0.5f) {
            return;
        }
        // Tick spacing: 16 from zoom 3, 32 from zoom 1.2, 64 below.
        int step = view.zoom >= 3 ? 16 : (view.zoom >= 1.2 ? 32 : 64);
        Vec2 left = view.toWorldAt(view.x, view.y + view.height / 2.0, view.referenceY);
        Vec2 right = view.toWorldAt(view.x + view.width, view.y + view.height / 2.0, view.referenceY);
        // Ticks at multiples of step across the map's width, found at mid height on the reference
        // height; labels sit 10 pixels above the map.
        for (int wx = Mth.m_14167_(left.f_82470_ / step) * step; wx < right.f_82470_; wx += step) {
            int sx = (int) view.screen(wx, view.referenceY, view.centerZ).f_82470_;
            g.m_280509_(sx, view.y - 4, sx + 1, view.y, BlueprintStyle.INK);
            g.m_280056_(f_96547_, Integer.toString(wx), sx + 2, view.y - 10, BlueprintStyle.INK_DIM, false);
        }
    }

    /** North direction in the corner; a click on it resets the rotation. */
    private void drawCompass(GuiGraphics g, int cx, int cy) {
        // nx and ny form the screen direction of north: straight up at yaw 0, turned with the
        // map's yaw.
        float yaw = view.yaw * 0.017453292F;
        float nx = Mth.m_14031_(yaw);   // screen-space north
        float ny = -Mth.m_14089_(yaw);
        g.m_280509_(cx - 13, cy - 13, cx + 14, cy + 14, 0x600C2B52);
        BlueprintStyle.ring(g, cx, cy, 12, BlueprintStyle.INK);
        // Accent needle 10 pixels north, a plain 9-pixel tail south and a dim 9-pixel bar across.
        BlueprintStyle.line(g, cx, cy, cx + Math.round(nx * 10), cy + Math.round(ny * 10),
                2, BlueprintStyle.ACCENT);
        BlueprintStyle.line(g, cx, cy, cx - Math.round(nx * 9), cy - Math.round(ny * 9),
                1, BlueprintStyle.INK);
        BlueprintStyle.line(g, cx - Math.round(-ny * 9), cy - Math.round(nx * 9),
                cx + Math.round(-ny * 9), cy + Math.round(nx * 9), 1, BlueprintStyle.INK_DIM);
        // The N label sits 18 pixels out along north.
        int lx = cx + Math.round(nx * 18);
        int ly = cy + Math.round(ny * 18) - 4;
        if (ly < view.y + 1) {
            // The label would leave the map at the top: draw it inside the ring.
            ly = cy + Math.round(ny * 9) - 4;
        }
        g.m_280137_(f_96547_, "N", lx, ly, BlueprintStyle.ACCENT);
    }

    private boolean overCompass(double mx, double my) {
        // Same centre as drawCompass, view.x + 22 and view.y + 22, with a 14-pixel radius, just
        // outside the 12-pixel ring.
        return Math.hypot(mx - (view.x + 22), my - (view.y + 22)) <= 14;
    }

    // --------------------------------------------------------------- input --

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets first; anything else clears the focus.
        if (super.m_6375_(mx, my, button)) {
            return true;
        }
        m_7522_(null);

        // After the widgets: strip, gallery, tilt slider, map bounds, compass, then the active
        // editor or BUILD's points; remaining map clicks start a pan or a tilt.
        TableNode node = strip.nodeAt(mx, my);
        if (node != null) {
            selected = node;
            inspectorScroll = 0;
            // The click pitch rises 0.1 per position of the node in the chain.
            BlueprintWidgets.click(0.7f + chain().indexOf(node) * 0.1f);
            m_232761_();
            return true;
        }

        // The gallery takes all clicks on the stage.
        if (galleryShown()) {
            // Returns the gallery's own answer, so clicks between cards go no further.
            return gallery.mouseClicked(mx, my, button, f_96547_);
        }

        int[] slider = tiltSliderBounds();
        // Hit area: the slider widened by 4 pixels on each side, from 2 above to 12 below its y.
        if (button == 0 && mx >= slider[0] - 4 && mx <= slider[0] + slider[2] + 4
                && my >= slider[1] - 2 && my <= slider[1] + 12) {
            draggingTiltSlider = true;
            setTiltFromSlider(mx);
            return true;
        }

        // Clicks outside the map, the inspector included, stop here.
        if (!view.contains(mx, my)) {
            return false;
        }
        if (button == 0 && overCompass(mx, my)) {
            // Resets only the yaw; zoom and tilt stay.
            view.yaw = 0f;
            BlueprintWidgets.click(1.6f);
            return true;
        }

        // The mode editors get the map clicks first; left pans, right tilts.
        if (mode == TableMode.PATHS) {
            if (paths.mouseClicked(mx, my, button)) {
                return true;
            }
            // A click the editor declines tilts on the right button and pans on the left; other
            // buttons set neither but still count as handled.
            if (button == 1) {
                tilting = true;
            } else {
                panning = button == 0;
            }
            return true;
        }

        // STRUCTURES and TERRAFORM follow the same pattern with their own editors.
        if (mode == TableMode.STRUCTURES) {
            if (structures.mouseClicked(mx, my, button)) {
                return true;
            }
            if (button == 1) {
                tilting = true;
            } else {
                panning = button == 0;
            }
            return true;
        }

        if (mode == TableMode.TERRAFORM) {
            // Network tools edit through the path editor, the others through the terraform editor.
            boolean handled = terra.usesNetwork()
                    ? paths.mouseClicked(mx, my, button)
                    : terra.mouseClicked(mx, my, button);
            if (handled) {
                return true;
            }
            if (button == 1) {
                tilting = true;
            } else {
                panning = button == 0;
            }
            return true;
        }

        if (mode != TableMode.BUILD) {
            if (button == 1) {
                tilting = true;
            } else {
                panning = button == 0;
            }
            return true;
        }

        // BUILD: the marker under the cursor, if any, decides between removing, dragging or the
        // map actions.
        int hit = pointAt(mx, my);

        if (button == 1) {
            // Right-click on a marker removes that point; elsewhere it tilts.
            if (hit >= 0) {
                state.points.remove(hit);
                BlueprintWidgets.click(0.6f);
                changed();
            } else {
                tilting = true;
            }
            return true;
        }

        if (button != 0) {
            return false;
        }
        // Left-click on a marker starts a drag; m_7979_ moves it and the release settles it.
        if (hit >= 0) {
            draggingPoint = hit;
            return true;
        }

        BlockPos ground = groundAt(mx, my);
        // The third point marks the height: it starts at least four blocks
        // (or the plan's height) above the lower of the first two.
        if (ground != null && state.source == TableState.Source.POINTS
                && state.points.size() < 3) {
            // Example: first two points at Y 64 and 66 with plan height 3 put the third at Y 68
            // (64 + max(3, 4)); with height 10 it goes to 74.
            BlockPos point = state.points.size() == 2
                    ? new BlockPos(ground.m_123341_(),
                    Math.min(state.points.get(0).m_123342_(), state.points.get(1).m_123342_())
                            + Math.max(state.plan.height, 4),
                    ground.m_123343_())
                    : ground;
            state.points.add(point);
            BlueprintWidgets.click(1.0f + state.points.size() * 0.2f);
            changed();
            return true;
        }

        // A WALL source asks the server to detect the wall only while m_96638_ holds; a plain
        // click pans.
        if (ground != null && state.source == TableState.Source.WALL && m_96638_()) {
            detectWall(ground);
            return true;
        }

        // Any other left click pans, including clicks on columns of unknown height.
        panning = true;
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        // Order: slider, tilt, the editors' drags in PATHS and TERRAFORM, a held marker, then
        // panning.
        if (draggingTiltSlider) {
            setTiltFromSlider(mx);
            return true;
        }
        if (tilting) {
            // Half a degree of yaw per pixel across and half a degree of tilt per pixel, dragging
            // up raising the tilt.
            view.rotate((float) dx * 0.5f);
            view.tiltBy((float) -dy * 0.5f);
            return true;
        }
        if (mode == TableMode.PATHS && button == 0 && paths.mouseDragged(mx, my, dx, dy)) {
            return true;
        }
        if (mode == TableMode.TERRAFORM && button == 0
                && (terra.usesNetwork() ? paths.mouseDragged(mx, my, dx, dy)
                : terra.mouseDragged(mx, my, dx, dy))) {
            return true;
        }
        if (draggingPoint >= 0 && draggingPoint < state.points.size()) {
            BlockPos old = state.points.get(draggingPoint);
            // Vertical move: one block per drag event that moved more than half a pixel, opposite
            // to dy, so dragging up raises the point.
            if (m_96638_() || (view.tilt >= 20 && m_96637_())) {
                // Shift, or Ctrl on a tilted map, moves the point up and down.
                int newY = old.m_123342_() - (int) Math.signum(dy) * (Math.abs(dy) > 0.5 ? 1 : 0);
                state.points.set(draggingPoint, new BlockPos(old.m_123341_(), newY, old.m_123343_()));
            } else {
                // Horizontal move: the block under the cursor, with the old Y kept.
                Vec2 w = view.toWorld(mx, my, terrain);
                state.points.set(draggingPoint,
                        new BlockPos(Mth.m_14143_(w.f_82470_), old.m_123342_(), Mth.m_14143_(w.f_82471_)));
            }
            // Points are applied without changed(), so no m_232761_ runs during the drag; m_6348_
            // calls changed() on release.
            state.applyPoints(Minecraft.m_91087_().f_91073_.m_46472_());
            return true;
        }
        if (panning) {
            view.pan(dx, dy);
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Ending a marker drag settles the plan once through changed().
        if (draggingPoint >= 0) {
            draggingPoint = -1;
            BlueprintWidgets.click(1.1f);
            changed();
        }
        // Editors get the release only for the left button and only when it does not end a slider
        // drag or a tilt.
        if (mode == TableMode.PATHS && button == 0 && !draggingTiltSlider && !tilting) {
            paths.mouseReleased(mx, my);
        }
        if (mode == TableMode.TERRAFORM && button == 0 && !draggingTiltSlider && !tilting) {
            if (terra.usesNetwork()) paths.mouseReleased(mx, my);
            else terra.mouseReleased(mx, my);
        }
        // The drag flags reset on any button's release.
        panning = false;
        tilting = false;
        draggingTiltSlider = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (super.m_6050_(mx, my, delta)) {
            return true;
        }
        // Over the inspector the wheel moves 18 pixels per notch within 0 and the limit;
        // view.height - 26 equals m_7856_'s inspectorBottom - inspectorTop, since view.y is HEADER
        // + 8.
        int inspectorLeft = f_96543_ - MARGIN - inspectorWidth;
        if (mx >= inspectorLeft && mx < inspectorLeft + inspectorWidth
                && my >= view.y && my < view.y + view.height) {
            int maxScroll = Math.max(0, inspectorContent - (view.height - 26));
            int next = Mth.m_14045_(inspectorScroll - (int) Math.signum(delta) * 18, 0, maxScroll);
            if (next != inspectorScroll) {
                inspectorScroll = next;
                m_232761_();
            }
            // Inside the inspector the wheel is consumed even at a scroll limit.
            return true;
        }
        if (galleryShown()) {
            return gallery.mouseScrolled(mx, my, delta);
        }
        if (view.contains(mx, my)) {
            // The mode editors get the wheel first.
            if (mode == TableMode.PATHS && paths.mouseScrolled(mx, my, delta)) {
                return true;
            }
            if (mode == TableMode.STRUCTURES && structures.mouseScrolled(delta)) {
                return true;
            }
            if (mode == TableMode.TERRAFORM
                    && (terra.usesNetwork() ? paths.mouseScrolled(mx, my, delta)
                    : terra.mouseScrolled(mx, my, delta))) {
                return true;
            }
            // On points: the wheel raises or lowers them.
            int hit = mode == TableMode.BUILD ? pointAt(mx, my) : -1;
            if (hit >= 0) {
                BlockPos p = state.points.get(hit);
                state.points.set(hit, p.m_6630_(delta > 0 ? 1 : -1));
                BlueprintWidgets.click(delta > 0 ? 1.5f : 1.2f);
                changed();
            } else {
                view.zoomAt(mx, my, delta, terrain);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // A focused text field takes every key but Escape.
        if (m_7222_() instanceof EditBox box && box.m_93696_() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            box.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // The inspector's name field gets the same treatment even when it is not m_7222_.
        if (nameBox != null && nameBox.m_93696_() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            nameBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        // Editors take keys only while the map is shown, not the gallery.
        if (mode == TableMode.STRUCTURES && !galleryShown() && structures.keyPressed(keyCode)) {
            return true;
        }
        if ((mode == TableMode.PATHS || (mode == TableMode.TERRAFORM && terra.usesNetwork()))
                && !galleryShown() && paths.keyPressed(keyCode)) {
            return true;
        }
        // Step in blocks shrinks with zoom, 48 / zoom with a minimum of 1: zoom 2 moves 24, zoom
        // 0.5 moves 96, zoom 60 moves 1.
        double step = Math.max(1.0F, 48.0F / view.zoom);
        switch (keyCode) {
            case GLFW.GLFW_KEY_W -> view.move(0, step);
            case GLFW.GLFW_KEY_S -> view.move(0, -step);
            case GLFW.GLFW_KEY_A -> view.move(-step, 0);
            case GLFW.GLFW_KEY_D -> view.move(step, 0);
            // Q and E turn the map by 15 degrees.
            case GLFW.GLFW_KEY_Q -> view.rotate(-15f);
            case GLFW.GLFW_KEY_E -> view.rotate(15f);
            default -> {
                // Home recentres on the player without changing zoom, yaw or tilt.
                if (keyCode == GLFW.GLFW_KEY_HOME) {
                    LocalPlayer player = Minecraft.m_91087_().f_91074_;
                    view.centerX = player.m_20185_();
                    view.centerZ = player.m_20189_();
                    return true;
                }
                return super.m_7933_(keyCode, scanCode, modifiers);
            }
        }
        // Handled keys report true; unhandled ones went to the superclass in the default branch.
        return true;
    }

    private void setTiltFromSlider(double mx) {
        // Example: a click three quarters along the slider sets tilt to 0.75 of MAX_TILT;
        // positions beyond either end are held to 0 and MAX_TILT.
        int[] r = tiltSliderBounds();
        view.tilt = Mth.m_14036_((float) (mx - r[0]) / r[2] * MapView.MAX_TILT, 0f, MapView.MAX_TILT);
    }

    /** Index of the point marker under the cursor, or -1. */
    private int pointAt(double mx, double my) {
        // Scans from the last point back, so where markers overlap the newest in the list wins;
        // the hit box reaches 7 pixels from the centre, 2 more than POINT_RADIUS.
        for (int i = state.points.size() - 1; i >= 0; i--) {
            BlockPos p = state.points.get(i);
            Vec2 sp = view.screen(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5);
            double px = sp.f_82470_;
            double py = sp.f_82471_;
            if (Math.abs(mx - px) <= 7 && Math.abs(my - py) <= 7) {
                return i;
            }
        }
        return -1;
    }

    @Nullable
    private BlockPos groundAt(double mx, double my) {
        // The world position under the cursor is floored to a column whose surface height comes
        // from the terrain map.
        Vec2 w = view.toWorld(mx, my, terrain);
        int x = Mth.m_14143_(w.f_82470_);
        int z = Mth.m_14143_(w.f_82471_);
        short h = terrain.height(x, z);
        // A height of TerrainMap.UNKNOWN means no height is known for the column, and the caller
        // then treats the click as hitting no ground.
        return h == TerrainMap.UNKNOWN ? null : new BlockPos(x, h, z);
    }

    @Override
    public void m_7379_() {
        // Closing saves the plan and, if edited, the current network.
        act(TableActionMessage.Action.SAVE);
        // The network save follows the plan save and only while the editor reports unsaved edits;
        // markSaved prevents a repeat.
        if (paths.dirty()) {
            BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(
                    hand, paths.network().save(),
                    PathActionMessage.Action.SAVE));
            paths.markSaved();
        }
        super.m_7379_();
    }

    /** Sends the action, saves an edited network and closes. */
    void actAndClose(TableActionMessage.Action action) {
        // Like m_7379_ but with the given action instead of SAVE; it calls the superclass close
        // directly, so the override's extra SAVE is not sent.
        act(action);
        if (paths.dirty()) {
            BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(
                    hand, paths.network().save(),
                    PathActionMessage.Action.SAVE));
            paths.markSaved();
        }
        super.m_7379_();
    }

    @Override
    public void m_7861_() {
        // While a child screen covers this one the resources stay open; otherwise terrain, world
        // mesh, plan mesh and the three editors close, and the flag makes m_7856_ reopen them.
        if (!childOpen) {
            resourcesClosed = true;
            terrain.close();
            world.close();
            planMesh.close();
            paths.close();
            terra.close();
            structures.close();
        }
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    TableState state() {
        return state;
    }

    /** Test hook: sets the map tilt. */
    public void uiTestTilt(float degrees) {
        view.tilt = degrees;
    }

    public void uiTestZoomOnAnchor(float zoom) {
        // Zooms and, with an anchor, centres on the anchor block and takes its height as
        // reference; without one only the zoom changes.
        view.zoom = zoom;
        if (state.anchor != null) {
            view.referenceY = state.anchor.m_122646_().m_123342_();
            view.centerX = state.anchor.m_122646_().m_123341_() + 0.5;
            view.centerZ = state.anchor.m_122646_().m_123343_() + 0.5;
        }
    }

    /** Test hook: zooms onto a position. */
    public void uiTestZoomOn(BlockPos pos, float zoom) {
        view.zoom = zoom;
        view.referenceY = pos.m_123342_();
        view.centerX = pos.m_123341_() + 0.5;
        view.centerZ = pos.m_123343_() + 0.5;
    }

    public void uiTestRotate(float degrees) {
        view.yaw = degrees;
    }

    public void uiTestSelect(String node) {
        // An unknown name makes valueOf throw IllegalArgumentException.
        selected = TableNode.valueOf(node);
        inspectorScroll = 0;
        m_232761_();
    }

    /** Test hook: selects a node of the strip by index. */
    public void uiTestSelect(int index) {
        List<TableNode> chain = chain();
        // Indexes past the end select the last node.
        selected = chain.get(Math.min(index, chain.size() - 1));
        m_232761_();
    }

    public void uiTestMode(String name) {
        // Goes through switchMode, so the remembered nodes update as on a tab click.
        switchMode(TableMode.valueOf(name));
    }

    public void uiTestScrollInspector(int pixels) {
        // Sets the offset unchecked; m_7856_ brings it back within the content height.
        inspectorScroll = pixels;
        m_232761_();
    }

    /** Like a gallery click: picks a building with the style that lists it. */
    public void uiTestPickBuilding(String ruleSet) {
        // An unknown rule set id does nothing.
        RuleSet set = RuleSetLibrary.get(ruleSet);
        if (set == null) {
            return;
        }
        // Uses the first style listing the building and that style's preset, as a click without a
        // chip would.
        RuleSet style = styleListing(RuleSetLibrary.ofKind("style"),
                set.id(), true);
        pickBuilding(set, style, styleParams(style, set.id(), true));
    }

    public void uiTestPathSelect(int nodeId) {
        paths.select(nodeId);
        m_232761_();
    }

    /** Opens the active building rule set in the rule editor. */
    public void uiTestOpenRuleEditor() {
        RuleSet set = state.plan.ruleSet == null ? null
                : RuleSetLibrary.get(state.plan.ruleSet);
        if (set != null) {
            openRuleEditor(set);
        }
    }

    /** Test hook: opens inspector sections of the active rule set. */
    public void uiTestOpenSections(String... sections) {
        // Opens sections for the network's rule set in PATHS and for the plan's rule set in the
        // other modes.
        String id = mode == TableMode.PATHS ? paths.network().ruleSet : state.plan.ruleSet;
        if (id != null) {
            TableInspector.openSections(id, List.of(sections));
        }
        m_232761_();
    }

    /** Mutates the current network and refreshes the preview. */
    public void uiTestNetwork(Consumer<PathNetwork> edit) {
        edit.accept(paths.network());
        paths.edited();
        m_232761_();
    }

    /** Test hook: sets a terraform tool, points and parameters directly. */
    public void uiTestTerraform(String tool, List<BlockPos> points,
            Map<String, Object> params) {
        // devSet applies tool, points and params; for NETWORK tools pickTool follows and the
        // params are put again after it.
        TerraformEditor.devSet(tool, points, params);
        // Network tools are picked like a gallery click, then the parameters apply.
        TerrainRuleSet set = TerrainRuleSets.get(tool);
        if (set != null && set.tool.input == TerrainTool.Input.NETWORK) {
            terra.pickTool(set);
            TerraformEditor.PARAMS.putAll(params);
        }
        terra.edited();
    }

    /** Test hook: sets a world generation entry with points and count. */
    public boolean uiTestWorldGen(String id, List<BlockPos> points,
            int count) {
        boolean ok = TerraformEditor.devSetWorldGen(id, points, count);
        terra.edited();
        return ok;
    }

    /** Test hook: selects a gallery source and chip like a click. */
    public void uiTestGallerySource(String source,
            String chip) {
        // Sets source and chip without the resets a gallery click does; BUILD and PATHS store the
        // chip as the style filter, "" as null, and the world generation list is requested in any
        // mode.
        Gallery.Source s = Gallery.Source.valueOf(source);
        if (mode == TableMode.TERRAFORM) {
            terraformSource = s;
            terraformChip = chip;
        } else if (mode == TableMode.BUILD) {
            buildingSource = s;
            styleFilter = chip.isEmpty() ? null : chip;
        } else {
            pathSource = s;
            styleFilter = chip.isEmpty() ? null : chip;
        }
        TerraformEditor.requestWorldGenList();
        m_232761_();
    }

    /** Nothing left to load or build. */
    public boolean uiTestReady() {
        // Ready when terrain and world are loaded and no mesh, preview or thumbnail work is
        // pending; the structure editor only counts on STRUCTURES.
        return terrain.ready() && world.ready() && !planMesh.busy()
                && !paths.busy() && !terra.busy()
                && !Thumbnails.busy()
                && (mode != TableMode.STRUCTURES || !structures.busy());
    }

    public static String uiTestThumbnailStats() {
        return Thumbnails.stats();
    }

    /** Scrolls the gallery to the top. */
    public void uiTestGalleryTop() {
        gallery.scrollTop();
    }

    /** Test hook: sets the first vanilla world generation entry of a category whose id contains the part. */
    public boolean uiTestWorldGenFirst(String category, String part,
            List<BlockPos> points, int count) {
        // Returns the result of the first matching vanilla entry, or false when none matches.
        for (WorldGenEntry e : WorldGenClientState.entries) {
            if (e.vanilla() && e.category().equals(category) && e.id().contains(part)) {
                return uiTestWorldGen(e.id(), points, count);
            }
        }
        return false;
    }

    /** Test hook: sets the biome brush. */
    public void uiTestBiome(String id) {
        TerraformEditor.devSetBiome(id);
        terra.edited();
    }

    /** Test hook: picks a structure kit. */
    public void uiTestStructureKit(String kitId) {
        // An unknown kit id leaves the pick unchanged but still calls m_232761_.
        KitIndex.Kit kit = KitClient.index().kit(kitId);
        if (kit != null) {
            structures.pickKit(kit);
        }
        m_232761_();
    }

    /** Test hook: places the start piece of the picked kit. */
    public void uiTestStructureStart(String piece,
            BlockPos ground) {
        // The piece replaces the start reference only while a kit is picked.
        if (StructureEditor.kitId != null && piece != null) {
            StructureEditor.startRef =
                    new PieceRef(StructureEditor.kitId, piece, 0);
        }
        structures.placeStart(ground);
    }

    /** Test hook: attaches a piece at a connector. */
    public boolean uiTestStructureAttach(String connectorPart,
            @Nullable String piece) {
        boolean ok = structures.devAttach(connectorPart, piece);
        m_232761_();
        return ok;
    }

    /** Test hook: selects a connector node. */
    public void uiTestStructureNode(String connectorPart,
            @Nullable String piece) {
        structures.devSelectNode(connectorPart, piece);
        m_232761_();
    }

    /** Test hook: grows the structure to the given depth. */
    public void uiTestStructureGrow(int depth) {
        // growDepth is static, so the depth stays for later grows.
        StructureEditor.growDepth = depth;
        structures.grow(false);
    }

    public void uiTestArm(String type) {
        arm(type);
    }

    public void uiTestBuild() {
        act(TableActionMessage.Action.BUILD);
    }

    public void uiTestOpenCreatures() {
        openCreatures();
    }

    public void uiTestStructureAcceptGrow() {
        structures.acceptGrow();
    }

    public void uiTestStructureClear() {
        structures.clear();
    }

    /** Test hook: switches the network kind. */
    public void uiTestKind(String kind) {
        paths.setKind(PathNetwork.Kind.valueOf(kind));
        m_232761_();
    }

    /** Test hook: encloses the building with the given offset. */
    public void uiTestEnclose(int offset) {
        encloseOffset = offset;
        encloseBuilding();
        m_232761_();
    }

    public void uiTestStartTerraform() {
        terra.start();
    }

    /** Like the HERE button: anchors at the player's position. */
    public void uiTestUseHere() {
        state.source = TableState.Source.HERE;
        useHere();
    }

    /** Test hook: deletes every network node one by one. */
    public void uiTestDeleteAllNodes() {
        // Iterates a copy, since deleting nodes changes the network's own list.
        for (PathNetwork.Node n : List.copyOf(paths.network().nodes)) {
            paths.select(n.id());
            paths.deleteSelected();
        }
    }

    /** Test hook: removes the terraform points from the last one back. */
    public void uiTestDeleteTerraformPoints() {
        while (!terra.points().isEmpty()) {
            // Removes the last point until none remain.
            terra.devRemovePoint(terra.points().size() - 1);
        }
    }

    /** Test hook: removes a measuring point. */
    public void uiTestDeleteMeasuringPoint(int index) {
        // Indexes past the end are ignored.
        if (index < state.points.size()) {
            state.points.remove(index);
            changed();
        }
    }

    /** Test hook: removes the root piece of the assembly. */
    public void uiTestStructureRemoveRoot() {
        // Only acts when an assembly with a root exists.
        if (StructureEditor.assembly != null && StructureEditor.assembly.root() != null) {
            structures.remove(StructureEditor.assembly.root().id());
        }
    }

    /** Arms and executes in one step. */
    public void uiTestResetAll() {
        // armed holds right after arm in the same call, since far less than ten seconds pass.
        arm(RESET_ALL);
        if (armed(RESET_ALL)) {
            disarm();
            resetAll();
        }
    }

    public void uiTestClearMode() {
        arm(CLEAR_MODE);
        if (armed(CLEAR_MODE)) {
            disarm();
            clearMode();
        }
    }

    /** Test hook: a snapshot of the screen's state. */
    public Map<String, Object> uiTestInfo() {
        // Insertion-ordered, so keys come out in the order written; planMeshBlocks is -1 without a
        // mesh and terraformWarnings null without a result.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("mode", mode);
        info.put("node", selected);
        info.put("anchor", state.anchor == null ? null : state.anchor.m_122646_().m_123344_());
        info.put("points", state.points.size());
        info.put("billBlocks", bills.get(mode).blocks());
        info.put("worldOverrides", world.hasOverrides());
        info.put("terraformPoints", terra.points().size());
        info.put("terraformResult", terra.result() != null);
        info.put("planMeshBlocks", planMesh.mesh() == null ? -1 : planMesh.mesh().blocks);
        info.put("planMeshError", planMesh.error());
        info.put("pathPreviewBlocks", paths.previewBlocks());
        info.put("pathPreviewError", paths.previewError());
        info.put("network", paths.network().nodes.size() + " nodes / "
                + paths.network().edges.size() + " edges");
        info.put("structures", structures.debugInfo());
        info.put("terraformPreview", terra.previewBlocks());
        info.put("terraformError", terra.error());
        info.put("terraformWarnings", terra.result() == null ? null
                : terra.result().warnings());
        return info;
    }
}
