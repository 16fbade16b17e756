/*
 * Lays out the planning table's inspector column for one selected node. build() dispatches on the
 * node to a builder method that stacks widgets top-down by advancing a y cursor, and it returns
 * the height used so the caller can scroll. Every widget passes through place(), which hides
 * widgets outside the visible band and registers them with the screen. Widget callbacks write into
 * the shared TableState and Plan, the path network, or static editor fields, then notify the
 * screen (changed, edited, refreshInspector) so it can recompute and rebuild. Shared helpers
 * render rule-set parameters in folds, material-slot pickers, and the job panel with its material
 * bill and two-click confirm.
 */
package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.kit.KitAssembly;
import de.peldedor.blueprints.kit.KitClient;
import de.peldedor.blueprints.kit.KitGeometry;
import de.peldedor.blueprints.kit.KitIndex;
import de.peldedor.blueprints.kit.KitOptions;
import de.peldedor.blueprints.kit.PieceRef;
import de.peldedor.blueprints.network.PathActionMessage;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.path.PathStyle;
import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.table.TableState;

import java.util.Arrays;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the inspector panel for the selected node. Widgets outside the
 * visible {@code top}/{@code bottom} bounds are placed but hidden.
 *
 * <p>Section fold state of parameter categories is kept in the client-only
 * static map {@link #OPEN_SECTIONS}, keyed by rule-set id, so categories stay
 * open across rebuilds. It is not part of the table state.</p>
 */
final class TableInspector {

    /**
     * ROW is the vertical step after each standard control and H is the control height, so stacked
     * controls sit 2 pixels apart; pickers, captions and notes use their own steps.
     */
    private static final int ROW = 18;
    private static final int H = 16;
    /** Rule-set id → open folds, kept as long as the client runs. */
    private static final java.util.Map<String, java.util.Set<String>> OPEN_SECTIONS = new java.util.HashMap<>();

    private final PlanningTableScreen screen;
    private final TableState state;
    private final Plan plan;
    private final TableNode node;
    /**
     * Layout cursor: x and w fix the column, y is the next free position in scrolled coordinates,
     * and top/bottom bound the visible band. All of them are set by build(), so the builder
     * methods only make sense when called from it.
     */
    private int x, y, w, top, bottom;
    /**
     * Cap on the bill lines listed before the show-all button is needed; the returned-items list
     * uses its own cap of 5.
     */
    private static final int MATERIAL_ROWS = 8;

    /**
     * The plan is read from the state once here, so every builder in this instance writes to that
     * same Plan object.
     */
    TableInspector(PlanningTableScreen screen, TableState state, TableNode node) {
        this.screen = screen;
        this.state = state;
        this.plan = state.plan;
        this.node = node;
    }

    /** Builds into a virtual strip at origin {@code x, y - scroll}, {@code w} wide, clipping at {@code top}/{@code bottom}. */
    int build(int x, int y, int w, int bottom, int scroll) {
        this.x = x;
        // Shifting by scroll while top keeps the unscrolled y is what pushes scrolled-away content
        // out of the band: with y 40 and scroll 30, the first widget lands at 10, above top 40,
        // and place() hides it.
        this.y = y - scroll;
        this.w = w;
        this.top = y;
        this.bottom = bottom;
        // Measured from the shifted origin, so the returned height is the content height whatever
        // the scroll; a start of 10 and a final cursor of 310 give 300.
        int start = this.y;
        switch (node) {
            case SOURCE -> source();
            case TEMPLATE -> template();
            case SHAPE -> shape();
            case PATTERN -> pattern();
            case DETAIL -> detail();
            case PARAMS -> buildingParams();
            case MATERIAL -> material();
            case OUTPUT -> output();
            case NETWORK -> network();
            case PATH_RULES -> pathRules();
            case PATH_PARAMS -> pathParams();
            case PATH_MATERIAL -> pathMaterial();
            case PATH_OUTPUT -> pathOutput();
            case TF_TOOL -> tfTool();
            case TF_AREA -> tfArea();
            case TF_PARAMS -> tfParams();
            case TF_OUTPUT -> tfOutput();
            case ST_KIT -> stKit();
            case ST_START -> stStart();
            case ST_ASSEMBLE -> stAssemble();
            case ST_OUTPUT -> stOutput();
            case SOON -> soon();
            // Nodes without an inspector build nothing and report height 0.
            default -> {}
        }
        return this.y - start;
    }

    /**
     * Every widget goes through here: it decides visibility against the band, then hands the
     * widget to the screen, whose return value is passed back so callers can set further flags on
     * it.
     */
    private <T extends net.minecraft.client.gui.components.AbstractWidget> T place(T widget) {
        // The widget is visible only if its start value and its start plus extent both fall inside
        // top..bottom. A widget straddling either edge is placed but hidden: with bottom 200, one
        // starting at 190 with extent 16 ends at 206 and is hidden.
        widget.f_93624_ = widget.m_252907_() >= top && widget.m_252907_() + widget.m_93694_() <= bottom;
        return screen.add(widget);
    }

    /**
     * Section headings are translation keys under table.architectblueprints.section.<key>.
     */
    private void section(String key) {
        sectionTitle(Component.m_237115_("table.architectblueprints.section." + key));
    }

    /**
     * A heading takes 16 pixels in all: 2 above it and 14 for the heading itself.
     */
    private void sectionTitle(Component title) {
        y += 2;
        place(new BlueprintWidgets.Section(x, y, w, title));
        y += 14;
    }

    private BlueprintWidgets.Slider slider(String key, int min, int max,
                                           java.util.function.IntSupplier get, java.util.function.IntConsumer set) {
        // Wraps the setter so every value change also calls screen.changed(). The slider is
        // returned so the caller can disable it afterwards through the same flag that disableAllIf
        // clears.
        var s = place(new BlueprintWidgets.Slider(x, y, w, H, label(key), min, max, get,
                v -> { set.accept(v); screen.changed(); }, v -> Integer.toString(v)));
        y += ROW;
        return s;
    }

    private <T> void segmented(String key, java.util.List<T> values, java.util.function.Supplier<T> get, java.util.function.Consumer<T> set) {
        // The display function casts each value to a raw Enum, so this helper only works for enum
        // lists; the key selects the translation family passed to TableNode.enumName.
        place(new BlueprintWidgets.Segmented<>(x, y, w, H, values, get,
                v -> { set.accept(v); screen.changed(); }, v -> TableNode.enumName(key, (Enum) v)));
        y += ROW;
    }

    // --- nodes ---

    private void source() {
        section("where");
        segmented("source", Arrays.asList(TableState.Source.values()), () -> state.source, v -> state.source = v);
        // Point mode offers clearing the collected points, and that button is disabled while none
        // are stored; the extra note appears only when the plan is a building.
        if (state.source == TableState.Source.POINTS) {
            button("clear_points", screen::clearPoints).f_93623_ = !state.points.isEmpty();
            if (plan.shape == Plan.Shape.BUILDING) {
                note("points_building");
            }
        } else if (state.source == TableState.Source.HERE) {
            // HERE mode adds a single button wired to screen::useHere; any other source shows only
            // the selector.
            button("use_here", screen::useHere);
        }
    }

    private void template() {
        // Buildings show the chosen rule set (name, optional description, style, and builtin or
        // own origin). Every other shape shows the classic shape name with a button leading to the
        // shape node.
        if (plan.shape == Plan.Shape.BUILDING) {
            RuleSet set = currentRuleSet();
            sectionTitle(Component.m_237115_("table.architectblueprints.section.template"));
            // Without a resolvable rule set only the pick hint is shown, and the method returns
            // before the gallery note at the end.
            if (set == null) {
                note("pick_template");
                return;
            }
            text(Component.m_237113_(set.name().get(TableNode.language())), BlueprintStyle.ACCENT);
            // The description line is skipped when its text for the current language is empty.
            if (!set.description().get(TableNode.language()).isEmpty()) {
                noteText(Component.m_237113_(set.description().get(TableNode.language())));
            }
            noteText(Component.m_237110_("table.architectblueprints.template.style", TableNode.styleName(plan.style)));
            // RuleSetLibrary.isBuiltin picks between the builtin and own wording; both receive the
            // rule-set id as their argument.
            noteText(Component.m_237110_(RuleSetLibrary.isBuiltin(set.id())
                    ? "table.architectblueprints.template.builtin" : "table.architectblueprints.template.own", set.id()));
            y += 2;
            button("adjust_params", () -> screen.selectNode(TableNode.PARAMS));
            button("edit_rules", () -> screen.openRuleEditor(set));
        } else {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.template"));
            text(TableNode.enumName("shape", plan.shape), BlueprintStyle.ACCENT);
            note("classic_shape");
            button("adjust_shape", () -> screen.selectNode(TableNode.SHAPE));
        }
        note("gallery_help");
    }

    private void shape() {
        section("shape");
        // BUILDING is dropped from a copy of the shape list, so this cycle only switches between
        // the classic shapes.
        var shapes = new java.util.ArrayList<>(Arrays.asList(Plan.Shape.values()));
        shapes.remove(Plan.Shape.BUILDING);
        cycle("shape", shapes, () -> plan.shape, v -> plan.shape = v);
        // Point mode with two or more points disables width, depth and the round toggle. Height is
        // disabled as well once there are three or more points.
        boolean points = state.source == TableState.Source.POINTS && state.points.size() >= 2;
        section("size");
        slider("width", 1, 128, () -> plan.width, v -> plan.width = v).f_93623_ = !points;
        // Depth is relabelled as circle height for a circle whose orientation is not horizontal,
        // and it is also disabled while round (plan.linked) is on.
        slider(plan.shape == Plan.Shape.CIRCLE && plan.orientation != Plan.Orientation.HORIZONTAL ? "circle_height" : "depth",
                1, 128, () -> plan.depth, v -> plan.depth = v).f_93623_ = !points && !plan.linked;
        // Height is also disabled for roofs while auto height is on, whatever the point count.
        slider("height", 1, 128, () -> plan.height, v -> plan.height = v).f_93623_ =
                (!points || state.points.size() < 3) && !(plan.shape.isRoof() && plan.autoHeight);
        // The same thickness value, range 1–16, is labelled stair width for spiral stairs.
        slider(plan.shape == Plan.Shape.SPIRAL_STAIRS ? "stair_width" : "thickness", 1, 16,
                () -> plan.thickness, v -> plan.thickness = v);
        toggle("round", () -> plan.linked, v -> plan.linked = v).f_93623_ = !points;
        section("options");
        if (plan.shape == Plan.Shape.CIRCLE) {
            segmented("orientation", Arrays.asList(Plan.Orientation.values()),
                    () -> plan.orientation, v -> plan.orientation = v);
        }
        // Filled is hidden for spiral stairs and roofs. Gapless is offered whenever filled is off
        // and the shape is not spiral stairs, so for roofs it depends on the stored filled value
        // even though its toggle is hidden.
        if (plan.shape != Plan.Shape.SPIRAL_STAIRS && !plan.shape.isRoof()) {
            toggle("filled", () -> plan.filled, v -> plan.filled = v);
        }
        if (!plan.filled && plan.shape != Plan.Shape.SPIRAL_STAIRS) {
            toggle("gapless", () -> plan.gapless, v -> plan.gapless = v);
        }
        if (plan.shape == Plan.Shape.SPIRAL_STAIRS) {
            slider("steps", 4, 64, () -> plan.stepsPerTurn, v -> plan.stepsPerTurn = v);
        }
        if (plan.shape.isRoof()) {
            stepper("overhang", () -> plan.overhang, v -> {
                // The overhang is clamped to 0–3 and applied as a delta. Outside point mode, width
                // and depth grow by twice the delta, one overhang per side: going from 1 to 3 adds
                // 2 to the overhang and 4 to width and depth. Requesting 5 while at 3 clamps to 3
                // and changes nothing.
                int clamped = Math.max(0, Math.min(3, v));
                int dOverhang = clamped - plan.overhang;
                plan.overhang += dOverhang;
                if (state.source != TableState.Source.POINTS) {
                    plan.width += 2 * dOverhang;
                    plan.depth += 2 * dOverhang;
                }
            });
            toggle("auto_height", () -> plan.autoHeight, v -> plan.autoHeight = v);
        }
        // Gable fill is offered only for the gable roof.
        if (plan.shape == Plan.Shape.GABLE_ROOF) {
            toggle("gable_fill", () -> plan.gableFill, v -> plan.gableFill = v);
        }
    }

    private void pattern() {
        section("pattern");
        cycle("pattern", Arrays.asList(Plan.Pattern.values()), () -> plan.pattern, v -> plan.pattern = v);
        // Spacing (2–16) is disabled for the SOLID, CHECKER and BATTLEMENTS patterns.
        slider("spacing", 2, 16, () -> plan.spacing, v -> plan.spacing = v).f_93623_ =
                plan.pattern != Plan.Pattern.SOLID && plan.pattern != Plan.Pattern.CHECKER
                        && plan.pattern != Plan.Pattern.BATTLEMENTS;
        // Runs after the widgets are placed so it can find and disable them; the controls stay
        // visible but inert when the pattern node does not apply to the current state and paths.
        disableAllIf(!TableNode.PATTERN.applies(state, screen.paths()));
    }

    private void detail() {
        section("detail");
        segmented("detail", Arrays.asList(Plan.Detail.values()), () -> plan.detail, v -> plan.detail = v);
        toggle("manual", () -> plan.manualOrientation, v -> plan.manualOrientation = v);
        note("detail_help");
        // Same rule as for the pattern node: everything placed above is disabled when the detail
        // node does not apply.
        disableAllIf(!TableNode.DETAIL.applies(state, screen.paths()));
    }

    private void buildingParams() {
        RuleSet set = currentRuleSet();
        if (set == null) {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.parameters"));
            note("pick_template");
            return;
        }
        // Parameter edits land in plan.params and are reported through screen.changed.
        parameters(set, plan.params, screen::changed);
        y += 4;
        // Two buttons share the row with a 4-pixel gap. With w 140, half is 68, and the second
        // button starts at x + 72 with the remaining 68; with w 141 it gets 69, so the right
        // button takes the odd pixel.
        int half = (w - 4) / 2;
        place(new BlueprintWidgets.Button(x, y, half, H, label("defaults"), () -> {
            // Defaults removes every stored value from plan.params instead of writing explicit
            // default values.
            plan.params.clear();
            screen.changed();
        }));
        place(new BlueprintWidgets.Button(x + half + 4, y, w - half - 4, H, label("edit_rules"),
                () -> screen.openRuleEditor(set)));
        y += ROW;
    }

    private void material() {
        // Buildings use the rule set's material slots, with the style's palette as fallback, and
        // return early. Classic shapes use the fixed A/B pickers and the stair/slab pickers below.
        if (plan.shape == Plan.Shape.BUILDING) {
            RuleSet set = currentRuleSet();
            if (set == null) {
                section("materials");
                note("pick_template");
            } else {
                // A null plan.style yields no style, so the slot fallbacks come from the slot
                // defaults alone.
                RuleSet style = plan.style == null ? null : RuleSetLibrary.get(plan.style);
                materialSlots(set, style, plan.materialOverrides, screen::changed);
            }
            return;
        }
        // Candidates come from the player's inventory, and the plain-block lists exclude stairs
        // and slabs. Material A's list has no empty entry, so A cannot be cleared here. Material
        // B's list starts with an empty entry shown as same-as-A.
        var blocks = inventory(i -> i instanceof BlockItem b
                && !(b.m_40614_() instanceof StairBlock) && !(b.m_40614_() instanceof SlabBlock), false);
        var blocksOrSame = inventory(i -> i instanceof BlockItem b
                && !(b.m_40614_() instanceof StairBlock) && !(b.m_40614_() instanceof SlabBlock), true);
        // Stair and slab lists start with an empty entry, which the pickers below show with the
        // automatic label.
        var stairs = inventory(i -> i instanceof BlockItem b && b.m_40614_() instanceof StairBlock, true);
        var slabs = inventory(i -> i instanceof BlockItem b && b.m_40614_() instanceof SlabBlock, true);
        section("materials");
        picker("material_a", blocks, plan.materialA, v -> plan.materialA = v, "choose");
        picker("material_b", blocksOrSame, plan.materialB, v -> plan.materialB = v, "same_as_a");
        // Variant pickers appear only for shapes with detail and a detail level other than BLOCKS.
        if (plan.shape.hasDetail() && plan.detail != Plan.Detail.BLOCKS) {
            section("variants");
            picker("stair_a", stairs, plan.stairA, v -> plan.stairA = v, "automatic");
            picker("slab_a", slabs, plan.slabA, v -> plan.slabA = v, "automatic");
            picker("stair_b", stairs, plan.stairB, v -> plan.stairB = v, "automatic");
            picker("slab_b", slabs, plan.slabB, v -> plan.slabB = v, "automatic");
        }
    }

    private void output() {
        boolean building = plan.shape == Plan.Shape.BUILDING;
        // Ready means a resolvable rule set for buildings and a chosen material A for everything
        // else; it enables the build path and the save button.
        boolean ready = building ? currentRuleSet() != null : plan.materialA != null;
        section("show");
        toggle("hologram", () -> state.hologram, v -> state.hologram = v);
        // The first failing condition becomes the reason: a missing anchor outranks a missing
        // template or material. When everything is present the reason is null and the build button
        // is enabled.
        Component why = state.anchor == null ? Component.m_237115_("table.architectblueprints.job.why_no_anchor")
                : !ready ? Component.m_237115_(building
                ? "table.architectblueprints.job.why_no_template" : "table.architectblueprints.job.why_no_material")
                : null;
        jobPanel("plan", label("build"), why == null, why,
                () -> screen.act(de.peldedor.blueprints.network.TableActionMessage.Action.BUILD),
                () -> screen.act(de.peldedor.blueprints.network.TableActionMessage.Action.CANCEL_BUILD));
        note("name");
        var name = new InkEditBox(x, y, w, H, Component.m_237115_("table.architectblueprints.name"));
        // The name box is limited to 48 characters and refilled each time this node is built. It
        // gets the rule-set name for buildings with a template and the translated default name
        // otherwise.
        name.m_94199_(48);
        name.m_94144_(building && currentRuleSet() != null ? currentRuleSet().name().get(TableNode.language())
                : Component.m_237115_("table.architectblueprints.default_name").getString());
        // Besides being placed, the box is handed to screen.setNameBox; this method keeps no
        // reference to it.
        screen.setNameBox(place(name));
        // Advances 2 pixels more than a normal row.
        y += 2 + ROW;
        section("save");
        button("save_blueprint", () -> screen.act(de.peldedor.blueprints.network.TableActionMessage.Action.SAVE_AS_BLUEPRINT))
                .f_93623_ = ready;
        // Capture is enabled only in point mode with exactly three points.
        button("capture", () -> screen.act(de.peldedor.blueprints.network.TableActionMessage.Action.CAPTURE))
                .f_93623_ = state.source == TableState.Source.POINTS && state.points.size() == 3;
        note("capture_help");
        clearModeBlock();
    }

    private void clearModeBlock() {
        section("reset");
        // Two-click confirm: the first click arms clear_mode and the second clears the mode. The
        // label and note show the armed state at build time, while the click handler rechecks
        // screen.armed when clicked.
        boolean armed = screen.armed("clear_mode");
        var b = button(armed ? "clear_mode_confirm" : "clear_mode", () -> {
            if (screen.armed("clear_mode")) {
                screen.disarm();
                screen.clearMode();
            } else {
                screen.arm("clear_mode");
            }
        });
        // The tooltip key ends with the current mode's enum name in lower case, so each mode has
        // its own tooltip entry.
        b.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(
                Component.m_237115_("table.architectblueprints.clear_mode.tooltip."
                        + screen.mode().name().toLowerCase(java.util.Locale.ROOT))));
        note(armed ? "clear_mode_confirm" : "clear_mode");
    }

    @Nullable
    private RuleSet currentRuleSet() {
        // Null when no rule set is chosen; otherwise it is whatever RuleSetLibrary.get returns for
        // the id, and every caller still checks for null.
        return plan.ruleSet == null ? null : RuleSetLibrary.get(plan.ruleSet);
    }

    // --- blueprints mode: path network ---

    private void network() {
        PathEditor paths = screen.paths();
        PathNetwork net = paths.network();
        section("network");
        // The kind selector is built directly rather than through segmented(). Its setter is
        // paths::setKind, no screen.changed() follows it here, and its names come from
        // TableNode.enumPath.
        place(new BlueprintWidgets.Segmented<>(x, y, w, H, Arrays.asList(PathNetwork.Kind.values()),
                () -> net.kind, paths::setKind, v -> TableNode.enumPath("kind", v)));
        y += ROW;
        noteText(Component.m_237110_("table.architectblueprints.network.info",
                net.nodes.size(), net.edges.size(), Math.round(paths.length())));

        // Networks that PathEditor.generated rejects get the terraformer hint and button in
        // addition to the normal controls below.
        if (!PathEditor.generated(net)) {
            // water networks are shaped in the terraformer
            note("water_phase_b");
            button("shape_in_terraformer", () -> screen.shapeWaterInTerraformer());
        }

        // selected node
        PathNetwork.Node sel = paths.selectedNode();
        // Node details appear only while a node is selected. The heading carries the node id, and
        // the note shows its position components joined with slashes.
        if (sel != null) {
            sectionTitle(Component.m_237110_("table.architectblueprints.network.node", sel.id()));
            noteText(Component.m_237113_(sel.pos().m_123341_() + " / " + sel.pos().m_123342_() + " / "
                    + sel.pos().m_123343_()));
            toggle("height_locked", sel::yLocked, paths::setLocked);
            caption("handle_mode");
            var modes = Arrays.asList(PathNetwork.HandleMode.values());
            // The getter re-reads the selection when called and falls back to AUTO when no node is
            // selected at that moment.
            choice(modes, () -> paths.selectedNode() == null ? PathNetwork.HandleMode.AUTO : paths.selectedNode().mode(),
                    paths::setMode, v -> TableNode.enumPath("mode", v));
            for (PathEditor.HandleRef h : paths.handles()) {
                Vec3 o = h.offset();
                // For each handle, len is the horizontal length of its offset, and yaw is an atan2
                // angle in degrees, shifted by 360 and reduced modulo 360 into 0–360. With the two
                // offset components 1 and 0, atan2(1, -0) gives 90; with 0 and -1 it gives 0.
                double len = Math.hypot(o.f_82479_, o.f_82481_);
                double yaw = (Math.toDegrees(Math.atan2(o.f_82479_, -o.f_82481_)) + 360) % 360;
                // other is the node at the far end of the handle's edge. It is shown with the
                // handle length and the edge length to one decimal, and with the rounded yaw.
                int other = h.edge().other(h.node());
                noteText(Component.m_237110_("table.architectblueprints.network.handle", other,
                        String.format(java.util.Locale.ROOT, "%.1f", len), Math.round(yaw),
                        String.format(java.util.Locale.ROOT, "%.1f", paths.length(h.edge()))));
            }
            button("delete_node", paths::deleteSelected);
        } else {
            note("network_help");
        }

        // Gate and enclose tools are built only for fence networks.
        if (net.kind == PathNetwork.Kind.FENCE) {
            fenceTools(paths, net);
        }

        section("network_tools");
        int half = (w - 4) / 2;
        place(new BlueprintWidgets.Button(x, y, half, H, label("node_at_player"), paths::addAtPlayer));
        var clear = place(new BlueprintWidgets.Button(x + half + 4, y, w - half - 4, H,
                label("clear_network"), paths::clear));
        // Clear is disabled while the network has no nodes.
        clear.f_93623_ = !net.nodes.isEmpty();
        y += ROW;
        note("network_controls");
    }

    /**
     * Fence-only inspector tools (blueprints mode): per-edge gates and
     * the enclose-building parameters/action. Each gate row has a Cycle
     * for the type ("" = default), a Stepper for the width and ✕ to
     * remove it.
     */
    private void fenceTools(PathEditor paths, PathNetwork net) {
        section("gates");
        // Gate type choices: the empty string stands for the default type and is stored as a null
        // type.
        var types = new java.util.ArrayList<>(Arrays.asList("", "gate", "double", "arch", "portcullis", "opening"));
        for (int i = 0; i < net.gates.size(); i++) {
            // idx is an effectively final copy of the loop index for the lambdas; each handler
            // writes back to the gate list at that index.
            int idx = i;
            PathNetwork.Gate gate = net.gates.get(i);
            // Each gate row splits the width. With w 140, third is 45: the type cycle is 88 wide,
            // the stepper starts at x + 90 and is 34 wide, and the 14-wide remove button sits at
            // the right edge from x + 126.
            int third = (w - 4) / 3;
            place(new BlueprintWidgets.Cycle<>(x, y, third * 2 - 2, H,
                    Component.m_237113_("#" + gate.from() + "→#" + gate.to()), types,
                    () -> gate.type() == null ? "" : gate.type(), v -> {
                        // The gate is replaced at its index by a new Gate copying from, to, s and
                        // width. Every gate change calls paths.edited() and then screen.changed().
                        net.gates.set(idx, new PathNetwork.Gate(gate.from(), gate.to(), gate.s(),
                                gate.width(), v.isEmpty() ? null : v));
                        paths.edited();
                        screen.changed();
                    },
                    v -> Component.m_237115_(v.isEmpty() ? "table.architectblueprints.path.gate.default"
                            : "table.architectblueprints.path.gate." + v)));
            place(new BlueprintWidgets.Stepper(x + third * 2, y, w - third * 2 - 16, H, Component.m_237119_(),
                    gate::width, v -> {
                        // Widths are clamped to 1–5 before storing, the same range as the new-gate
                        // width slider below.
                        net.gates.set(idx, new PathNetwork.Gate(gate.from(), gate.to(), gate.s(),
                                Math.max(1, Math.min(5, v)), gate.type()));
                        paths.edited();
                        screen.changed();
                    }));
            place(new BlueprintWidgets.Button(x + w - 14, y, 14, H, Component.m_237113_("✕"), () -> {
                // Removal shifts every later gate down by one index.
                net.gates.remove(idx);
                paths.edited();
                screen.changed();
            }));
            y += ROW;
        }
        // gate width for newly marked edges
        place(new BlueprintWidgets.Slider(x, y, w, H,
                Component.m_237115_("table.architectblueprints.path.label.gate_width"), 1, 5,
                () -> PathEditor.gateWidth, v -> { PathEditor.gateWidth = v; screen.refreshInspector(); },
                v -> Integer.toString(v)));
        // The gate-width slider above writes the static PathEditor.gateWidth and only refreshes
        // the inspector; it does not touch existing gates or call screen.changed().
        y += ROW;
        note("fence_gates");

        section("enclose");
        // Offset (0–12) and the rounded toggle below live as fields on the screen, and changing
        // either only calls refreshInspector.
        place(new BlueprintWidgets.Slider(x, y, w, H,
                Component.m_237115_("table.architectblueprints.path.label.enclose_offset"), 0, 12,
                () -> screen.encloseOffset, v -> { screen.encloseOffset = v; screen.refreshInspector(); },
                v -> Integer.toString(v)));
        y += ROW;
        place(new BlueprintWidgets.Toggle(x, y, w, H,
                Component.m_237115_("table.architectblueprints.path.label.rounded"),
                () -> screen.encloseRounded, v -> { screen.encloseRounded = v; screen.refreshInspector(); }));
        y += ROW;
        // Enclosing is disabled until the table has an anchor.
        place(new BlueprintWidgets.Button(x, y, w, H,
                Component.m_237115_("table.architectblueprints.path.label.enclose"),
                screen::encloseBuilding)).f_93623_ = state.anchor != null;
        y += ROW;
        note("fence_enclose");
    }

    private void pathRules() {
        PathNetwork net = screen.paths().network();
        sectionTitle(Component.m_237115_("table.architectblueprints.section.path_rules"));
        // Non-generated networks show only the hint, with no rule-set details or gallery note.
        if (!PathEditor.generated(net)) {
            note("water_phase_b");
            return;
        }
        // A network without a resolvable rule set is shown as a classic path. Otherwise its name,
        // description and style are shown as for a building template.
        RuleSet set = net.ruleSet == null ? null : RuleSetLibrary.get(net.ruleSet);
        if (set == null) {
            text(Component.m_237115_("table.architectblueprints.path.classic"), BlueprintStyle.ACCENT);
            note("path_classic");
        } else {
            text(Component.m_237113_(set.name().get(TableNode.language())), BlueprintStyle.ACCENT);
            if (!set.description().get(TableNode.language()).isEmpty()) {
                noteText(Component.m_237113_(set.description().get(TableNode.language())));
            }
            noteText(Component.m_237110_("table.architectblueprints.template.style",
                    TableNode.styleName(net.styleSet)));
            button("adjust_params", () -> screen.selectNode(TableNode.PATH_PARAMS));
        }
        note("gallery_help");
    }

    private void pathParams() {
        PathEditor paths = screen.paths();
        PathNetwork net = paths.network();
        RuleSet set = net.ruleSet == null ? null : RuleSetLibrary.get(net.ruleSet);
        // Three early exits, checked in this order: a non-generated network, a fence without a
        // rule set, and a classic road without a rule set. The last one gets preset and width
        // controls.
        if (!PathEditor.generated(net)) {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.parameters"));
            note("water_phase_b");
            return;
        }
        if (set == null && net.kind == PathNetwork.Kind.FENCE) {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.parameters"));
            note("fence_pick");
            return;
        }
        if (set == null) {
            // classic road: style preset and width
            sectionTitle(Component.m_237115_("table.architectblueprints.section.parameters"));
            caption("path_preset");
            // The options mix the marker string custom with every PathStyle preset; the getter
            // reports custom while net.style.preset is null.
            var options = new java.util.ArrayList<Object>();
            options.add("custom");
            options.addAll(Arrays.asList(PathStyle.Preset.values()));
            place(new BlueprintWidgets.Cycle<>(x, y, w, H, Component.m_237119_(), options,
                    () -> net.style.preset == null ? "custom" : net.style.preset,
                    v -> {
                        // Choosing custom changes nothing, because only a Preset value is applied.
                        // A preset goes through net.style.applyPreset, then paths.edited() and
                        // screen.changed().
                        if (v instanceof PathStyle.Preset p) {
                            net.style.applyPreset(p);
                            paths.edited();
                            screen.changed();
                        }
                    },
                    v -> Component.m_237115_("table.architectblueprints.path.preset."
                            + (v instanceof Enum<?> e ? e.name().toLowerCase(java.util.Locale.ROOT) : "custom"))));
            y += ROW;
            // Width 1–9 writes net.style.width directly; this method leaves net.style.preset
            // untouched.
            place(new BlueprintWidgets.Slider(x, y, w, H,
                    Component.m_237115_("table.architectblueprints.path.label.width"), 1, 9,
                    () -> net.style.width, v -> { net.style.width = v; paths.edited(); screen.changed(); },
                    v -> Integer.toString(v)));
            y += ROW;
            note("path_classic");
            return;
        }
        // Rule-set paths reuse the shared parameter renderer on net.params; each edit marks the
        // path as edited before calling screen.changed().
        parameters(set, net.params, () -> { paths.edited(); screen.changed(); });
        y += 4;
        button("defaults", () -> { net.params.clear(); paths.edited(); screen.changed(); });
    }

    private void pathMaterial() {
        PathEditor paths = screen.paths();
        PathNetwork net = paths.network();
        RuleSet set = net.ruleSet == null ? null : RuleSetLibrary.get(net.ruleSet);
        // Materials need a generated network that has a rule set. The note names the missing part,
        // checking generation first.
        if (!PathEditor.generated(net) || set == null) {
            section("materials");
            note(!PathEditor.generated(net) ? "water_phase_b" : "path_classic");
            return;
        }
        // The network's style set supplies palette fallbacks, as the plan style does for
        // buildings.
        RuleSet style = net.styleSet == null ? null : RuleSetLibrary.get(net.styleSet);
        materialSlots(set, style, net.materialOverrides, () -> { paths.edited(); screen.changed(); });
    }

    private void pathOutput() {
        PathEditor paths = screen.paths();
        PathNetwork net = paths.network();
        section("build");
        noteText(Component.m_237110_("table.architectblueprints.network.info",
                net.nodes.size(), net.edges.size(), Math.round(paths.length())));
        // Beyond a length of 4096 the network counts as too long: a note shows the limit and the
        // same text becomes the reason the build is disabled.
        boolean tooLong = paths.length() > 4096;
        if (!PathEditor.generated(net)) {
            note("water_phase_b");
        } else if (tooLong) {
            noteText(Component.m_237110_("table.architectblueprints.note.too_long", 4096));
        }
        // The preview block count is shown only when it is positive.
        if (paths.previewBlocks() > 0) {
            noteText(Component.m_237110_("table.architectblueprints.network.preview_blocks", paths.previewBlocks()));
        }
        boolean fence = net.kind == PathNetwork.Kind.FENCE;
        // Reason order: a non-generated (water) network, then no edges, then too long; null
        // enables the build.
        Component why = !PathEditor.generated(net) ? Component.m_237115_("table.architectblueprints.job.why_water")
                : net.edges.isEmpty() ? Component.m_237115_("table.architectblueprints.job.why_no_network")
                : tooLong ? Component.m_237110_("table.architectblueprints.note.too_long", 4096)
                : null;
        // Fence networks use the fence job type and label, everything else the path type; both
        // send BUILD and CANCEL through screen.sendPath.
        jobPanel(fence ? "fence" : "path", label(fence ? "build_fence" : "build_path"), why == null, why,
                () -> screen.sendPath(PathActionMessage.Action.BUILD, false),
                () -> screen.sendPath(PathActionMessage.Action.CANCEL, false));
        note("path_build_help");
        section("save");
        button("save_network", () -> screen.sendPath(PathActionMessage.Action.SAVE, false));
        clearModeBlock();
    }

    // --- terraformer mode ---

    private void tfTool() {
        TerraformEditor terra = screen.terra();
        String lang = TableNode.language();
        sectionTitle(Component.m_237115_("table.architectblueprints.section.terraform_tool"));
        // A world-gen entry takes precedence over a terrain tool. With neither selected only the
        // pick hint appears, and the draw button is left out.
        if (terra.worldGen() != null) {
            de.peldedor.blueprints.terraform.worldgen.WorldGenEntry e = terra.worldGen();
            text(Component.m_237113_(TerraformNames.worldGenName(e)), BlueprintStyle.ACCENT);
            noteText(Component.m_237113_(e.id()));
            noteText(Component.m_237113_(e.modName())
                    .m_130946_(" · ").m_7220_(Component.m_237115_(e.categoryKey())));
            noteText(Component.m_237115_("table.architectblueprints.terraform.worldgen.kind."
                    + e.kind().name().toLowerCase(java.util.Locale.ROOT)));
        } else if (terra.tool() == null) {
            note("terraform_pick");
            return;
        } else {
            de.peldedor.blueprints.terraform.TerrainRuleSet tool = terra.tool();
            text(Component.m_237113_(tool.name(lang)), BlueprintStyle.ACCENT);
            noteText(Component.m_237113_(tool.description(lang)));
            // The tool line's key ends with the tool's own id.
            noteText(Component.m_237115_("table.architectblueprints.terraform.tool." + tool.tool.id()));
        }
        button("terraform_draw", () -> screen.selectNode(TableNode.TF_AREA));
        note("terraform_gallery_help");
    }

    private void tfArea() {
        TerraformEditor terra = screen.terra();
        if (!terra.hasSelection()) {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.terraform_area"));
            note("terraform_pick");
            return;
        }
        // Tools that use the network show network stats and node controls instead of area points,
        // and return before the area section.
        if (terra.usesNetwork()) {
            // tools that follow the path network
            sectionTitle(Component.m_237115_("table.architectblueprints.section.network"));
            PathNetwork net = screen.paths().network();
            noteText(Component.m_237110_("table.architectblueprints.network.info",
                    net.nodes.size(), net.edges.size(), Math.round(screen.paths().length())));
            note("terraform_network");
            int half = (w - 4) / 2;
            place(new BlueprintWidgets.Button(x, y, half, H, label("node_at_player"), screen.paths()::addAtPlayer));
            var clear = place(new BlueprintWidgets.Button(x + half + 4, y, w - half - 4, H,
                    label("clear_network"), screen.paths()::clear));
            clear.f_93623_ = !net.nodes.isEmpty();
            y += ROW;
            note("network_controls");
            return;
        }
        sectionTitle(Component.m_237115_("table.architectblueprints.section.terraform_area"));
        noteText(Component.m_237110_("table.architectblueprints.terraform.points", terra.points().size()));
        // Help text choice: line tools first, then world-gen placement, else the area help.
        note(terra.usesLine() ? "terraform_line_help"
                : terra.worldGen() != null ? "terraform_worldgen_points" : "terraform_area_help");
        // Clearing points is disabled while none are set.
        button("terraform_clear_points", terra::clearPoints).f_93623_ = !terra.points().isEmpty();
    }

    private void tfParams() {
        TerraformEditor terra = screen.terra();
        // World-gen entries use fixed controls on static TerraformEditor fields (count 1–64, seed,
        // rotation, mirror, placement rules, snap). Each change calls terra.edited(), and no
        // rule-set parameters follow.
        if (terra.worldGen() != null) {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.parameters"));
            place(new BlueprintWidgets.Slider(x, y, w, H,
                    Component.m_237115_("table.architectblueprints.terraform.worldgen.count"), 1, 64,
                    () -> TerraformEditor.count, v -> { TerraformEditor.count = v; terra.edited(); },
                    Integer::toString));
            y += ROW;
            // The seed is only displayed; the reroll button below is the only control for it here.
            noteText(Component.m_237115_("table.architectblueprints.terraform.worldgen.seed")
                    .m_130946_(": " + TerraformEditor.seed));
            place(new BlueprintWidgets.Button(x, y, w, H,
                    Component.m_237115_("table.architectblueprints.terraform.worldgen.reroll"),
                    terra::reroll));
            y += ROW;
            // Rotation names come from rotationName, and mirror names from pretty() applied to the
            // lower-cased enum name.
            place(new BlueprintWidgets.Cycle<>(x, y, w, H,
                    Component.m_237115_("table.architectblueprints.terraform.worldgen.rotation"),
                    Arrays.asList(net.minecraft.world.level.block.Rotation.values()),
                    () -> TerraformEditor.rotation, v -> { TerraformEditor.rotation = v; terra.edited(); },
                    v -> Component.m_237113_(rotationName(v))));
            y += ROW;
            place(new BlueprintWidgets.Cycle<>(x, y, w, H,
                    Component.m_237115_("table.architectblueprints.terraform.worldgen.mirror"),
                    Arrays.asList(net.minecraft.world.level.block.Mirror.values()),
                    () -> TerraformEditor.mirror, v -> { TerraformEditor.mirror = v; terra.edited(); },
                    v -> Component.m_237113_(pretty(v.name().toLowerCase(java.util.Locale.ROOT)))));
            y += ROW;
            place(new BlueprintWidgets.Toggle(x, y, w, H,
                    Component.m_237115_("table.architectblueprints.terraform.worldgen.rules"),
                    () -> TerraformEditor.placementRules, v -> { TerraformEditor.placementRules = v; terra.edited(); }));
            y += ROW;
            place(new BlueprintWidgets.Toggle(x, y, w, H,
                    Component.m_237115_("table.architectblueprints.terraform.worldgen.snap"),
                    () -> TerraformEditor.snap, v -> { TerraformEditor.snap = v; terra.edited(); }));
            y += ROW;
            return;
        }
        RuleSet rules = terra.toolRules();
        // Without tool rules only the pick hint shows.
        if (rules == null) {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.parameters"));
            note("terraform_pick");
            return;
        }
        // Biome tools get the biome picker before the regular rule parameters.
        if (terra.isBiome()) {
            biomePicker(terra);
        }
        // Terraform rule parameters are kept in the static TerraformEditor.PARAMS map, which the
        // defaults button clears.
        parameters(rules, TerraformEditor.PARAMS, terra::edited);
        y += 4;
        button("defaults", () -> {
            TerraformEditor.PARAMS.clear();
            terra.edited();
        });
    }

    private void biomePicker(TerraformEditor terra) {
        // The list is requested on every build. While WorldGenClientState.entries holds no biome
        // entry, the loading note replaces the picker.
        TerraformEditor.requestWorldGenList();
        section("biome");
        var biomes = new java.util.ArrayList<de.peldedor.blueprints.terraform.worldgen.WorldGenEntry>();
        for (de.peldedor.blueprints.terraform.worldgen.WorldGenEntry e : de.peldedor.blueprints.terraform.worldgen.WorldGenClientState.entries) {
            if (e.kind() == de.peldedor.blueprints.terraform.worldgen.WorldGenEntry.Kind.BIOME) {
                biomes.add(e);
            }
        }
        // Order: vanilla entries first, because false (from !vanilla) sorts before true, then by
        // namespace, then by display name.
        biomes.sort(java.util.Comparator.comparing((de.peldedor.blueprints.terraform.worldgen.WorldGenEntry e) -> !e.vanilla())
                .thenComparing(e -> e.namespace()).thenComparing(TerraformNames::worldGenName));
        var ids = biomes.stream().map(e -> e.id()).toList();
        if (ids.isEmpty()) {
            note("biome_loading");
            return;
        }
        // A missing or no longer listed selection is replaced by minecraft:cherry_grove when that
        // id is present, else by the first sorted id. The change is reported through
        // terra.edited().
        if (TerraformEditor.biomeId == null || !ids.contains(TerraformEditor.biomeId)) {
            TerraformEditor.biomeId = ids.contains("minecraft:cherry_grove")
                    ? "minecraft:cherry_grove" : ids.get(0);
            terra.edited();
        }
        var byId = new java.util.HashMap<String, de.peldedor.blueprints.terraform.worldgen.WorldGenEntry>();
        biomes.forEach(e -> byId.put(e.id(), e));
        // The 18-high picker labels each entry with its display name, adds the mod name for
        // non-vanilla entries, and falls back to the raw id if the lookup yields nothing.
        place(new BlueprintWidgets.SwatchPicker(x, y, w, 18, ids, () -> TerraformEditor.biomeId, terra::setBiome,
                TerraformEditor::biomeColor, id -> {
                    var e = byId.get(id);
                    return Component.m_237113_(e == null ? id : TerraformNames.worldGenName(e)
                            + (e.vanilla() ? "" : " · " + e.modName()));
                }));
        // 20 covers the 18-pixel picker plus a 2-pixel gap.
        y += 20;
        de.peldedor.blueprints.terraform.biome.BiomeChanger.Plan plan = terra.biomePlan();
        if (plan != null) {
            noteText(Component.m_237110_("table.architectblueprints.terraform.biome_cells",
                    plan.cells().size(), plan.columns().size()));
            // The loop variable w shadows the width field only inside the loop; text() still lays
            // out with the field.
            for (String w : plan.warnings()) {
                text(Component.m_237113_("⚠ ").m_7220_(Component.m_237115_(w)), BlueprintStyle.ALERT);
            }
        }
        note("biome_help");
    }

    /** Plain summary of canal, river or terrain results. */
    private void plainSummary(TerraformEditor terra, de.peldedor.blueprints.terraform.TerraformResult result) {
        String k = "table.architectblueprints.terraform.plain.";
        // Three summaries. Canal tools report levels and locks. River tools with flow samples
        // report the level range and the falls. Anything else with a height diff reports raised
        // and lowered columns; otherwise nothing is drawn.
        de.peldedor.blueprints.terraform.TerrainRuleSet tool = terra.tool();
        int length = (int) Math.round(screen.paths().length());
        if (tool != null && tool.tool == de.peldedor.blueprints.terraform.TerrainTool.CANAL) {
            // Distinct section levels, kept sorted, so first() and last() give the lowest and the
            // highest.
            java.util.TreeSet<Integer> levels = new java.util.TreeSet<>();
            result.sections().forEach(sec -> levels.add(sec.level()));
            // One level, or none, together with no locks gives a single line with that level (?
            // when empty); otherwise the range line and the lock details follow.
            if (levels.size() <= 1 && result.locks().isEmpty()) {
                text(Component.m_237110_(k + "canal_length", length).m_130946_(" · ")
                        .m_7220_(Component.m_237110_("table.architectblueprints.terraform.canal_level",
                                levels.isEmpty() ? "?" : levels.first())), BlueprintStyle.ACCENT);
            } else {
                text(Component.m_237110_(k + "canal_levels", length,
                        levels.isEmpty() ? "?" : levels.first(), levels.isEmpty() ? "?" : levels.last()),
                        BlueprintStyle.ACCENT);
                if (result.locks().isEmpty()) {
                    noteText(Component.m_237115_(k + "no_locks"));
                } else {
                    // Lock mechanism wording: elevators win over operated lock specs, which win
                    // over plain gates.
                    boolean lifts = !result.elevators().isEmpty();
                    noteText(Component.m_237110_(k + "locks", result.locks().size(),
                            lifts ? Component.m_237115_(k + "lock_elevators")
                                    : !result.lockSpecs().isEmpty()
                                    ? Component.m_237115_(k + "lock_operated")
                                    : Component.m_237115_(k + "lock_gates")));
                    int i = 1;
                    for (var lock : result.locks()) {
                        // Locks are numbered from 1, and the drop is upper minus lower, so a lock
                        // from 70 down to 64 shows 6.
                        MutableComponent line = Component.m_237110_(k + "lock_line", i++,
                                lock.upper(), lock.lower(), lock.upper() - lock.lower());
                        // A non-zero terrain change appends the reason: positive uses the up key
                        // and negative the down key, both with the absolute amount.
                        if (lock.terrainChange() != 0) {
                            line.m_130946_(" – ").m_7220_(Component.m_237110_(lock.terrainChange() > 0
                                    ? "table.architectblueprints.terraform.lock_reason_up"
                                    : "table.architectblueprints.terraform.lock_reason_down",
                                    Math.abs(lock.terrainChange())));
                        }
                        if (lifts) {
                            line.m_130946_(" · ").m_7220_(Component.m_237115_("table.architectblueprints.terraform.lock_elevator"));
                        }
                        noteText(line);
                    }
                }
            }
            if (!result.crossings().isEmpty()) {
                noteText(Component.m_237110_(k + "crossings", result.crossings().size()));
            }
        } else if (tool != null && tool.tool == de.peldedor.blueprints.terraform.TerrainTool.RIVER
                && !result.flow().isEmpty()) {
            // The flow list is known to be non-empty here, so hi and lo are always replaced by
            // real levels instead of the sentinel extremes.
            int hi = Integer.MIN_VALUE, lo = Integer.MAX_VALUE;
            for (var sample : result.flow()) {
                hi = Math.max(hi, sample.level());
                lo = Math.min(lo, sample.level());
            }
            text(Component.m_237110_(k + "river", length, hi, lo), BlueprintStyle.ACCENT);
            noteText(Component.m_237110_(result.waterfalls().isEmpty()
                    ? k + "no_falls" : k + "falls", result.waterfalls().size()));
        } else if (result.heightDiff() != null) {
            int raised = 0, lowered = 0, up = 0, down = 0;
            var diff = result.heightDiff();
            for (int i = 0; i < diff.before().length; i++) {
                // Entries whose before value is -0x8000 are skipped. For the rest, raised and
                // lowered count cells, and up and down track the largest rise and drop: before 60
                // with after 63 counts as raised and makes up at least 3.
                if (diff.before()[i] == -0x8000) {
                    continue;
                }
                int delta = diff.after()[i] - diff.before()[i];
                if (delta > 0) {
                    raised++;
                    up = Math.max(up, delta);
                } else if (delta < 0) {
                    lowered++;
                    down = Math.max(down, -delta);
                }
            }
            text(Component.m_237110_(k + "terrain", raised, up, lowered, down), BlueprintStyle.ACCENT);
        }
    }

    /**
     * Maps the four rotations to degrees; counter-clockwise 90 is shown as 270°.
     */
    private static String rotationName(net.minecraft.world.level.block.Rotation r) {
        return switch (r) {
            case NONE -> "0°";
            case CLOCKWISE_90 -> "90°";
            case CLOCKWISE_180 -> "180°";
            case COUNTERCLOCKWISE_90 -> "270°";
        };
    }

    private void tfOutput() {
        TerraformEditor terra = screen.terra();
        section("terraform_result");
        de.peldedor.blueprints.terraform.TerraformResult result = terra.result();
        // Result precedence: a biome plan, then a terraform result, then a positive preview count,
        // else a wait or not-ready note.
        if (terra.isBiome() && terra.biomePlan() != null) {
            de.peldedor.blueprints.terraform.biome.BiomeChanger.Plan plan = terra.biomePlan();
            noteText(Component.m_237110_("table.architectblueprints.terraform.biome_cells",
                    plan.cells().size(), plan.columns().size()));
            for (String w : plan.warnings()) {
                text(Component.m_237113_("⚠ ").m_7220_(Component.m_237115_(w)), BlueprintStyle.ALERT);
            }
        } else if (result != null) {
            plainSummary(terra, result);
            for (String w : result.warnings()) {
                text(Component.m_237113_("⚠ ").m_7220_(Component.m_237115_(w)), BlueprintStyle.ALERT);
            }
            noteText(Component.m_237110_("table.architectblueprints.terraform.summary",
                    result.changes().size(), result.coreColumns(), result.blendColumns()));
        } else if (terra.previewBlocks() > 0) {
            noteText(Component.m_237110_("table.architectblueprints.terraform.preview_blocks", terra.previewBlocks()));
        } else {
            note(terra.ready() ? "terraform_preview_wait" : "terraform_not_ready");
        }
        // The highlight toggle is hidden for world-gen entries. It invalidates the preview instead
        // of calling screen.changed(), and the legend note below follows the static flag either
        // way.
        if (terra.worldGen() == null) {
            toggle("highlight_changes", () -> TerraformEditor.showHeightDiff, v -> {
                TerraformEditor.showHeightDiff = v;
                terra.invalidatePreview();
            });
        }
        note(TerraformEditor.showHeightDiff ? "terraform_legend" : "terraform_result_view");
        Component why = terra.ready() ? null : Component.m_237115_("table.architectblueprints.note.terraform_not_ready");
        // replacing switches the start label to apply-change and adds the replace hint below the
        // panel.
        boolean replacing = terra.replacing();
        jobPanel("terraform",
                Component.m_237115_(replacing ? "table.architectblueprints.terraform.apply_change"
                        : "table.architectblueprints.terraform.start"),
                why == null, why, terra::start, TerraformEditor::cancel);
        if (replacing) {
            note("terraform_replace_hint");
        }
        // Undo is enabled only while undo is available and no terraform job runs. Unlike the start
        // button in jobPanel, it is still placed while a job is running.
        place(new BlueprintWidgets.Button(x, y, w, H, label("terraform_undo"), TerraformEditor::undo))
                .f_93623_ = de.peldedor.blueprints.terraform.TerraformClientState.undoAvailable()
                && !TerraformEditor.running();
        y += ROW;
        note("terraform_build_help");
        clearModeBlock();
    }

    // --- structures mode ---

    private void stKit() {
        // The kit comes from static StructureEditor state, not from the screen.
        KitIndex.Kit kit = StructureEditor.kit();
        sectionTitle(Component.m_237115_("table.architectblueprints.section.structure"));
        if (kit == null) {
            note("structures_pick");
            return;
        }
        text(Component.m_237113_(StructureEditor.name(kit.name(), StructureEditor.shortId(kit.id()))), BlueprintStyle.ACCENT);
        noteText(Component.m_237113_(kit.id()));
        // For a pending kit, a recorded capture failure shows a warning and a retry button, which
        // removes the kit's CAPTURES entry before requesting a new capture. Without a failure, a
        // recording label is shown instead.
        if (kit.pending()) {
            Component fail = StructureEditor.captureFailure(kit.id());
            if (fail != null) {
                text(Component.m_237113_("⚠ ").m_7220_(fail), BlueprintStyle.ALERT);
                button("structures_capture_retry", () -> {
                    StructureEditor.CAPTURES.remove(kit.id());
                    screen.structures().requestCapture(kit);
                });
            } else {
                // Util.m_137550_() / 400 % 4 yields 0 to 3 trailing dots for the recording label.
                long phase = net.minecraft.Util.m_137550_() / 400 % 4;
                text(Component.m_237115_("table.architectblueprints.structures.recording")
                        .m_130946_(".".repeat((int) phase)), BlueprintStyle.ACCENT);
                note("structures_recording_help");
            }
            return;
        }
        noteText(Component.m_237110_("table.architectblueprints.structures.kit_info",
                kit.pieces().size(), kit.variantCount()));
        noteText(Component.m_237115_("table.architectblueprints.structures.kind."
                + kit.kind().name().toLowerCase(java.util.Locale.ROOT)));
        button("structures_start", () -> screen.selectNode(TableNode.ST_START));
        note("structures_gallery_help");
    }

    private void stStart() {
        StructureEditor st = screen.structures();
        KitIndex.Kit kit = StructureEditor.kit();
        sectionTitle(Component.m_237115_("table.architectblueprints.section.start_piece"));
        if (kit == null) {
            note("structures_pick");
            return;
        }
        if (kit.pending()) {
            note("structures_recording_help");
            return;
        }
        // start pieces first
        var pieces = new java.util.ArrayList<>(kit.pieces());
        // List.sort is stable, so start pieces move to the front while each group keeps the kit's
        // order.
        pieces.sort(java.util.Comparator.comparing((KitIndex.Piece p) -> !p.start()));
        int shown = 0;
        for (KitIndex.Piece piece : pieces) {
            // The post-increment check lets 40 buttons through and breaks on the 41st piece.
            if (shown++ >= 40) {
                break;
            }
            // The button of the current start piece is disabled. Matching is by piece id only, so
            // any variant of that piece counts as selected.
            boolean sel = StructureEditor.startRef != null
                    && StructureEditor.startRef.piece().equals(piece.id());
            // Start pieces carry a star, and pieces with several variants show their variant
            // count.
            String label = (piece.start() ? "★ " : "")
                    + StructureEditor.name(piece.name(), StructureEditor.shortId(piece.id()))
                    + (piece.variants().size() > 1 ? "  (" + piece.variants().size() + ")" : "");
            // Picking a piece here always starts at variant 0; the variant cycle below changes it.
            var b = place(new BlueprintWidgets.Button(x, y, w, H, Component.m_237113_(label),
                    () -> st.pickStart(new PieceRef(kit.id(), piece.id(), 0))));
            b.f_93623_ = !sel;
            y += ROW;
        }
        // The variant cycle and the rotate button need a chosen start piece; the cycle appears
        // only when that piece has more than one variant.
        if (StructureEditor.startRef != null) {
            KitIndex.Piece piece = StructureEditor.index().piece(StructureEditor.startRef);
            if (piece != null && piece.variants().size() > 1) {
                var indices = new java.util.ArrayList<Integer>();
                for (int i = 0; i < piece.variants().size(); i++) {
                    indices.add(i);
                }
                place(new BlueprintWidgets.Cycle<>(x, y, w, H,
                        Component.m_237115_("table.architectblueprints.structures.variant"), indices,
                        () -> StructureEditor.startRef.variant(),
                        v -> st.pickStart(StructureEditor.startRef.withVariant(v)),
                        v -> Component.m_237113_(StructureEditor.name(
                                piece.variants().get(v).name(), StructureEditor.shortId(piece.variants().get(v).id())))));
                y += ROW;
            }
            place(new BlueprintWidgets.Button(x, y, w, H,
                    Component.m_237110_("table.architectblueprints.structures.rotate",
                            rotationName(StructureEditor.startRotation)), st::rotateStart));
            y += ROW;
        }
        note(StructureEditor.assembly == null ? "structures_place" : "structures_placed");
        if (StructureEditor.assembly != null) {
            button("structures_restart", st::clear);
        }
    }

    private void stAssemble() {
        StructureEditor st = screen.structures();
        KitAssembly assembly = st.assembly();
        if (assembly == null) {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.assembly"));
            note("structures_place");
            return;
        }
        // Three states: a grow preview offers accept, reroll and discard; a selected open node
        // shows its candidates; otherwise a plain assembly heading.
        if (st.growing()) {
            section("grow");
            note("structures_grow_preview");
            // With w 140, third is 44: buttons at x, x + 48 and x + 96, the last taking the
            // remaining 44.
            int third = (w - 8) / 3;
            place(new BlueprintWidgets.Button(x, y, third, H, label("grow_accept"), st::acceptGrow));
            place(new BlueprintWidgets.Button(x + third + 4, y, third, H, label("grow_reroll"),
                    () -> st.grow(true)));
            place(new BlueprintWidgets.Button(x + 2 * third + 8, y, w - 2 * third - 8, H, label("grow_discard"),
                    st::discardGrow));
            y += ROW;
        } else if (st.nodePiece() >= 0) {
            // selected open-node mode
            sectionTitle(Component.m_237110_("table.architectblueprints.structures.node",
                    StructureEditor.shortId(String.valueOf(st.nodeConnector()))));
            KitGeometry.Candidate cand = st.candidate();
            if (cand == null) {
                note("structures_no_candidates");
            } else {
                // The candidate name is coloured as an alert when it conflicts and as good
                // otherwise.
                text(Component.m_237113_(StructureEditor.pieceName(cand.ref())),
                        st.candidateConflict() ? BlueprintStyle.ALERT : BlueprintStyle.GOOD);
                noteText(Component.m_237110_("table.architectblueprints.structures.candidate",
                        st.candidateIndex() + 1, st.candidates().size(),
                        rotationName(cand.transform().rotation())));
                // With w 140, quarter is 32: previous at x, next at x + 36, and rotate from x + 72
                // taking the remaining 68.
                int quarter = (w - 12) / 4;
                place(new BlueprintWidgets.Button(x, y, quarter, H, Component.m_237113_("◂"), () -> st.cycleCandidate(-1)));
                place(new BlueprintWidgets.Button(x + quarter + 4, y, quarter, H, Component.m_237113_("▸"), () -> st.cycleCandidate(1)));
                place(new BlueprintWidgets.Button(x + 2 * (quarter + 4), y, w - 2 * (quarter + 4), H,
                        label("structures_rotate"), st::nextRotation));
                y += ROW;
                if (st.candidateConflict()) {
                    text(Component.m_237115_("table.architectblueprints.structures.conflict"), BlueprintStyle.ALERT);
                }
                // Attaching is disabled for a conflicting candidate unless the kit options allow
                // overlap.
                button("structures_attach", st::attach).f_93623_ = !st.candidateConflict() || StructureEditor.options.allowOverlap();
            }
            note("structures_node_help");
        } else {
            sectionTitle(Component.m_237115_("table.architectblueprints.section.assembly"));
            note("structures_assemble_help");
        }
        // Grow depth (1–8) and the grow button are hidden during a preview; the button grows from
        // the selected node, or from the whole assembly when no node is selected.
        if (!st.growing()) {
            section("grow");
            place(new BlueprintWidgets.Slider(x, y, w, H, label("grow_depth"), 1, 8,
                    () -> StructureEditor.growDepth,
                    v -> { StructureEditor.growDepth = v; screen.refreshInspector(); }, Integer::toString));
            y += ROW;
            button(st.nodePiece() >= 0 ? "grow_node" : "grow_all", () -> st.grow(false));
        }
        section("pieces");
        int rows = 0;
        // Each tree row holds a placed-piece id and its depth. Rows past 60 are cut off with an
        // ellipsis, and ids missing from the assembly are skipped but still count toward the
        // limit.
        for (int[] row : st.tree()) {
            if (rows++ >= 60) {
                noteText(Component.m_237113_("…"));
                break;
            }
            KitAssembly.Placed p = assembly.get(row[0]);
            if (p == null) {
                continue;
            }
            // Indent is 6 pixels per level, capped at depth 6, which is 36 pixels.
            int indent = Math.min(6, row[1]) * 6;
            KitIndex.Piece piece = StructureEditor.index().piece(p.ref());
            boolean multi = piece != null && piece.variants().size() > 1 && !st.growing();
            // Space reserved on the right: 30 for the variant arrows when available, and 16 for
            // the remove button outside a preview; the name button takes the rest.
            int buttons = (multi ? 30 : 0) + (st.growing() ? 0 : 16);
            var b = place(new BlueprintWidgets.Button(x + indent, y, w - indent - buttons, H,
                    Component.m_237113_(StructureEditor.pieceName(p.ref())),
                    () -> st.selectPiece(p.id())));
            // The selected piece's button is disabled.
            b.f_93623_ = p.id() != st.selectedPiece();
            int bx = x + w - buttons;
            if (multi) {
                place(new BlueprintWidgets.Button(bx, y, 14, H, Component.m_237113_("◂"), () -> st.replaceVariant(p.id(), -1)));
                place(new BlueprintWidgets.Button(bx + 15, y, 14, H, Component.m_237113_("▸"), () -> st.replaceVariant(p.id(), 1)));
                bx += 30;
            }
            if (!st.growing()) {
                place(new BlueprintWidgets.Button(bx, y, 15, H, Component.m_237113_("✕"), () -> st.remove(p.id())));
            }
            y += ROW;
        }
    }

    private void stOutput() {
        StructureEditor st = screen.structures();
        KitOptions opt = StructureEditor.options;
        section("structure_options");
        // Each option change builds a new options value through its with-method and hands it to
        // st.setOptions.
        toggle("kit_processors", opt::processors, v -> st.setOptions(StructureEditor.options.withProcessors(v)));
        place(new BlueprintWidgets.Cycle<>(x, y, w, H, label("kit_terrain"), Arrays.asList(KitOptions.Terrain.values()),
                () -> StructureEditor.options.terrain(),
                v -> st.setOptions(StructureEditor.options.withTerrain(v)),
                v -> Component.m_237115_("table.architectblueprints.structures.terrain."
                        + v.name().toLowerCase(java.util.Locale.ROOT))));
        y += ROW;
        toggle("kit_loot", opt::loot, v -> st.setOptions(StructureEditor.options.withLoot(v)));
        toggle("kit_entities", opt::entities, v -> st.setOptions(StructureEditor.options.withEntities(v)));
        toggle("kit_overlap", opt::allowOverlap, v -> st.setOptions(StructureEditor.options.withAllowOverlap(v)));
        noteText(Component.m_237115_("table.architectblueprints.terraform.worldgen.seed")
                .m_130946_(": " + opt.seed()));
        // Reroll seeds a Random with seed × 31 + 5, takes its next long and keeps the low 28 bits,
        // so the new seed lies in 0–268435455.
        button("kit_reroll", () -> st.setOptions(StructureEditor.options
                .withSeed(new Random(opt.seed() * 31L + 5).nextLong() & 0x0FFFFFFFL)));

        KitClient.Status status = KitClient.status();
        // Building needs a placed assembly and no open grow preview.
        Component why = st.assembly() == null ? Component.m_237115_("table.architectblueprints.note.structures_place")
                : st.growing() ? Component.m_237115_("table.architectblueprints.note.structures_grow_preview") : null;
        jobPanel("structure_kit", label("kit_build"), why == null, why, st::build, st::cancel);
        // Undo reads KitClient.status(): it is enabled while undo blocks remain and no kit job
        // runs.
        place(new BlueprintWidgets.Button(x, y, w, H, label("terraform_undo"), st::undo))
                .f_93623_ = status.undoBlocks() > 0 && !status.running();
        y += ROW;
        note("kit_build_help");

        section("save");
        var name = new InkEditBox(x, y, w, H, Component.m_237115_("table.architectblueprints.name"));
        name.m_94199_(48);
        name.m_94144_(StructureEditor.blueprintName);
        // Each edit writes straight into StructureEditor.blueprintName, without any change
        // notification.
        name.m_94151_(v -> StructureEditor.blueprintName = v);
        place(name);
        y += ROW;
        // Saving is disabled until an assembly exists.
        button("kit_save_blueprint", st::saveBlueprint).f_93623_ = StructureEditor.assembly != null;
        clearModeBlock();
    }

    private void soon() {
        // Placeholder for modes without tools: the mode title and a note keyed by the mode name.
        sectionTitle(screen.mode().title());
        note("soon_" + screen.mode().name().toLowerCase(java.util.Locale.ROOT));
    }

    // --- shared parameter rendering ---

    /**
     * Renders a rule set's parameters in collapsible category folds.
     * The first time a rule set shows, only its first section is open;
     * the open folds are remembered per rule-set id afterwards.
     */
    private void parameters(RuleSet set, java.util.Map<String, Object> values, Runnable changed) {
        String lang = TableNode.language();
        // LinkedHashMap keeps the sections in the order their first parameter appears.
        java.util.Map<String, java.util.List<RuleSet.Parameter>> groups = new java.util.LinkedHashMap<>();
        for (RuleSet.Parameter p : set.parameters()) {
            groups.computeIfAbsent(p.section(), s -> new java.util.ArrayList<>()).add(p);
        }
        // only the first section starts open
        java.util.Set<String> open = OPEN_SECTIONS.computeIfAbsent(set.id(),
                s -> new java.util.HashSet<>(groups.keySet().stream().limit(1).toList()));
        // The open set is the one stored in OPEN_SECTIONS, so fold toggles persist across
        // rebuilds; a rule set without parameters stores an empty set.
        for (var entry : groups.entrySet()) {
            String section = entry.getKey();
            boolean isOpen = open.contains(section);
            y += 2;
            place(new BlueprintWidgets.Fold(x, y, w, sectionName(section), entry.getValue().size(),
                    isOpen, () -> {
                        // remove returning false means the section was closed, so it is added
                        // instead. The inspector then rebuilds to show or hide the section's rows.
                        if (!open.remove(section)) {
                            open.add(section);
                        }
                        screen.refreshInspector();
                    }));
            y += 14;
            // Closed sections keep their fold header but skip all their parameter widgets.
            if (!isOpen) {
                continue;
            }
            for (RuleSet.Parameter p : entry.getValue()) {
                parameter(p, values, changed, lang);
            }
        }
    }

    /** One parameter widget at the cursor, inside the current section. */
    private void parameter(RuleSet.Parameter p, java.util.Map<String, Object> values,
                                  Runnable changed, String lang) {
        Component label = Component.m_237113_(paramLabel(p, lang));
        // Numeric labels wider than w / 2 - 30 pixels (40 for w 140) move into a caption above,
        // and the slider gets an empty label.
        if ((p.type() == RuleSet.ParamType.INT || p.type() == RuleSet.ParamType.NUMBER)
                && !BlueprintWidgets.fits(
                net.minecraft.client.Minecraft.m_91087_().f_91062_, label.getString(), w / 2 - 30)) {
            // label wider than slider column: full label above, slider below
            caption(label);
            label = Component.m_237119_();
        }
        switch (p.type()) {
            case INT -> {
                // INT bounds are rounded from the parameter's double min and max, and slider
                // values are stored as Double.
                int min = (int) Math.round(p.min());
                int max = (int) Math.round(p.max());
                place(new BlueprintWidgets.Slider(x, y, w, H, label, min, max,
                        () -> ((Number) p.accept(values.get(p.id()))).intValue(),
                        v -> { values.put(p.id(), (double) v); changed.run(); }, Integer::toString));
                y += ROW;
            }
            case NUMBER -> {
                // NUMBER maps the range onto 100 slider steps. With min 0.5 and max 2.5, step 25
                // stores 1.0, and 1.0 reads back as 25. The 1e-9 floor avoids dividing by zero
                // when min equals max.
                int steps = 100;
                double min = p.min(), max = p.max();
                place(new BlueprintWidgets.Slider(x, y, w, H, label, 0, steps,
                        () -> (int) Math.round((((Number) p.accept(values.get(p.id()))).doubleValue() - min)
                                / Math.max(1e-9, max - min) * steps),
                        v -> { values.put(p.id(), min + (max - min) * v / steps); changed.run(); },
                        v -> trimNumber(min + (max - min) * v / steps)));
                y += ROW;
            }
            case BOOL -> {
                place(new BlueprintWidgets.Toggle(x, y, w, H, label,
                        () -> (Boolean) p.accept(values.get(p.id())),
                        v -> { values.put(p.id(), v); changed.run(); }));
                y += ROW;
            }
            case CHOICE -> {
                // Choices get a caption above, since the choice widget is built without a label.
                caption(label);
                choice(p.options(), () -> (String) p.accept(values.get(p.id())),
                        v -> { values.put(p.id(), v); changed.run(); },
                        v -> Component.m_237113_(optionLabel(p, v, lang)));
            }
            case STRING -> {
                caption(label);
                var box = new InkEditBox(x, y, w, H, label);
                box.m_94199_(64);
                box.m_94144_(String.valueOf(p.accept(values.get(p.id()))));
                // String edits call screen.editedQuietly instead of the changed callback passed
                // in.
                box.m_94151_(v -> { values.put(p.id(), v); screen.editedQuietly(); });
                place(box);
                y += ROW;
            }
        }
    }

    /** A choice: segmented when all options fit, a cycle button otherwise. */
    private <T> void choice(java.util.List<T> options, java.util.function.Supplier<T> get,
                                   java.util.function.Consumer<T> set, java.util.function.Function<T, Component> name) {
        var font = net.minecraft.client.Minecraft.m_91087_().f_91062_;
        // Segmented is used only with at most four options, each fitting its share of w / n - 6
        // pixels (34 for three options at w 140); otherwise a cycle button.
        boolean fits = options.size() <= 4;
        for (T o : options) {
            fits &= font.m_92852_(name.apply(o)) <= w / Math.max(1, options.size()) - 6;
        }
        if (fits) {
            place(new BlueprintWidgets.Segmented<>(x, y, w, H, options, get, set, name));
        } else {
            place(new BlueprintWidgets.Cycle<>(x, y, w, H, Component.m_237119_(), options, get, set, name));
        }
        y += ROW;
    }

    /**
     * Material slots of a rule set as pickers (empty = style palette or
     * slot default). Shared by buildings and paths — only the
     * {@code overrides} map (a slot id → block location) differs.
     */
    private void materialSlots(RuleSet set, @Nullable RuleSet style,
                                      java.util.Map<String, net.minecraft.resources.ResourceLocation> overrides,
                                      Runnable changed) {
        String lang = TableNode.language();
        section("materials");
        var blocks = inventory(i -> i instanceof BlockItem b
                && !(b.m_40614_() instanceof StairBlock) && !(b.m_40614_() instanceof SlabBlock), true);
        // The style's palette supplies the fallbacks; without a style or palette, an empty map
        // leaves only the slot defaults.
        var palette = style != null && style.style() != null
                ? style.style().palette() : java.util.Map.<String, net.minecraft.resources.ResourceLocation>of();
        for (var slot : set.materials().values()) {
            // The fallback shown for an empty slot is the palette entry, else the slot default. If
            // no item resolves for it, its id is shown as plain text.
            var fallback = palette.getOrDefault(slot.id(), slot.defaultBlock());
            ItemStack fallbackStack = stack(fallback);
            Component emptyName = fallbackStack.m_41619_() ? Component.m_237113_(String.valueOf(fallback))
                    : fallbackStack.m_41786_();
            String text = slot.label().get(lang);
            var label = Component.m_237113_(text.isEmpty() ? pretty(slot.id()) : text);
            // The one-element array lets the getter return the latest pick right away, before any
            // rebuild.
            var holder = new ItemStack[]{stack(overrides.get(slot.id()))};
            place(new BlueprintWidgets.ItemPicker(x, y, w, 18, label, blocks, () -> holder[0],
                    v -> {
                        holder[0] = v;
                        // An empty pick removes the override so the fallback applies; any other
                        // pick stores the item's registry key for the slot.
                        if (v.m_41619_()) {
                            overrides.remove(slot.id());
                        } else {
                            overrides.put(slot.id(), net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(v.m_41720_()));
                        }
                        changed.run();
                    }, emptyName, fallbackStack));
            y += 18 + 2;
        }
        note("material_slots_help");
        // Reset is offered only when at least one override exists.
        if (!overrides.isEmpty()) {
            button("reset_materials", () -> {
                overrides.clear();
                changed.run();
            });
        }
    }

    /** Sets which folds of a rule set are open. */
    static void openSections(String ruleSet, java.util.Collection<String> sections) {
        // Replaces the open set for that rule set with a copy of the given sections.
        OPEN_SECTIONS.put(ruleSet, new java.util.HashSet<>(sections));
    }

    /** Section display name: the table's own key, else the terraform key if
     *  only that one exists, else a readable fallback of the id. */
    static Component sectionName(String section) {
        String own = "table.architectblueprints.psection." + section;
        String terrain = "table.architectblueprints.terraform.section." + section;
        // The terraform key is used only when the table key is missing and the terraform one
        // exists. Otherwise the table key is used, with pretty(section) as its fallback text.
        if (!net.minecraft.client.resources.language.I18n.m_118936_(own)
                && net.minecraft.client.resources.language.I18n.m_118936_(terrain)) {
            return Component.m_237115_(terrain);
        }
        return Component.m_264568_(own, pretty(section));
    }

    /** Parameter display name by language, falling back to the variable id. */
    private static String paramLabel(RuleSet.Parameter p, String lang) {
        String s = p.label().get(lang);
        return s.isEmpty() ? pretty(p.id()) : s;
    }

    /** CHOICE option display name by language, falling back to the raw id. */
    private static String optionLabel(RuleSet.Parameter p, String option, String lang) {
        var e = p.optionLabels().get(option);
        String s = e == null ? "" : e.get(lang);
        return s.isEmpty() ? pretty(option) : s;
    }

    /** snake_case / camelCase variable id, readable as a fallback label. */
    static String pretty(String id) {
        // Underscores become spaces and a lower-case letter followed by an upper-case one is
        // split; then everything is lower-cased and the first letter capitalised. Both wallHeight
        // and wall_height give Wall height.
        String words = id.replace('_', ' ').replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(java.util.Locale.ROOT);
        // An empty id is returned unchanged.
        return words.isEmpty() ? id : Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }

    private static String trimNumber(double v) {
        String s = String.format(java.util.Locale.ROOT, "%.2f", v);
        // Formats to two decimals, then strips trailing zeros and a dangling point: 1.50 becomes
        // 1.5, 2.00 becomes 2, and 0.25 stays as it is.
        return s.contains(".") ? s.replaceAll("0+$", "").replaceAll("\\.$", "") : s;
    }

    /**
     * Status block, material bill and start button for one job
     * ({@code type}, e.g. {@code "plan"}, {@code "path"} or {@code "terraform"}).
     * When items are short, the first click only arms the button and a
     * second click starts. {@code whyNot} is shown as a note when the
     * start button cannot be used.
     */
    private void jobPanel(String type, Component startLabel, boolean canStart, @Nullable Component whyNot,
                                 Runnable start, Runnable cancel) {
        JobStatus st = JobClientState.get(type);
        // Any non-idle job shows its status block. A running job ends the panel there, so neither
        // the bill nor the start button is drawn.
        if (st.state() != JobStatus.State.IDLE) {
            statusBlock(st, cancel);
        }
        if (st.state().running()) {
            return;
        }
        MaterialBill bill = screen.bill();
        materialsBlock(bill);
        section("build");
        boolean armed = screen.armed(type);
        // When items are short, the start button needs two clicks: the first arms this job type,
        // and the second disarms and starts. Without a shortage one click starts, and it also
        // disarms.
        boolean shortOfItems = bill.short_();
        Component label = shortOfItems
                ? Component.m_237110_(armed ? "table.architectblueprints.job.confirm_start"
                        : "table.architectblueprints.job.start_anyway", startLabel)
                : startLabel;
        var b = place(new BlueprintWidgets.Button(x, y, w, H, label, () -> {
            if (shortOfItems && !screen.armed(type)) {
                screen.arm(type);
            } else {
                screen.disarm();
                start.run();
            }
        }));
        // canStart disables the button, but the label and bill are still shown.
        b.f_93623_ = canStart;
        y += ROW;
        // The disabled reason outranks the shortage note; once armed, the note switches to its
        // confirm wording and accent colour.
        if (!canStart && whyNot != null) {
            text(whyNot, BlueprintStyle.ALERT);
        } else if (shortOfItems) {
            text(Component.m_237110_(armed ? "table.architectblueprints.job.confirm_note"
                            : "table.architectblueprints.job.short_note",
                    bill.lacking(), bill.lackingKinds()),
                    armed ? BlueprintStyle.ACCENT : BlueprintStyle.INK_DIM);
        }
    }

    /** One item row per requirement. */
    private void itemRows(java.util.List<JobStatus.Need> rows, boolean countsOnly) {
        for (JobStatus.Need need : rows) {
            // One ItemListWidget per requirement, each advancing the cursor by ItemListWidget.ROW.
            place(new ItemListWidget(x, y, w, java.util.List.of(need), countsOnly));
            y += ItemListWidget.ROW;
        }
    }

    /** Status line, hints and missing items of the current job. */
    private void statusBlock(JobStatus st, Runnable cancel) {
        section("job_status");
        text(JobTexts.line(st), JobTexts.color(st));
        switch (st.state()) {
            case WAITING_CHUNKS -> note("job_chunks_hint");
            case PLANNING -> note("job_planning_hint");
            case MISSING_ITEMS -> {
                // Only needs with a positive lack are listed, capped at 12 with the rest counted;
                // the hint differs when unplanned chunks remain.
                var lacking = st.missing().stream().filter(n -> n.lacking() > 0).toList();
                // at most 12 kinds listed, the rest as a count
                itemRows(lacking.size() > 12 ? lacking.subList(0, 12) : lacking, false);
                if (lacking.size() > 12) {
                    noteText(Component.m_237110_("table.architectblueprints.bill.more_kinds",
                            lacking.size() - 12));
                }
                y += 3;
                note(st.unplannedChunks() > 0
                        ? "job_missing_hint_more" : "job_missing_hint");
            }
            default -> {}
        }
        if (st.blocked() > 0) {
            noteText(Component.m_237110_("table.architectblueprints.job.blocked_count", st.blocked()));
        }
        // Stop is offered only while the job runs.
        if (st.state().running()) {
            button("job_stop", cancel);
        }
    }

    /** The material bill; in free mode only the summary is shown. */
    private void materialsBlock(MaterialBill bill) {
        section("materials_list");
        noteText(bill.costMode());
        // With zero blocks, the bill is either still computing or empty, and nothing else is
        // shown.
        if (bill.blocks() == 0) {
            note(screen.billPending() ? "bill_computing" : "bill_nothing");
            return;
        }
        // Free mode shows only the summary; the itemised list and the show-all button are skipped.
        noteText(bill.free()
                ? Component.m_237110_("table.architectblueprints.bill.summary_free", bill.blocks(), bill.lines().size())
                : Component.m_237110_("table.architectblueprints.bill.summary",
                        bill.blocks(), bill.lines().size(), bill.lackingKinds()));
        if (!bill.free()) {
            // only the first rows unless all are requested
            var rows = !screen.showAllMaterials() && bill.lines().size() > MATERIAL_ROWS
                    ? bill.lines().subList(0, MATERIAL_ROWS) : bill.lines();
            itemRows(rows, false);
            y += 2;
            // The toggle button appears only with more than 8 lines; it is 12 high and advances
            // the cursor by 14.
            if (bill.lines().size() > MATERIAL_ROWS) {
                place(new BlueprintWidgets.Button(x, y, w, 12,
                        Component.m_237110_(screen.showAllMaterials() ? "table.architectblueprints.bill.show_less"
                                : "table.architectblueprints.bill.show_all", bill.lines().size()),
                        screen::toggleShowAllMaterials));
                y += 14;
            }
        }
        if (!bill.returned().isEmpty()) {
            caption(Component.m_237115_("table.architectblueprints.bill.returned"));
            // The returned items list shows at most 5 entries, as counts only.
            var back = bill.returned().size() > 5 ? bill.returned().subList(0, 5) : bill.returned();
            itemRows(back, true);
            y += 2;
        }
    }

    // --- widget helpers ---

    private <T> void cycle(String key, java.util.List<T> values,
                           java.util.function.Supplier<T> get, java.util.function.Consumer<T> set) {
        // Same wrapping as the other helpers: each change calls screen.changed(), and names are
        // built by casting values to Enum.
        place(new BlueprintWidgets.Cycle<>(x, y, w, H, label(key), values, get,
                v -> { set.accept(v); screen.changed(); }, v -> TableNode.enumName(key, (Enum) v)));
        y += ROW;
    }

    private BlueprintWidgets.Stepper stepper(String key, java.util.function.IntSupplier get,
                                             java.util.function.IntConsumer set) {
        // Values are passed through unclamped; any range limit is up to the caller's setter, as
        // the overhang stepper does.
        var s = place(new BlueprintWidgets.Stepper(x, y, w, H, label(key), get,
                v -> { set.accept(v); screen.changed(); }));
        y += ROW;
        return s;
    }

    private BlueprintWidgets.Toggle toggle(String key, java.util.function.Supplier<Boolean> get,
                                           java.util.function.Consumer<Boolean> set) {
        var t = place(new BlueprintWidgets.Toggle(x, y, w, H, label(key), get,
                v -> { set.accept(v); screen.changed(); }));
        y += ROW;
        return t;
    }

    private BlueprintWidgets.Button button(String key, Runnable action) {
        var b = place(new BlueprintWidgets.Button(x, y, w, H, label(key), action));
        y += ROW;
        return b;
    }

    private void picker(String key, java.util.List<ItemStack> options, @Nullable ResourceLocation current,
                        java.util.function.Consumer<ResourceLocation> set, String emptyKey) {
        // The picker starts from the item for the current id. A pick updates the holder, stores
        // the item's registry key (or null for empty) and calls screen.changed().
        var holder = new ItemStack[]{stack(current)};
        place(new BlueprintWidgets.ItemPicker(x, y, w, 18, label(key), options,
                () -> holder[0],
                v -> {
                    holder[0] = v;
                    set.accept(v.m_41619_() ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(v.m_41720_()));
                    screen.changed();
                },
                label(emptyKey)));
        // 20 pixels for the 18-high picker plus a gap.
        y += 20;
    }

    private void note(String key) {
        noteText(Component.m_237115_("table.architectblueprints.note." + key));
    }

    private void noteText(Component text) {
        place(new NoteWidget(x, y, w, text));
        // Notes advance by their wrapped text height plus 4; coloured text lines use 3.
        y += NoteWidget.height(w, text) + 4;
    }

    /** Short inline message with an explicit colour (status lines, warnings). */
    private void text(Component text, int color) {
        place(new NoteWidget(x, y, w, text, color));
        y += NoteWidget.height(w, text) + 3;
    }

    /** Compact caption preceding a control. */
    private void caption(String key) {
        caption(label(key));
    }

    private void caption(Component label) {
        // Captions are indented by 2 and use a fixed 10-pixel step.
        place(new NoteWidget(x + 2, y, w - 2, label));
        y += 10;
    }

    /** Disables every inspector widget in this column when {@code disabled}. */
    private void disableAllIf(boolean disabled) {
        if (disabled) {
            // Scans every child of the screen, so it must run after this node's widgets are
            // placed. Only Ink widgets whose m_252754_() equals the column x are disabled; all
            // others are left alone.
            screen.m_6702_().forEach(child -> {
                if (child instanceof BlueprintWidgets.Ink ink && ink.m_252754_() == x) {
                    ink.f_93623_ = false;
                }
            });
        }
    }

    private static Component label(String key) {
        return Component.m_237115_("table.architectblueprints.label." + key);
    }

    private static ItemStack stack(@Nullable ResourceLocation id) {
        // A null id gives the empty stack, and so does an id whose registry lookup returns null.
        Item item = id == null ? null : net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(id);
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /** Distinct items from the player's inventory that match the filter,
     *  optionally preceded by an empty entry. */
    private static java.util.List<ItemStack> inventory(java.util.function.Predicate<Item> filter, boolean withEmpty) {
        var list = new java.util.ArrayList<ItemStack>();
        if (withEmpty) {
            list.add(ItemStack.f_41583_);
        }
        // Walks every slot of the client inventory reached through Minecraft.m_91087_().
        Inventory inventory = Minecraft.m_91087_().f_91074_.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            // Non-empty stacks passing the filter are added once: an item already matched by
            // ItemStack.m_41656_ against a listed entry is skipped, and a fresh single stack of
            // the item is stored instead of the slot's stack.
            if (!stack.m_41619_() && filter.test(stack.m_41720_())
                    && list.stream().noneMatch(s -> ItemStack.m_41656_(s, stack))) {
                list.add(new ItemStack(stack.m_41720_()));
            }
        }
        return list;
    }
}
