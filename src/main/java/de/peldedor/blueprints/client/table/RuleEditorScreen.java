/*
 * Edits a rule-set JSON as a node graph on the left and a property inspector on the right, with a
 * 3D preview set into the canvas. The constructor wraps a deep copy in a GraphModel, lays it out,
 * selects the start rule and validates. Most edits follow the same path: snapshot() saves the
 * current JSON on the undo stack, a handler changes model.json in place, and changed() marks the
 * copy dirty, revalidates and rebuilds every widget. Ports, node heights and wires are derived
 * again from the model's reference list each time they are needed. Mouse input is turned into
 * canvas coordinates through panX, panY and zoom, which mirror the transform used when drawing.
 */
package de.peldedor.blueprints.client.table;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetException;
import de.peldedor.blueprints.grammar.RuleSetLibrary;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Node-graph editor for a rule set: rules become draggable nodes, references
 * held in {@code rule}/{@code faces}/{@code parts}/{@code cases}/{@code rules}
 * fields become wires between them. The right panel edits the selected rule or
 * the rule-set properties (parameters, materials). Every change is validated
 * and previewed; {@code save} hands the JSON back.
 */
public class RuleEditorScreen extends Screen {

    /**
     * Node width in canvas units; output ports sit on the right edge, at x plus this width.
     */
    private static final int NODE_W = 150;

    /**
     * Height of a node's title bar. Op rows start below it, and incoming wires end at half this
     * height on the target's left edge.
     */
    private static final int HEADER = 15;

    /**
     * Height of one op row. A node is HEADER + rows * ROW + 4 tall.
     */
    private static final int ROW = 11;

    /**
     * Width of the right panel; the canvas width subtracts this plus 18 pixels of margins and gap.
     */
    private static final int INSPECTOR_W = 210;

    /**
     * Screen shown again when the editor closes.
     */
    private final Screen parent;
    /**
     * Receives a deep copy of the working JSON. If the object it returns carries a different id,
     * save() copies that id and its name back into the working copy.
     */
    private final Function<JsonObject, JsonObject> onSave;
    /**
     * Supplies extra problem messages. A RuntimeException it throws becomes a single problem line.
     */
    private final Function<JsonObject, List<String>> validator;

    /**
     * Working copy that every edit changes in place. restore() replaces it with a freshly parsed
     * object.
     */
    private GraphModel model;
    /**
     * Serialized JSON states, newest first, each taken before an edit; capped at 100 entries.
     */
    private final Deque<String> undo = new ArrayDeque<>();
    /**
     * States undone and not yet redone; any snapshot that pushes clears this stack.
     */
    private final Deque<String> redo = new ArrayDeque<>();
    /**
     * Time of the last snapshot request; unforced requests within a second of it are merged into
     * the previous undo step.
     */
    private long lastSnapshot;

    /**
     * Canvas scale; the scroll handler clamps it to 0.3..2.5.
     */
    private float zoom = 1f;

    /**
     * Offset of the canvas origin from the canvas panel's top-left corner, in screen pixels,
     * applied before scaling.
     */
    private double panX = 20, panY = 30;

    /**
     * Rule shown in the inspector; null shows the rule-set properties.
     */
    private String selected;
    private String dragging;
    /**
     * Grab point inside the dragged node, kept so the node does not jump to the cursor.
     */
    private double dragOffX, dragOffY;
    /**
     * Set when a press lands on empty canvas; mouse drags then move panX and panY.
     */
    private boolean panning;
    /**
     * Active drag out of an output port; null when no wire is being drawn.
     */
    private PortDrag wiring;

    /**
     * Inspector scroll offset in pixels, and the total content height measured by the last
     * buildInspector run.
     */
    private int inspectorScroll, inspectorHeight;
    /**
     * Current validation messages. An empty list enables saving and previewing.
     */
    private List<String> problems = List.of();
    private boolean dirty;
    /**
     * Set by the first close attempt on a dirty copy so that a second attempt really closes.
     * revalidate() and save() clear it, so any later edit arms the warning again.
     */
    private boolean closeWarned;
    /**
     * Time of the last save; the status bar shows the saved message for four seconds after it.
     */
    private long savedAt;

    /**
     * References of the current JSON, built lazily because ports, row counts and node drawing ask
     * for them many times per frame. revalidate() drops it.
     */
    @Nullable
    private List<GraphModel.Ref> refsCache;

    /** The style rule set the preview is generated with (null = no style). */
    private final @Nullable String styleId;
    /**
     * Mesh built from the working copy for the preview panel; ticked every frame and closed when
     * the screen is removed.
     */
    private final LiveMesh preview = new LiveMesh();
    private boolean showPreview = true;
    /**
     * True while the mouse drags inside the preview, so drags rotate the model instead of editing
     * the graph.
     */
    private boolean orbiting;
    /**
     * Preview camera state in degrees and relative scale. Drags clamp pitch to -15..89, and
     * scrolling clamps zoom to 0.3..6.
     */
    private float previewYaw = -35f, previewPitch = 28f, previewZoom = 1f;
    /**
     * Message shown over the preview when no build was requested, for example while problems
     * exist.
     */
    private @Nullable String previewNote;

    /**
     * Horizontal gap between the left header buttons and the save button, where the title is
     * drawn.
     */
    private int titleLeft, titleRight;
    /**
     * Button most recently added by headerButton, so m_7856_ can disable undo or redo right after
     * adding it.
     */
    @Nullable
    private BlueprintWidgets.Button lastHeaderButton;

    /**
     * A wire being dragged out of an output port.
     *
     * @param rule  node the wire starts from
     * @param op    index of the op within the rule
     * @param field label of the port the drag started from
     * @param x     current end point in canvas coordinates
     * @param y     current end point in canvas coordinates
     */
    private record PortDrag(String rule, int op, String field, double x, double y) {
    }

    /**
     * One output connection slot of a node.
     *
     * @param rule   node owning the slot
     * @param op     index of the op within the rule
     * @param label  field or face name; {@code #}/{@code |} prefix for parts,
     *               {@code =} for cases, {@code +} for rule lists
     * @param target referenced rule, {@code null} when unconnected
     * @param x      anchor in canvas coordinates
     * @param y      anchor in canvas coordinates
     */
    private record Port(String rule, int op, String label, String target, double x, double y) {
    }

    /**
     * Working on a deep copy keeps the caller's JSON untouched until save hands a copy back.
     * styleId must be assigned before revalidate(), because revalidate() requests a preview that
     * reads it.
     */
    public RuleEditorScreen(Screen parent, JsonObject ruleSet,
                            Function<JsonObject, JsonObject> onSave,
                            Function<JsonObject, List<String>> validator,
                            @Nullable String styleId) {
        super(Component.m_237115_("rules.architectblueprints.editor"));
        this.parent = parent;
        this.model = new GraphModel(ruleSet.deepCopy());
        this.onSave = onSave;
        this.validator = validator;
        this.styleId = styleId;
        this.model.autoLayout();
        this.selected = model.start();
        revalidate();
    }

    // --- geometry ------------------------------------------------------------

    private int canvasX() {
        // Fixed left margin of the canvas panel.
        return 6;
    }

    private int canvasY() {
        return 24;
    }

    /**
     * Screen width minus the inspector, its 6 pixel right margin, the 6 pixel left margin and a 6
     * pixel gap.
     */
    private int canvasW() {
        return f_96543_ - INSPECTOR_W - 18;
    }

    private int canvasH() {
        // Leaves 24 pixels above for the header buttons and 22 below for the status bar.
        return f_96544_ - 46;
    }

    private int inspectorX() {
        // Keeps a 6 pixel right margin. With the canvas ending at f_96543_ - 222, this leaves a 6
        // pixel gap between the two panels.
        return f_96543_ - INSPECTOR_W - 6;
    }

    private double toCanvasX(double mx) {
        // Inverse of the draw transform, which translates by the canvas origin plus pan and then
        // scales by zoom. Example: zoom 2, panX 20, mx 106 gives (106 - 6 - 20) / 2 = 40.
        return (mx - canvasX() - panX) / zoom;
    }

    private double toCanvasY(double my) {
        return (my - canvasY() - panY) / zoom;
    }

    private int[] pos(String rule) {
        // Rules without a stored position are treated as lying at the canvas origin.
        return model.layout().getOrDefault(rule, new int[]{0, 0});
    }

    /**
     * Each op takes one row per outgoing reference and at least one row; an empty rule still gets
     * one row. Example: ops with 0, 3 and 1 references give 5 rows, so nodeH is 15 + 55 + 4 = 74.
     */
    private int rows(String rule) {
        JsonArray ops = model.ops(rule);
        int rows = 0;
        for (int i = 0; i < ops.size(); i++) {
            rows += Math.max(1, refsOf(rule, i).size());
        }
        return Math.max(1, rows);
    }

    private int nodeH(String rule) {
        return HEADER + rows(rule) * ROW + 4;
    }

    private List<GraphModel.Ref> refs() {
        // Rebuilt only after revalidate() clears it; node moves do not change references, so
        // dragging keeps the cache.
        if (refsCache == null) {
            refsCache = model.refs();
        }
        return refsCache;
    }

    private List<GraphModel.Ref> refsOf(String rule, int op) {
        // Linear scan over all references, run once per op by rows, ports and drawNode.
        List<GraphModel.Ref> out = new ArrayList<>();
        for (GraphModel.Ref ref : refs()) {
            if (ref.from().equals(rule) && ref.op() == op) {
                out.add(ref);
            }
        }
        return out;
    }

    private List<Port> ports() {
        // Walks rows the same way as rows() and drawNode, so each port sits at the vertical centre
        // of its row. Example: a node at y 100, second row: 100 + 15 + 11 + 5.5 = 131.5.
        List<Port> ports = new ArrayList<>();
        for (String rule : model.ruleNames()) {
            int[] p = pos(rule);
            JsonArray ops = model.ops(rule);
            int row = 0;
            for (int i = 0; i < ops.size(); i++) {
                List<GraphModel.Ref> refs = refsOf(rule, i);
                // unconnected reference fields get a port too (the empty slot)
                String field = firstRefField(ops.get(i).getAsJsonObject());
                // The empty slot carries the first reference field's key as its label and a null
                // target, so a right-click on it does nothing.
                if (refs.isEmpty() && field != null) {
                    ports.add(new Port(rule, i, field, null, p[0] + NODE_W,
                        p[1] + HEADER + row * ROW + ROW / 2.0));
                }
                for (GraphModel.Ref ref : refs) {
                    ports.add(new Port(rule, i, ref.label(), ref.to(), p[0] + NODE_W,
                        p[1] + HEADER + row * ROW + ROW / 2.0));
                    row++;
                }
                // An op with no references still uses one row, matching rows().
                if (refs.isEmpty()) {
                    row++;
                }
            }
        }
        return ports;
    }

    private static String firstRefField(JsonObject op) {
        // Returns the key of the first reference-typed field in schema order, or null when the op
        // has none or its name is not in OpSchema.OPS.
        for (OpSchema.Field f : OpSchema.OPS.getOrDefault(GraphModel.str(op, "op"), List.of())) {
            switch (f.type()) {
                case RULE, FACES, PARTS, CASES, RULE_LIST -> {
                    return f.key();
                }
                default -> {
                }
            }
        }
        return null;
    }

    /**
     * Node under the given canvas-space point (topmost wins).
     */
    private String nodeAt(double cx, double cy) {
        // Searches in reverse drawing order, because later nodes are drawn over earlier ones.
        // Bounds are half-open.
        List<String> names = model.ruleNames();
        for (int i = names.size() - 1; i >= 0; i--) {
            int[] p = pos(names.get(i));
            if (cx >= p[0] && cx < p[0] + NODE_W && cy >= p[1] && cy < p[1] + nodeH(names.get(i))) {
                return names.get(i);
            }
        }
        return null;
    }

    // --- init ----------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // Header buttons are laid out left to right, each call returning the next x. Undo and redo
        // are disabled while their stacks are empty; the method runs again on every rebuild, so
        // these states follow each change.
        int y = 4;
        int x = 6;
        x = headerButton(x, y, "add_rule", this::addRule);
        x = headerButton(x, y, "undo", this::undo);
        lastHeaderButton.f_93623_ = !undo.isEmpty();
        x = headerButton(x, y, "redo", this::redo);
        lastHeaderButton.f_93623_ = !redo.isEmpty();
        // Removing editor.layout before autoLayout makes the layout start over instead of keeping
        // stored positions. The action snapshots but does not call changed(), so the set is not
        // marked dirty.
        x = headerButton(x, y, "arrange", () -> {
            snapshot(true);
            if (model.json.has("editor")) {
                model.json.getAsJsonObject("editor").remove("layout");
            }
            model.autoLayout();
        });
        // The label shows the action the button will perform. rebuild() swaps it after the toggle.
        x = headerButton(x, y, showPreview ? "preview_hide" : "preview_show", () -> {
            showPreview = !showPreview;
            rebuild();
        });
        titleLeft = x + 4;

        // Right side: save, then done at the right edge.
        Component done = Component.m_237115_("gui.done");
        Component saveLabel = Component.m_237115_("rules.architectblueprints.save");
        // Widths follow the label text plus 14 pixels of padding.
        int doneW = f_96547_.m_92852_(done) + 14;
        int saveW = f_96547_.m_92852_(saveLabel) + 14;
        // Done sits at the right margin; save ends 4 pixels to its left.
        m_142416_(new BlueprintWidgets.Button(f_96543_ - 6 - doneW, y, doneW, 16, done, this::m_7379_));
        BlueprintWidgets.Button saveButton = m_142416_(new BlueprintWidgets.Button(
            f_96543_ - 10 - doneW - saveW, y, saveW, 16, saveLabel, this::save));
        // Save is disabled while problems exist; save() checks the same condition again for the
        // Ctrl+S path.
        saveButton.f_93623_ = problems.isEmpty();
        // The title area ends 4 pixels before the save button.
        titleRight = f_96543_ - 14 - doneW - saveW;

        buildInspector();
    }

    private int headerButton(int x, int y, String key, Runnable action) {
        Component label = Component.m_237115_("rules.architectblueprints." + key);
        int w = f_96547_.m_92852_(label) + 12;
        lastHeaderButton = m_142416_(new BlueprintWidgets.Button(x, y, w, 16, label, action));
        return x + w + 3;
    }

    private void rebuild() {
        // m_169413_ runs before m_7856_ adds new widgets, so every header and inspector widget is
        // created again from the current state, and inspector closures capture the current JSON
        // objects.
        m_169413_();
        m_7856_();
    }

    // --- inspector -----------------------------------------------------------

    private void buildInspector() {
        // Content starts higher by the scroll offset. If the selected rule no longer exists, the
        // rule-set inspector is shown instead.
        InspectorLayout l = new InspectorLayout(inspectorX() + 4, canvasY() + 4 - inspectorScroll,
            INSPECTOR_W - 8);
        if (selected != null && model.rules().has(selected)) {
            buildRuleInspector(l, selected);
        } else {
            buildSetInspector(l);
        }
        // Height of the content without the scroll offset. Example: scroll 40 starts content at 28
        // - 40 = -12; if layout ends at y 300, the height is 300 + 40 - 24 = 316.
        inspectorHeight = l.y + inspectorScroll - canvasY();
        // widgets scrolled outside the panel are hidden
        int top = canvasY(), bottom = canvasY() + canvasH();
        for (AbstractWidget w : l.widgets) {
            // A widget counts only when it lies entirely inside the panel, so partly clipped
            // widgets are hidden as well.
            w.f_93624_ = w.m_252907_() >= top && w.m_252907_() + w.m_93694_() <= bottom;
            m_142416_(w);
        }
    }

    /**
     * Cursor that stacks inspector widgets downward. buildInspector adds the collected widgets to
     * the screen afterwards.
     */
    private final class InspectorLayout {
        final int x, w;
        int y;
        final List<AbstractWidget> widgets = new ArrayList<>();

        InspectorLayout(int x, int y, int w) {
            this.x = x;
            this.y = y;
            this.w = w;
        }

        void section(Component title) {
            // 3 pixels of space above each heading, then 14 pixels for the heading itself.
            y += 3;
            widgets.add(new BlueprintWidgets.Section(x, y, w, title));
            y += 14;
        }

        <T extends AbstractWidget> T add(T widget, int height) {
            // Height 0 keeps the next widget on the same row, and the last widget of a row passes
            // the real height. Example: rename and start pass 0 and delete passes 14, so the three
            // share one row and y advances by 16.
            widgets.add(widget);
            y += height + 2;
            return widget;
        }

        InkEditBox text(String label, String value, Consumer<String> set) {
            // Label width is the text width plus 6, capped at 70; an empty label gives the box the
            // full width.
            int lw = label.isEmpty() ? 0 : Math.min(70, f_96547_.m_92895_(label) + 6);
            if (lw > 0) {
                widgets.add(new Label(x, y, lw, label));
            }
            InkEditBox box = new InkEditBox(x + lw, y, w - lw, 14, Component.m_237113_(label));
            box.m_94199_(512);
            box.m_94144_(value);
            // Each keystroke calls snapshot(false), so typing within a second of the previous edit
            // merges into one undo step. Only revalidate() runs here, not rebuild(), so the
            // focused box is not recreated while the user types.
            box.m_94151_(v -> {
                snapshot(false);
                set.accept(v);
                dirty = true;
                revalidate();
            });
            return add(box, 14);
        }
    }

    /**
     * Static caption drawn left of a text box. It is inactive and m_5953_ always returns false.
     */
    private final class Label extends AbstractWidget {

        Label(int x, int y, int w, String text) {
            super(x, y, w, 14, Component.m_237113_(text));
            this.f_93623_ = false;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Text is trimmed to the label width and shifted down 3 pixels to line up with the 14
            // pixel box beside it.
            g.m_280056_(f_96547_, f_96547_.m_92834_(m_6035_().getString(), f_93618_),
                m_252754_(), m_252907_() + 3, BlueprintStyle.INK_DIM, false);
        }

        @Override
        public boolean m_5953_(double mouseX, double mouseY) {
            return false;
        }

        @Override
        protected void m_168797_(NarrationElementOutput narration) {
        }
    }

    private void buildRuleInspector(InspectorLayout l, String rule) {
        l.section(Component.m_237115_("rules.architectblueprints.rule"));
        // The box's setter and responder both do nothing, so typing changes nothing until the
        // rename button reads the text.
        InkEditBox name = l.text(tr("name"), rule, v -> {
        });
        name.m_94151_(v -> {
        });
        l.add(new BlueprintWidgets.Button(l.x, l.y, (l.w - 4) / 3, 14,
            Component.m_237115_("rules.architectblueprints.rename"), () -> {
            // Trims the text and drops every character outside A-Z, a-z, 0-9 and underscore; "Main
            // Hall!" becomes "MainHall". An empty result or an existing rule name is ignored.
            String to = name.m_94155_().trim().replaceAll("[^A-Za-z0-9_]", "");
            if (!to.isEmpty() && !model.rules().has(to)) {
                snapshot(true);
                model.renameRule(rule, to);
                selected = to;
                changed();
            }
        }), 0);
        boolean isStart = model.start().equals(rule);
        // Three buttons of (w - 4) / 3 with 2 pixel gaps; for an inner width of 202 each is 66
        // pixels wide.
        BlueprintWidgets.Button start = new BlueprintWidgets.Button(l.x + (l.w - 4) / 3 + 2, l.y,
            (l.w - 4) / 3, 14,
            Component.m_237115_(isStart ? "rules.architectblueprints.is_start"
                : "rules.architectblueprints.make_start"), () -> {
            snapshot(true);
            model.json.addProperty("start", rule);
            changed();
        });
        // The current start rule cannot be made start again, so its button is disabled.
        start.f_93623_ = !isStart;
        l.add(start, 0);
        l.add(new BlueprintWidgets.Button(l.x + 2 * ((l.w - 4) / 3) + 4, l.y, (l.w - 4) / 3, 14,
            Component.m_237115_("rules.architectblueprints.delete"), () -> {
            snapshot(true);
            model.deleteRule(rule);
            selected = null;
            changed();
        }), 14);

        JsonArray ops = model.ops(rule);
        for (int i = 0; i < ops.size(); i++) {
            JsonObject op = ops.get(i).getAsJsonObject();
            // Copied into a final variable for the closures below, which act on the op at this
            // position when clicked.
            final int index = i;
            l.section(Component.m_237113_((i + 1) + ". " + GraphModel.str(op, "op")));
            // Quarter width: the type cycle takes two quarters, the up and down arrows half a
            // quarter each, and the remove button takes the rest.
            int bw = (l.w - 6) / 4;
            l.add(new BlueprintWidgets.Cycle<>(l.x, l.y, bw * 2, 14, Component.m_237119_(),
                new ArrayList<>(OpSchema.OPS.keySet()), () -> GraphModel.str(op, "op"), v -> {
                snapshot(true);
                // Changing the type replaces the op with one that holds only the new type name, so
                // fields of the old type are dropped.
                JsonObject fresh = new JsonObject();
                fresh.addProperty("op", v);
                ops.set(index, fresh);
                changed();
            }, Component::m_237113_), 0);
            BlueprintWidgets.Button up = new BlueprintWidgets.Button(l.x + bw * 2 + 2, l.y, bw / 2,
                14, Component.m_237113_("\u25b2"), () -> moveOp(rule, index, -1));
            // First and last ops cannot move past the ends; moveOp also ignores moves out of
            // range.
            up.f_93623_ = i > 0;
            l.add(up, 0);
            BlueprintWidgets.Button down = new BlueprintWidgets.Button(
                l.x + bw * 2 + 4 + bw / 2, l.y, bw / 2, 14, Component.m_237113_("\u25bc"),
                () -> moveOp(rule, index, 1));
            down.f_93623_ = i < ops.size() - 1;
            l.add(down, 0);
            l.add(new BlueprintWidgets.Button(l.x + bw * 3 + 6, l.y, l.w - bw * 3 - 6, 14,
                Component.m_237113_("\u2715"), () -> {
                snapshot(true);
                ops.remove(index);
                changed();
            }), 14);
            buildOpFields(l, op);
        }

        l.y += 4;
        // A new op is a fill using the first material slot, or "wall" when the set defines none.
        l.add(new BlueprintWidgets.Button(l.x, l.y, l.w, 16,
            Component.m_237115_("rules.architectblueprints.add_op"), () -> {
            snapshot(true);
            JsonObject newOp = new JsonObject();
            newOp.addProperty("op", "fill");
            newOp.addProperty("material", firstMaterial());
            model.ops(rule).add(newOp);
            model.rules().add(rule, model.ops(rule));
            changed();
        }), 16);
    }

    private void buildOpFields(InspectorLayout l, JsonObject op) {
        // One control group per schema field, in schema order; an unknown op type shows no fields.
        // Text-based fields write into the op directly and only revalidate, while cycles and
        // toggles snapshot and call changed(), which rebuilds the panel.
        for (OpSchema.Field field : OpSchema.OPS.getOrDefault(GraphModel.str(op, "op"), List.of())) {
            String key = field.key();
            switch (field.type()) {
                // Text goes through setOrRemove: blank text removes the key, and "3" is stored as
                // the number 3.
                case EXPR -> l.text(key, GraphModel.str(op, key),
                    v -> setOrRemove(op, key, v));
                case BOOL -> l.add(new BlueprintWidgets.Toggle(l.x, l.y, l.w, 14,
                    Component.m_237113_(key),
                    () -> op.has(key) && op.get(key).getAsBoolean(), v -> {
                    snapshot(true);
                    op.addProperty(key, v);
                    changed();
                }), 14);
                case ENUM -> {
                    List<String> options = new ArrayList<>(field.options());
                    // A leading empty option lets the field be cleared; it is shown as a dash.
                    options.add(0, "");
                    l.add(new BlueprintWidgets.Cycle<>(l.x, l.y, l.w, 14,
                        Component.m_237113_(key), options,
                        () -> GraphModel.str(op, key), v -> {
                        snapshot(true);
                        setOrRemove(op, key, v);
                        changed();
                    }, v -> Component.m_237113_(v.isEmpty() ? "\u2013" : v)), 14);
                }
                case MATERIAL -> {
                    // Offers the material slot ids of the set as it is now.
                    List<String> slots = materialSlots();
                    slots.add(0, "");
                    l.add(new BlueprintWidgets.Cycle<>(l.x, l.y, l.w, 14, Component.m_237113_(key),
                        slots, () -> GraphModel.str(op, key), v -> {
                        snapshot(true);
                        setOrRemove(op, key, v);
                        changed();
                    }, v -> Component.m_237113_(v.isEmpty() ? "\u2013" : v)), 14);
                }
                case MODULE -> {
                    List<String> modules = new ArrayList<>(OpSchema.modules());
                    modules.add(0, "");
                    l.add(new BlueprintWidgets.Cycle<>(l.x, l.y, l.w, 14, Component.m_237113_(key),
                        modules, () -> GraphModel.str(op, key), v -> {
                        snapshot(true);
                        setOrRemove(op, key, v);
                        changed();
                    }, v -> Component.m_237113_(v.isEmpty() ? "\u2013" : v)), 14);
                }
                // Rule names are typed freely here; revalidate() reports targets that do not
                // exist.
                case RULE -> l.text(key, GraphModel.str(op, key),
                    v -> setOrRemove(op, key, v));
                case FACES -> {
                    // Shows one box per face name. The object read here may be new and unattached,
                    // so each edit reads the op's faces again and writes it back with op.add.
                    JsonObject faces = op.has("faces") ? op.getAsJsonObject("faces")
                        : new JsonObject();
                    for (String face : OpSchema.FACES) {
                        l.text(face, GraphModel.str(faces, face), v -> {
                            JsonObject current = op.has("faces") ? op.getAsJsonObject("faces")
                                : new JsonObject();
                            setOrRemove(current, face, v);
                            op.add("faces", current);
                        });
                    }
                }
                case PARTS -> buildParts(l, op, key);
                case CASES -> buildCases(l, op, key);
                // Comma-separated names; entries are trimmed and blanks dropped, so "A, ,B"
                // becomes ["A","B"]. Entries are stored as strings, not via literal.
                case RULE_LIST -> {
                    List<String> names = new ArrayList<>();
                    if (op.has(key)) {
                        op.getAsJsonArray(key).forEach(e -> names.add(e.getAsString()));
                    }
                    l.text(key, String.join(", ", names), v -> {
                        JsonArray items = new JsonArray();
                        for (String s : v.split(",")) {
                            if (!s.isBlank()) {
                                items.add(s.trim());
                            }
                        }
                        op.add(key, items);
                    });
                }
                // Three boxes edit x, y and z. A short or missing list is padded with the string
                // "1" before one component is set. Example: editing y to 4 on an empty list stores
                // ["1", 4, "1"]; blank text stores an empty string rather than removing anything.
                case EXPR_LIST3 -> {
                    JsonArray list = op.has(key) && op.get(key).isJsonArray()
                        ? op.getAsJsonArray(key) : new JsonArray();
                    String[] names = {"x", "y", "z"};
                    for (int c = 0; c < 3; c++) {
                        final int component = c;
                        String value = c < list.size() ? list.get(c).getAsString() : "";
                        l.text(key + "." + names[c], value, v -> {
                            JsonArray current = op.has(key) && op.get(key).isJsonArray()
                                ? op.getAsJsonArray(key) : new JsonArray();
                            while (current.size() < 3) {
                                current.add("1");
                            }
                            current.set(component, literal(v));
                            op.add(key, current);
                        });
                    }
                }
                // The text box is narrowed by 18 pixels so the step button fits on its row at y0.
                // The button moves to the option after the current value, and a value not in the
                // list (index -1) moves to the first. Example: options a, b, c with current c
                // gives (2 + 1) % 3 = 0, so a.
                case CHOICE_EXPR -> {
                    // free expression plus a button stepping through the options
                    int bw = 16;
                    int y0 = l.y;
                    InkEditBox box = l.text(key, GraphModel.str(op, key),
                        v -> setOrRemove(op, key, v));
                    box.m_93674_(box.m_5711_() - bw - 2);
                    List<String> options = field.options();
                    l.widgets.add(new BlueprintWidgets.Button(l.x + l.w - bw, y0, bw, 14,
                        Component.m_237113_("\u25b8"), () -> {
                        int i = options.indexOf(GraphModel.str(op, key));
                        snapshot(true);
                        setOrRemove(op, key, options.get((i + 1) % options.size()));
                        changed();
                    }));
                }
                // Text like "w=4, solid=true" becomes {"w":4,"solid":true}. Pairs without '=' or
                // starting with it are dropped, and the object is rebuilt from the whole text on
                // every keystroke.
                case ARGS -> {
                    List<String> pairs = new ArrayList<>();
                    if (op.has(key) && op.get(key).isJsonObject()) {
                        op.getAsJsonObject(key).entrySet().forEach(e -> pairs.add(
                            e.getKey() + "=" + e.getValue().getAsString()));
                    }
                    l.text(key, String.join(", ", pairs), v -> {
                        JsonObject args = new JsonObject();
                        for (String pair : v.split(",")) {
                            int eq = pair.indexOf('=');
                            if (eq > 0) {
                                args.add(pair.substring(0, eq).trim(),
                                    literal(pair.substring(eq + 1).trim()));
                            }
                        }
                        op.add(key, args);
                    });
                }
                default -> {
                }
            }
        }
    }

    private void buildParts(InspectorLayout l, JsonObject op, String key) {
        // The list is attached to the op even when empty, so later edits and the add button write
        // into the op itself.
        JsonArray list = op.has(key) && op.get(key).isJsonArray() ? op.getAsJsonArray(key)
            : new JsonArray();
        op.add(key, list);
        for (int p = 0; p < list.size(); p++) {
            JsonObject part = list.get(p).getAsJsonObject();
            final int index = p;
            // Part sizes go through literal; clearing the box stores an empty string and keeps the
            // key.
            l.text("#" + (p + 1) + " size", GraphModel.str(part, "size"),
                v -> part.add("size", literal(v)));
            int half = (l.w - 2) / 2;
            l.add(new BlueprintWidgets.Toggle(l.x, l.y, half, 14,
                Component.m_237115_("rules.architectblueprints.repeat"),
                () -> part.has("repeat") && part.get("repeat").getAsBoolean(),
                v -> {
                    snapshot(true);
                    part.addProperty("repeat", v);
                    changed();
                }), 0);
            l.add(new BlueprintWidgets.Button(l.x + half + 2, l.y, half, 14,
                Component.m_237115_("rules.architectblueprints.remove"), () -> {
                snapshot(true);
                list.remove(index);
                changed();
            }), 14);
            l.text("\u2192", GraphModel.str(part, "rule"), v -> setOrRemove(part, "rule", v));
            // The between fields appear only while repeat is on. Flipping the toggle calls
            // changed(), which rebuilds the panel so these rows appear or vanish.
            if (part.has("repeat") && part.get("repeat").getAsBoolean()) {
                l.text("| between", GraphModel.str(part, "between"),
                    v -> setOrRemove(part, "between", v));
                l.text("| size", GraphModel.str(part, "betweenSize"),
                    v -> setOrRemove(part, "betweenSize", v));
            }
        }
        l.add(new BlueprintWidgets.Button(l.x, l.y, l.w, 14,
            Component.m_237115_("rules.architectblueprints.add_part"), () -> {
            snapshot(true);
            JsonObject newPart = new JsonObject();
            // New parts start with size "~1", the same default connect() uses.
            newPart.addProperty("size", "~1");
            list.add(newPart);
            changed();
        }), 14);
    }

    private void buildCases(InspectorLayout l, JsonObject op, String key) {
        // The cases object is attached to the op so that closures looking it up by key always find
        // one.
        JsonObject cases = op.has(key) && op.get(key).isJsonObject() ? op.getAsJsonObject(key)
            : new JsonObject();
        op.add(key, cases);
        // Iterates over a copy of the keys, because renames replace the cases object.
        for (String value : new ArrayList<>(cases.keySet())) {
            int half = (l.w - 2) / 2;
            InkEditBox valueBox = new InkEditBox(l.x, l.y, half, 14, Component.m_237113_(value));
            valueBox.m_94144_(value);
            // A rename keeps the key order by copying every entry and swapping the one whose name
            // matches the box's message. The message is then set to the new name, so the remove
            // button and the target box keep using the current key. Empty or already used names
            // are ignored, and no rebuild runs, so focus stays in the box.
            valueBox.m_94151_(v -> {
                String next = v.trim();
                // earlier renames replace the cases object, so work on the current one
                JsonObject current = op.getAsJsonObject(key);
                if (next.isEmpty() || current.has(next)) {
                    return;
                }
                snapshot(false);
                JsonObject renamed = new JsonObject();
                current.entrySet().forEach(e -> renamed.add(
                    e.getKey().equals(valueBox.m_6035_().getString()) ? next : e.getKey(),
                    e.getValue()));
                op.add(key, renamed);
                valueBox.m_93666_(Component.m_237113_(next));
                dirty = true;
            });
            l.add(valueBox, 0);
            l.add(new BlueprintWidgets.Button(l.x + half + 2, l.y, half, 14,
                Component.m_237115_("rules.architectblueprints.remove"), () -> {
                snapshot(true);
                op.getAsJsonObject(key).remove(valueBox.m_6035_().getString());
                changed();
            }), 14);
            // The initial text comes from the object present at build time; edits go to the cases
            // object stored on the op now.
            l.text("\u2192", GraphModel.str(cases, value),
                v -> setOrRemove(op.getAsJsonObject(key), valueBox.m_6035_().getString(), v));
        }
        l.add(new BlueprintWidgets.Button(l.x, l.y, l.w, 14,
            Component.m_237115_("rules.architectblueprints.add_case"), () -> {
            // Picks the first free key among "value", "value2", "value3" and so on; with value and
            // value2 taken, it adds value3 with an empty target.
            snapshot(true);
            String caseName = "value";
            int n = 2;
            while (op.getAsJsonObject(key).has(caseName)) {
                caseName = "value" + n++;
            }
            op.getAsJsonObject(key).addProperty(caseName, "");
            changed();
        }), 14);
    }

    private void buildSetInspector(InspectorLayout l) {
        JsonObject json = model.json;
        l.section(Component.m_237115_("rules.architectblueprints.ruleset"));
        l.text("id", GraphModel.str(json, "id"),
            v -> json.addProperty("id", v.trim().toLowerCase().replaceAll("[^a-z0-9_]", "_")));
        // Names are kept per language. Editing one language turns a plain string value into a map
        // that holds only that language.
        l.text("Name (de)", localized(json, "name", "de_de"),
            v -> setLocalized(json, "name", "de_de", v));
        l.text("Name (en)", localized(json, "name", "en_us"),
            v -> setLocalized(json, "name", "en_us", v));
        l.text(tr("description"), localized(json, "description", "de_de"),
            v -> setLocalized(json, "description", "de_de", v));

        l.section(Component.m_237115_("rules.architectblueprints.parameters"));
        // Attached even when empty, so parameter closures and the add button change the set
        // itself.
        JsonArray params = json.has("parameters") ? json.getAsJsonArray("parameters")
            : new JsonArray();
        json.add("parameters", params);
        for (int i = 0; i < params.size(); i++) {
            JsonObject p = params.get(i).getAsJsonObject();
            final int index = i;
            int half = (l.w - 2) / 2;
            l.add(new BlueprintWidgets.Cycle<>(l.x, l.y, half, 14, Component.m_237119_(),
                List.of("int", "number", "bool", "choice", "string"),
                () -> GraphModel.str(p, "type").isEmpty() ? "int" : GraphModel.str(p, "type"),
                v -> {
                    snapshot(true);
                    p.addProperty("type", v);
                    changed();
                }, Component::m_237113_), 0);
            l.add(new BlueprintWidgets.Button(l.x + half + 2, l.y, half, 14,
                Component.m_237115_("rules.architectblueprints.remove"), () -> {
                snapshot(true);
                params.remove(index);
                changed();
            }), 14);
            l.text("id", GraphModel.str(p, "id"), v -> p.addProperty("id", v.trim()));
            l.text(tr("label"), localized(p, "label", "de_de"),
                v -> setLocalized(p, "label", "de_de", v));
            // Defaults go through literal, so "4" is stored as a number and "true" as a boolean.
            l.text("default", GraphModel.str(p, "default"), v -> p.add("default", literal(v)));
            // Read once at build time. Changing the type calls changed(), which rebuilds the rows:
            // choice shows options, bool and string show neither, and any other type shows min and
            // max.
            String type = GraphModel.str(p, "type");
            if (type.equals("choice")) {
                List<String> options = new ArrayList<>();
                if (p.has("options")) {
                    p.getAsJsonArray("options").forEach(e -> options.add(e.getAsString()));
                }
                l.text("options", String.join(", ", options), v -> {
                    JsonArray list = new JsonArray();
                    for (String s : v.split(",")) {
                        if (!s.isBlank()) {
                            list.add(s.trim());
                        }
                    }
                    p.add("options", list);
                });
            } else if (!type.equals("bool") && !type.equals("string")) {
                l.text("min", GraphModel.str(p, "min"), v -> setOrRemoveLiteral(p, "min", v));
                l.text("max", GraphModel.str(p, "max"), v -> setOrRemoveLiteral(p, "max", v));
            }
            l.text("section", GraphModel.str(p, "section"), v -> setOrRemove(p, "section", v));
            l.y += 4;
        }
        l.add(new BlueprintWidgets.Button(l.x, l.y, l.w, 14,
            Component.m_237115_("rules.architectblueprints.add_parameter"), () -> {
            snapshot(true);
            JsonObject newParam = new JsonObject();
            // The id comes from the list size plus one, so a set with two parameters adds
            // "param3".
            newParam.addProperty("id", "param" + (params.size() + 1));
            newParam.addProperty("type", "int");
            newParam.addProperty("default", 4);
            newParam.addProperty("min", 1);
            newParam.addProperty("max", 16);
            params.add(newParam);
            changed();
        }), 14);

        l.section(Component.m_237115_("rules.architectblueprints.materials"));
        JsonArray materials = json.has("materials") ? json.getAsJsonArray("materials")
            : new JsonArray();
        json.add("materials", materials);
        for (int i = 0; i < materials.size(); i++) {
            JsonObject m = materials.get(i).getAsJsonObject();
            final int index = i;
            // Slot ids and default blocks are trimmed but stored as plain strings.
            l.text("slot", GraphModel.str(m, "id"), v -> m.addProperty("id", v.trim()));
            l.text(tr("block"), GraphModel.str(m, "default"),
                v -> m.addProperty("default", v.trim()));
            l.add(new BlueprintWidgets.Button(l.x, l.y, l.w, 14,
                Component.m_237115_("rules.architectblueprints.remove"), () -> {
                snapshot(true);
                materials.remove(index);
                changed();
            }), 14);
            l.y += 2;
        }
        l.add(new BlueprintWidgets.Button(l.x, l.y, l.w, 14,
            Component.m_237115_("rules.architectblueprints.add_material"), () -> {
            snapshot(true);
            JsonObject newMaterial = new JsonObject();
            newMaterial.addProperty("id", "slot" + (materials.size() + 1));
            newMaterial.addProperty("default", "minecraft:stone_bricks");
            materials.add(newMaterial);
            changed();
        }), 14);
    }

    // --- edit operations -----------------------------------------------------

    private void addRule() {
        snapshot(true);
        String name = model.newRuleName("Rule");
        // The new node's top edge sits at the centre of the visible canvas, shifted left by half a
        // node width. Example: zoom 1, panX 20, canvasW 400: screen x 206 maps to canvas 180, so
        // the node x is 105.
        int cx = (int) toCanvasX(canvasX() + canvasW() / 2.0);
        int cy = (int) toCanvasY(canvasY() + canvasH() / 2.0);
        model.setPosition(name, cx - NODE_W / 2, cy);
        selected = name;
        changed();
    }

    private void moveOp(String rule, int index, int dir) {
        // dir is -1 for up and +1 for down. A move past either end returns before snapshotting, so
        // it leaves no undo entry.
        JsonArray ops = model.ops(rule);
        int other = index + dir;
        if (other < 0 || other >= ops.size()) {
            return;
        }
        snapshot(true);
        JsonElement moved = ops.get(index);
        ops.set(index, ops.get(other));
        ops.set(other, moved);
        changed();
    }

    /**
     * Add a wire from {@code rule}'s op {@code op} to {@code target}: fills the
     * first reference field left empty (append for lists/parts/cases).
     */
    private void connect(String rule, int op, String target) {
        // Fields are tried in schema order and the first that can take the target wins. A RULE
        // field counts only while empty; FACES uses the first free face in a fixed order; PARTS
        // fills the first part without a rule, else appends one; CASES fills the first empty case,
        // else adds a new key; RULE_LIST always appends.
        JsonObject o = model.ops(rule).get(op).getAsJsonObject();
        snapshot(true);
        for (OpSchema.Field f : OpSchema.OPS.getOrDefault(GraphModel.str(o, "op"), List.of())) {
            switch (f.type()) {
                case RULE -> {
                    if (GraphModel.str(o, f.key()).isEmpty()) {
                        o.addProperty(f.key(), target);
                        changed();
                        return;
                    }
                }
                case FACES -> {
                    JsonObject faces = o.has("faces") ? o.getAsJsonObject("faces")
                        : new JsonObject();
                    o.add("faces", faces);
                    for (String face : List.of("side", "top", "front", "back", "left", "right",
                        "bottom")) {
                        if (!faces.has(face)) {
                            faces.addProperty(face, target);
                            changed();
                            return;
                        }
                    }
                }
                case PARTS -> {
                    JsonArray list = o.has(f.key()) && o.get(f.key()).isJsonArray()
                        ? o.getAsJsonArray(f.key()) : new JsonArray();
                    o.add(f.key(), list);
                    for (JsonElement e : list) {
                        if (GraphModel.str(e.getAsJsonObject(), "rule").isEmpty()) {
                            e.getAsJsonObject().addProperty("rule", target);
                            changed();
                            return;
                        }
                    }
                    JsonObject part = new JsonObject();
                    part.addProperty("size", "~1");
                    part.addProperty("rule", target);
                    list.add(part);
                    changed();
                    return;
                }
                case CASES -> {
                    JsonObject cases = o.has(f.key()) && o.get(f.key()).isJsonObject()
                        ? o.getAsJsonObject(f.key()) : new JsonObject();
                    o.add(f.key(), cases);
                    for (String value : cases.keySet()) {
                        if (cases.get(value).getAsString().isEmpty()) {
                            cases.addProperty(value, target);
                            changed();
                            return;
                        }
                    }
                    String value = "value";
                    int n = 2;
                    while (cases.has(value)) {
                        value = "value" + n++;
                    }
                    cases.addProperty(value, target);
                    changed();
                    return;
                }
                case RULE_LIST -> {
                    JsonArray list = o.has(f.key()) ? o.getAsJsonArray(f.key()) : new JsonArray();
                    list.add(target);
                    o.add(f.key(), list);
                    changed();
                    return;
                }
                default -> {
                }
            }
        }
        // every reference slot is taken: overwrite the last rule field
        String last = null;
        for (OpSchema.Field f : OpSchema.OPS.getOrDefault(GraphModel.str(o, "op"), List.of())) {
            if (f.type() == OpSchema.FieldType.RULE) {
                last = f.key();
            }
        }
        if (last != null) {
            o.addProperty(last, target);
        }
        changed();
    }

    /**
     * Detach the wire behind an output port.
     */
    private void disconnect(Port port) {
        // The slot is found from the shape of the label. A plain key with a primitive value is
        // removed; a face name is removed from faces; "#n" or "|n" clears the rule or between of
        // part n; "=name" removes that case key; "+n" removes list entry n. Example: "+2" removes
        // index 1, and later entries move up one place.
        JsonObject o = model.ops(port.rule()).get(port.op()).getAsJsonObject();
        snapshot(true);
        String label = port.label();
        if (o.has(label) && o.get(label).isJsonPrimitive()) {
            o.remove(label);
        } else if (o.has("faces") && o.getAsJsonObject("faces").has(label)) {
            o.getAsJsonObject("faces").remove(label);
        } else if (label.startsWith("#") || label.startsWith("|")) {
            int index = Integer.parseInt(label.substring(1)) - 1;
            if (o.has("parts") && index < o.getAsJsonArray("parts").size()) {
                o.getAsJsonArray("parts").get(index).getAsJsonObject()
                    .remove(label.startsWith("#") ? "rule" : "between");
            }
        } else if (label.startsWith("=") && o.has("cases")) {
            o.getAsJsonObject("cases").remove(label.substring(1));
        } else if (label.startsWith("+") && o.has("rules")) {
            int index = Integer.parseInt(label.substring(1)) - 1;
            if (index < o.getAsJsonArray("rules").size()) {
                o.getAsJsonArray("rules").remove(index);
            }
        }
        changed();
    }

    private void changed() {
        // Order matters: revalidate() updates problems before rebuild() reads them to enable the
        // save button.
        dirty = true;
        revalidate();
        rebuild();
    }

    private void revalidate() {
        // Cleared first, because the references below must come from the current JSON.
        refsCache = null;
        closeWarned = false;
        List<String> found = new ArrayList<>();
        // Flags every reference whose target rule does not exist, and a start rule that does not
        // exist, before the external validator adds its own messages.
        for (GraphModel.Ref ref : refs()) {
            if (!model.rules().has(ref.to())) {
                found.add(ref.from() + " \u2192 " + ref.to() + ": " + tr("missing_rule"));
            }
        }
        if (!model.rules().has(model.start())) {
            found.add(tr("missing_start"));
        }
        if (validator != null) {
            try {
                found.addAll(validator.apply(model.json));
            } catch (RuntimeException e) {
                found.add(String.valueOf(e.getMessage()));
            }
        }
        problems = found;
        // Comes last because requestPreview reads the problem list just computed.
        requestPreview();
    }

    private void save() {
        // With problems, only a low click plays. Otherwise the callback gets a deep copy, so later
        // edits cannot change what it stored.
        if (onSave == null) {
            return;
        }
        if (!problems.isEmpty()) {
            BlueprintWidgets.click(0.5f);
            return;
        }
        JsonObject saved = onSave.apply(model.json.deepCopy());
        // If the returned copy carries a different id, that id, plus its name when present, is
        // taken into the working copy so later saves and the title use it.
        if (saved != null && !GraphModel.str(saved, "id").equals(GraphModel.str(model.json, "id"))) {
            model.json.addProperty("id", GraphModel.str(saved, "id"));
            if (saved.has("name")) {
                model.json.add("name", saved.get("name").deepCopy());
            }
        }
        dirty = false;
        closeWarned = false;
        savedAt = System.currentTimeMillis();
        BlueprintWidgets.click(1.6f);
        // Rebuilds so the title loses its dirty mark and the buttons reflect the saved state.
        rebuild();
    }

    // --- undo/redo -----------------------------------------------------------

    /** Unforced snapshots within a second of the previous edit merge into it. */
    private void snapshot(boolean force) {
        // Every request moves lastSnapshot, even a merged one, so steady typing with pauses under
        // a second stays one undo step until a one second pause. Forced requests always push the
        // state before the edit.
        long now = System.currentTimeMillis();
        if (!force && now - lastSnapshot < 1000) {
            lastSnapshot = now;
            return;
        }
        lastSnapshot = now;
        undo.push(model.json.toString());
        // push adds at the front, so removeLast drops the oldest state once there are more than
        // 100.
        if (undo.size() > 100) {
            undo.removeLast();
        }
        redo.clear();
    }

    private void undo() {
        // Saves the current state for redo, then restores the newest undo state; redo() mirrors
        // this.
        if (undo.isEmpty()) {
            return;
        }
        redo.push(model.json.toString());
        restore(undo.pop());
    }

    private void redo() {
        if (redo.isEmpty()) {
            return;
        }
        undo.push(model.json.toString());
        restore(redo.pop());
    }

    private void restore(String json) {
        // A fresh parse gives the model objects that no earlier closure still refers to. The
        // selection is cleared if the rule no longer exists.
        model = new GraphModel(JsonParser.parseString(json).getAsJsonObject());
        if (selected != null && !model.rules().has(selected)) {
            selected = null;
        }
        // Resetting the timestamp makes the next unforced edit push a new undo step rather than
        // merge into the restored state.
        lastSnapshot = 0;
        changed();
    }

    // --- input ---------------------------------------------------------------

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Widgets get the click first. On the canvas the order is preview panel, then ports within
        // 5 canvas units, then nodes, then empty space.
        if (super.m_6375_(mx, my, button)) {
            return true;
        }
        if (!inCanvas(mx, my)) {
            return false;
        }
        m_7522_(null); // clicking the canvas leaves inspector text fields
        if (inPreview(mx, my)) {
            orbiting = true;
            return true;
        }
        double cx = toCanvasX(mx);
        double cy = toCanvasY(my);
        for (Port port : ports()) {
            if (Math.abs(cx - port.x()) <= 5 && Math.abs(cy - port.y()) <= 5) {
                // Right-click detaches a connected port, left-click starts a wire, and any other
                // button on a port is only consumed.
                if (button == 1 && port.target() != null) {
                    disconnect(port);
                } else if (button == 0) {
                    wiring = new PortDrag(port.rule(), port.op(), port.label(), cx, cy);
                }
                return true;
            }
        }
        String node = nodeAt(cx, cy);
        if (node != null) {
            // Selecting another node resets the inspector scroll, since the old offset belongs to
            // different content.
            if (!node.equals(selected)) {
                selected = node;
                inspectorScroll = 0;
                rebuild();
            }
            if (button == 0) {
                int[] p = pos(node);
                dragging = node;
                dragOffX = cx - p[0];
                dragOffY = cy - p[1];
                // A left press on a node snapshots at once, so the whole drag becomes one undo
                // step; the snapshot is taken even if the node does not move.
                snapshot(true);
            }
        } else {
            if (selected != null) {
                selected = null;
                inspectorScroll = 0;
                rebuild();
            }
            // Any button on empty space clears the selection and starts panning.
            panning = true;
        }
        return true;
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (orbiting) {
            // Yaw turns 0.8 degrees per pixel of horizontal drag; pitch turns 0.6 per pixel and is
            // clamped.
            previewYaw += (float) dx * 0.8f;
            previewPitch = Mth.m_14036_(previewPitch + (float) dy * 0.6f, -15f, 89f);
            return true;
        }
        if (dragging != null) {
            // Node positions are rounded to whole canvas units. Moving a node marks the copy dirty
            // without revalidating, since references are unchanged.
            model.setPosition(dragging, (int) Math.round(toCanvasX(mx) - dragOffX),
                (int) Math.round(toCanvasY(my) - dragOffY));
            dirty = true;
            return true;
        }
        if (wiring != null) {
            wiring = new PortDrag(wiring.rule(), wiring.op(), wiring.field(), toCanvasX(mx),
                toCanvasY(my));
            return true;
        }
        if (panning) {
            // Pan moves by screen pixels, independent of zoom, because pan is applied before
            // scaling.
            panX += dx;
            panY += dy;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (wiring != null) {
            PortDrag w = wiring;
            wiring = null;
            // Releasing outside the canvas cancels the wire.
            if (inCanvas(mx, my)) {
                String target = nodeAt(toCanvasX(mx), toCanvasY(my));
                if (target == null) {
                    // wiring into free space creates the target rule there
                    snapshot(true);
                    target = model.newRuleName("Rule");
                    // The header of the new node is centred vertically on the drop point.
                    model.setPosition(target, (int) toCanvasX(mx),
                        (int) toCanvasY(my) - HEADER / 2);
                }
                // Dropping on the node the wire started from connects nothing.
                if (!target.equals(w.rule())) {
                    connect(w.rule(), w.op(), target);
                }
            }
            return true;
        }
        // Reached only when no wire was being drawn; ends dragging, panning and orbiting.
        dragging = null;
        panning = false;
        orbiting = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (mx >= inspectorX()) {
            // The inspector column is everything right of inspectorX at any height. Each notch
            // scrolls 20 pixels, and the maximum is the content height minus canvasH plus 8; 500
            // against 300 allows 208.
            int max = Math.max(0, inspectorHeight - canvasH() + 8);
            int next = Mth.m_14045_(inspectorScroll - (int) (delta * 20), 0, max);
            if (next != inspectorScroll) {
                inspectorScroll = next;
                rebuild();
            }
            return true;
        }
        if (inPreview(mx, my)) {
            // Each notch scales the preview by 1.15.
            previewZoom = Mth.m_14036_(previewZoom * (float) Math.pow(1.15, delta), 0.3f, 6f);
            return true;
        }
        if (inCanvas(mx, my)) {
            double cx = toCanvasX(mx);
            double cy = toCanvasY(my);
            // The pan is recomputed so that the canvas point under the cursor stays put. Example:
            // cx 100 with zoom going from 1 to 1.15 gives panX = mx - 6 - 115.
            zoom = Mth.m_14036_(zoom * (float) Math.pow(1.15, delta), 0.3f, 2.5f);
            panX = mx - canvasX() - cx * zoom;
            panY = my - canvasY() - cy * zoom;
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        boolean ctrl = m_96637_();
        // Ctrl+Z undoes and, when m_96638_ is true, redoes instead; Ctrl+Y redoes and Ctrl+S
        // saves.
        if (ctrl && keyCode == GLFW.GLFW_KEY_Z) {
            if (m_96638_()) {
                redo();
            } else {
                undo();
            }
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_Y) {
            redo();
            return true;
        }
        if (ctrl && keyCode == GLFW.GLFW_KEY_S) {
            save();
            return true;
        }
        // Delete removes the selected rule only when no element has focus, so the key still works
        // inside text boxes.
        if (m_7222_() == null && selected != null && keyCode == GLFW.GLFW_KEY_DELETE) {
            snapshot(true);
            model.deleteRule(selected);
            selected = null;
            changed();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private boolean inCanvas(double mx, double my) {
        // Half-open bounds, matching nodeAt and inPreview.
        return mx >= canvasX() && my >= canvasY()
            && mx < canvasX() + canvasW() && my < canvasY() + canvasH();
    }

    @Override
    public void m_7379_() {
        // The first close with unsaved edits only plays a click and shows the warning; a second
        // close returns to parent.
        if (dirty && !closeWarned) {
            closeWarned = true;
            BlueprintWidgets.click(0.6f);
            return;
        }
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7861_() {
        // The preview is closed before the screen's own teardown.
        preview.close();
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    // --- rendering -----------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        BlockMesh.tick();
        preview.tick();
        g.m_280509_(0, 0, f_96543_, f_96544_, BlueprintStyle.PAPER_DARK);
        // The title joins the screen title, the set's name in the current language and a star
        // while dirty; it is drawn only when more than 20 pixels are free.
        String title = m_96636_().getString()
            + " \u00b7 " + localized(model.json, "name", TableNode.language())
            + (dirty ? " *" : "");
        if (titleRight - titleLeft > 20) {
            g.m_280056_(f_96547_, f_96547_.m_92834_(title, titleRight - titleLeft), titleLeft, 8,
                BlueprintStyle.INK, false);
        }

        // canvas: paper background behind the transformed graph
        int x0 = canvasX(), y0 = canvasY(), w = canvasW(), h = canvasH();
        // The paper pattern size follows the zoom but never drops below 4 pixels.
        BlueprintStyle.paper(g, x0, y0, w, h, Math.max(4, Math.round(10 * zoom)));
        BlueprintStyle.frame(g, x0 - 2, y0 - 2, w + 4, h + 4);
        g.m_280588_(x0, y0, x0 + w, y0 + h);
        g.m_280168_().m_85836_();
        // Translate then scale, the exact inverse of toCanvasX and toCanvasY; the mouse is passed
        // in canvas units for port hover checks.
        g.m_280168_().m_85837_(x0 + panX, y0 + panY, 0);
        g.m_280168_().m_85841_(zoom, zoom, 1);
        drawGraph(g, toCanvasX(mouseX), toCanvasY(mouseY));
        g.m_280168_().m_85849_();
        g.m_280618_();

        if (showPreview) {
            drawPreview(g, mouseX, mouseY);
        }

        // inspector card (clipped)
        int ix = inspectorX();
        // The card is drawn first, then super draws all widgets clipped to the panel, which also
        // clips away the header buttons.
        BlueprintStyle.card(g, ix, y0, INSPECTOR_W, h, 0xe0102c50, 0x90ffffff);
        g.m_280588_(ix, y0, ix + INSPECTOR_W, y0 + h);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        g.m_280618_();
        if (inspectorHeight > h) {
            // The bar length is h * h / content height, at least 12; with h 300 and content 600 it
            // is 150 pixels long.
            int barH = Math.max(12, h * h / inspectorHeight);
            int barY = y0 + (h - barH) * inspectorScroll / Math.max(1, inspectorHeight - h + 8);
            g.m_280509_(ix + INSPECTOR_W - 3, barY, ix + INSPECTOR_W - 1, barY + barH,
                0x80ffffff);
        }

        // header widgets lie outside the inspector clip; draw them again unclipped
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof AbstractWidget widget && widget.m_252907_() < y0) {
                widget.m_88315_(g, mouseX, mouseY, partialTick);
            }
        }

        // status bar
        int by = f_96544_ - 18;
        if (closeWarned) {
            g.m_280056_(f_96547_, f_96547_.m_92834_(tr("unsaved"), f_96543_ - 12),
                6, by + 4, BlueprintStyle.ACCENT, false);
        } else if (problems.isEmpty()) {
            boolean justSaved = System.currentTimeMillis() - savedAt < 4000;
            var pose = g.m_280168_();
            pose.m_85836_();
            pose.m_252880_(6, by + 5, 0);
            pose.m_85841_(0.8f, 0.8f, 1f);
            BlueprintWidgets.fitLabel(g, f_96547_, justSaved ? tr("saved") : tr("help"), 0,
                0, (int) ((f_96543_ - 12) / 0.8f),
                justSaved ? BlueprintStyle.GOOD : BlueprintStyle.INK_DIM);
            pose.m_85849_();
        } else {
            String text = "\u26a0 " + problems.get(0)
                + (problems.size() > 1 ? "  (+" + (problems.size() - 1) + ")" : "");
            g.m_280056_(f_96547_, f_96547_.m_92834_(text, f_96543_ - 12),
                6, by + 4, BlueprintStyle.ALERT, false);
            // With more than one problem, hovering the status bar opens the full list.
            if (mouseY >= by && problems.size() > 1) {
                drawProblems(g, mouseX, by);
            }
        }
    }

    private void drawProblems(GuiGraphics g, int mouseX, int bottom) {
        // Shows at most 12 problems in a card just above the status bar, raised to z 400 so it
        // covers everything drawn before it.
        int n = Math.min(12, problems.size());
        int w = Math.min(f_96543_ - 20, 360);
        int h = n * 10 + 6;
        int x = 6;
        int y = bottom - h - 2;
        var pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(0, 0, 400);
        BlueprintStyle.card(g, x, y, w, h, 0xf0102f57, BlueprintStyle.ALERT);
        for (int i = 0; i < n; i++) {
            g.m_280056_(f_96547_, f_96547_.m_92834_("\u2022 " + problems.get(i), w - 10),
                x + 5, y + 4 + i * 10, BlueprintStyle.INK, false);
        }
        pose.m_85849_();
    }

    private int[] previewBounds() {
        // The preview sits in the bottom-right corner of the canvas, 4 pixels in, at most 200 by
        // 170 and at most 45% of the canvas width and 55% of its height. Returns x, y, width and
        // height.
        int pw = Math.min(200, (int) (canvasW() * 0.45));
        int ph = Math.min(170, (int) (canvasH() * 0.55));
        return new int[]{canvasX() + canvasW() - pw - 4, canvasY() + canvasH() - ph - 4, pw, ph};
    }

    private boolean inPreview(double mx, double my) {
        if (!showPreview) {
            return false;
        }
        int[] b = previewBounds();
        return mx >= b[0] && my >= b[1] && mx < b[0] + b[2] && my < b[1] + b[3];
    }

    /**
     * Rebuild the preview from the working copy (keyed by its JSON, debounced).
     */
    private void requestPreview() {
        // Dropping the editor key keeps node positions, which live under editor.layout, out of the
        // request key. The copy is taken once, so later edits cannot reach a build already
        // running.
        JsonObject copy = model.json.deepCopy();
        copy.remove("editor");
        String key = copy.toString();
        // While problems exist, only the note changes; the last mesh is not cleared.
        if (!problems.isEmpty()) {
            previewNote = tr("preview_invalid");
            return;
        }
        if (!"building".equals(GraphModel.str(copy, "kind"))) {
            // only building rule sets are previewed
            previewNote = tr("preview_building_only");
            preview.clear();
            return;
        }
        previewNote = null;
        // The style set is looked up again on every request.
        RuleSet style = styleId == null ? null : RuleSetLibrary.get(styleId);
        preview.request(key, true, 400, () -> {
            try {
                // A RuleSetException becomes an IllegalStateException carrying its first error, or
                // "invalid" when the error list is empty.
                return PreviewBlocks.ruleSet(RuleSet.parse(copy), Map.of(), Map.of(), style);
            } catch (RuleSetException e) {
                throw new IllegalStateException(
                    e.errors().isEmpty() ? "invalid" : e.errors().get(0));
            }
        });
    }

    private void drawPreview(GuiGraphics g, int mouseX, int mouseY) {
        int[] b = previewBounds();
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.m_280509_(x + 3, y + 3, x + w + 3, y + h + 3, 0x50000000);
        // The border is highlighted while the cursor is over the panel or the model is being
        // rotated.
        BlueprintStyle.card(g, x, y, w, h, 0xf00b8f12,
            orbiting || inPreview(mouseX, mouseY) ? BlueprintStyle.ACCENT : 0xc0ffffff);
        BlueprintStyle.paper(g, x + 1, y + 13, w - 2, h - 14, 8);
        g.m_280509_(x + 1, y + 13, x + w - 1, y + h - 1, 0x800c2b52);
        g.m_280056_(f_96547_, f_96547_.m_92834_(tr("preview"), w - 50), x + 5, y + 3,
            BlueprintStyle.ACCENT, false);
        BlockMesh mesh = preview.mesh();
        // The block count of the current mesh is shown right-aligned in the title strip.
        String info = mesh != null ? Integer.toString(mesh.blocks) : "";
        g.m_280056_(f_96547_, info, x + w - 5 - f_96547_.m_92895_(info), y + 3,
            BlueprintStyle.INK_DIM, false);

        if (mesh != null) {
            g.m_280262_();
            g.m_280588_(x + 1, y + 13, x + w - 1, y + h - 1);
            // The mesh is drawn between two RenderSystem.clear calls with flag 256, inside a
            // scissor limited to the panel body.
            RenderSystem.clear(256, Minecraft.f_91002_);
            PoseStack pose = g.m_280168_();
            pose.m_85836_();
            pose.m_85837_(x + w / 2.0, y + 13 + (h - 14) / 2.0, 400);
            // Fits the mesh radius to 46% of the smaller body side. Example: 200 by 156 with
            // radius 8 gives 156 * 0.46 / 8, about 9 pixels per block at zoom 1. The negative y
            // scale turns screen-down into model-up.
            float scale = (float) (Math.min(w, h - 14) * 0.46 / mesh.radius() * previewZoom);
            pose.m_85841_(scale, -scale, scale);
            pose.m_252781_(Axis.f_252529_.m_252977_(previewPitch));
            pose.m_252781_(Axis.f_252436_.m_252977_(previewYaw));
            // Pitch and yaw are applied before the move to the mesh centre, so the model turns
            // around its own centre.
            pose.m_85837_(-mesh.centerX(), -mesh.centerY(), -mesh.centerZ());
            mesh.draw(pose);
            pose.m_85849_();
            g.m_280618_();
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
        // An error wins over the note, and the note wins over the busy message.
        String note = preview.error() != null ? "\u26a0 " + preview.error()
            : previewNote != null ? previewNote
            : preview.busy() ? tr("preview_busy") : null;
        if (note != null) {
            List<FormattedCharSequence> lines = f_96547_.m_92923_(
                Component.m_237113_(note), w - 10);
            int ly = y + h - 4 - lines.size() * 10;
            g.m_280509_(x + 2, ly - 2, x + w - 2, y + h - 2, 0xc00c2b52);
            for (FormattedCharSequence line : lines) {
                g.m_280649_(f_96547_, line, x + 5, ly,
                    preview.error() != null ? BlueprintStyle.ALERT : BlueprintStyle.INK_DIM,
                    false);
                ly += 10;
            }
        }
    }

    private void drawGraph(GuiGraphics g, double mouseCX, double mouseCY) {
        // Draws wires first, then the wire being dragged, then nodes, then ports, so ports stay on
        // top.
        Map<String, int[]> layout = model.layout();
        // existing wires
        for (Port port : ports()) {
            if (port.target() == null) {
                continue;
            }
            // Wires whose target has no layout entry, such as missing rules, are skipped.
            int[] t = layout.get(port.target());
            if (t == null) {
                continue;
            }
            boolean hot = port.rule().equals(selected) || port.target().equals(selected);
            // Each wire ends at the target's left edge, halfway down its header.
            wire(g, port.x(), port.y(), t[0], t[1] + HEADER / 2.0, hot ? BlueprintStyle.ACCENT : 0xc0dce8ff);
        }
        if (wiring != null) {
            for (Port port : ports()) {
                // The dragged wire starts at the first port of the dragged op.
                if (port.rule().equals(wiring.rule()) && port.op() == wiring.op()) {
                    wire(g, port.x(), port.y(), wiring.x(), wiring.y(), BlueprintStyle.GOOD);
                    break;
                }
            }
        }
        // nodes
        for (String rule : model.ruleNames()) {
            drawNode(g, rule, layout.getOrDefault(rule, new int[]{0, 0}));
        }
        // ports on top
        for (Port port : ports()) {
            boolean hot = Math.abs(mouseCX - port.x()) <= 5 && Math.abs(mouseCY - port.y()) <= 5;
            int px = (int) port.x(), py = (int) port.y();
            g.m_280509_(px - 3, py - 3, px + 3, py + 3,
                port.target() == null ? BlueprintStyle.PAPER_DARK : BlueprintStyle.INK);
            g.m_280637_(px - 3, py - 3, 6, 6, hot ? BlueprintStyle.ACCENT : BlueprintStyle.INK);
        }
    }

    private void drawNode(GuiGraphics g, String rule, int[] p) {
        int x = p[0], y = p[1], h = nodeH(rule);
        boolean sel = rule.equals(selected);
        boolean start = rule.equals(model.start());
        // A node counts as broken if any of its references points to a rule that does not exist;
        // the border shows selection first, then breakage.
        boolean broken = false;
        for (GraphModel.Ref ref : refs()) {
            if (ref.from().equals(rule) && !model.rules().has(ref.to())) {
                broken = true;
                break;
            }
        }
        g.m_280509_(x + 3, y + 3, x + NODE_W + 3, y + h + 3, 0x40000000);
        BlueprintStyle.card(g, x, y, NODE_W, h, 0xf0184a85,
            sel ? BlueprintStyle.ACCENT : broken ? BlueprintStyle.ALERT : 0xc0ffffff);
        g.m_280509_(x + 1, y + 1, x + NODE_W - 1, y + HEADER - 1, start ? 0xff2f7d5a : 0xff235a9c);
        g.m_280056_(f_96547_, f_96547_.m_92834_((start ? "\u25b6 " : "") + rule, NODE_W - 10),
            x + 5, y + 4, BlueprintStyle.INK, false);
        // A square on the left edge, halfway down the header, marks where incoming wires land.
        g.m_280509_(x - 3, y + HEADER / 2 - 3, x + 3, y + HEADER / 2 + 3, BlueprintStyle.INK);

        JsonArray ops = model.ops(rule);
        int row = 0;
        if (ops.isEmpty()) {
            g.m_280056_(f_96547_, tr("empty"), x + 6, y + HEADER + 2, BlueprintStyle.INK_FAINT, false);
        }
        for (int i = 0; i < ops.size(); i++) {
            JsonObject op = ops.get(i).getAsJsonObject();
            List<GraphModel.Ref> refs = refsOf(rule, i);
            int ry = y + HEADER + row * ROW + 2;
            // Summaries are trimmed to 81 pixels when reference labels share the row, which are
            // drawn right-aligned against the ports.
            g.m_280056_(f_96547_, f_96547_.m_92834_(summary(op), refs.isEmpty() ? NODE_W - 12 : 81),
                x + 6, ry, BlueprintStyle.INK_DIM, false);
            for (int r = 0; r < refs.size(); r++) {
                String label = refs.get(r).label();
                g.m_280056_(f_96547_, label, x + NODE_W - 7 - f_96547_.m_92895_(label),
                    y + HEADER + (row + r) * ROW + 2, BlueprintStyle.INK, false);
            }
            row += Math.max(1, refs.size());
        }
    }

    /** Horizontal cubic bezier through anchor handles. */
    private static void wire(GuiGraphics g, double x0, double y0, double x1, double y1, int color) {
        // The control points are moved horizontally by max(30, half the horizontal distance) and
        // keep the endpoints' y, so the wire leaves and enters horizontally. Example: x0 0, x1 200
        // gives a handle of 100; the curve is drawn as 24 straight segments.
        double handle = Math.max(30, Math.abs(x1 - x0) * 0.5);
        int steps = 24;
        double px = x0, py = y0;
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            double u = 1 - t;
            double bx = u * u * u * x0 + 3 * u * u * t * (x0 + handle)
                + 3 * u * t * t * (x1 - handle) + t * t * t * x1;
            double by = u * u * u * y0 + 3 * u * u * t * y0 + 3 * u * t * t * y1 + t * t * t * y1;
            BlueprintStyle.line(g, (int) px, (int) py, (int) bx, (int) by, 1, color);
            px = bx;
            py = by;
        }
    }

    private static String summary(JsonObject op) {
        // Short one-line text per op type for the node body; unknown types show just their op
        // name.
        return switch (GraphModel.str(op, "op")) {
        case "box" -> "box " + join(op, "size", "\u00d7");
        case "fill" -> "fill " + GraphModel.str(op, "material")
            + (op.has("kind") ? " (" + GraphModel.str(op, "kind") + ")" : "");
        case "frame" -> "frame " + GraphModel.str(op, "material");
        case "module" -> "\u25c6 " + GraphModel.str(op, "name");
        case "rule", "call" -> "\u2192 " + GraphModel.str(op, "name");
        case "if" -> "if " + GraphModel.str(op, "cond");
        case "case" -> "case " + GraphModel.str(op, "value");
        case "split" -> "split " + GraphModel.str(op, "axis");
        case "rotate" -> "rotate " + GraphModel.str(op, "turns") + "\u00d790\u00b0";
        case "offset", "translate" -> "move " + join(op, "by", ",");
        case "inset" -> "inset";
        case "roof" -> "roof " + GraphModel.str(op, "type");
        default -> GraphModel.str(op, "op");
        };
    }

    private static String join(JsonObject op, String key, String sep) {
        // Returns an empty string when the key is missing or not an array.
        if (op.has(key) && op.get(key).isJsonArray()) {
            List<String> parts = new ArrayList<>();
            op.getAsJsonArray(key).forEach(e -> parts.add(e.getAsString()));
            return String.join(sep, parts);
        }
        return "";
    }

    private List<String> materialSlots() {
        // Returns a new mutable list each time, so callers can put an empty option at the front.
        List<String> slots = new ArrayList<>();
        if (model.json.has("materials")) {
            model.json.getAsJsonArray("materials")
                .forEach(e -> slots.add(GraphModel.str(e.getAsJsonObject(), "id")));
        }
        return slots;
    }

    private String firstMaterial() {
        List<String> slots = materialSlots();
        return slots.isEmpty() ? "wall" : slots.get(0);
    }

    private static JsonPrimitive literal(String v) {
        // "true" and "false" become booleans. Integers that fit an int become ints, while larger
        // ones fail parsing and stay strings. "-2.25" or ".5" become doubles, but "1." or "1e3"
        // stay strings. All other text is stored trimmed as a string.
        String s = v.trim();
        if (s.equals("true") || s.equals("false")) {
            return new JsonPrimitive(Boolean.parseBoolean(s));
        }
        try {
            if (s.matches("-?\\d+")) {
                return new JsonPrimitive(Integer.parseInt(s));
            }
            if (s.matches("-?\\d*\\.\\d+")) {
                return new JsonPrimitive(Double.parseDouble(s));
            }
        } catch (NumberFormatException ignored) {
        }
        return new JsonPrimitive(s);
    }

    private static void setOrRemove(JsonObject o, String key, String v) {
        // Null or blank text removes the key rather than storing an empty value.
        if (v == null || v.isBlank()) {
            o.remove(key);
        } else {
            o.add(key, literal(v));
        }
    }

    private static void setOrRemoveLiteral(JsonObject o, String key, String v) {
        // Behaves exactly like setOrRemove.
        setOrRemove(o, key, v);
    }

    private static String localized(JsonObject o, String key, String lang) {
        // A plain string is returned for any language. A map returns the requested language, then
        // en_us, then an empty string.
        JsonElement e = o.get(key);
        if (e == null) {
            return "";
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        JsonObject map = e.getAsJsonObject();
        if (map.has(lang)) {
            return map.get(lang).getAsString();
        }
        return map.has("en_us") ? map.get("en_us").getAsString() : "";
    }

    private static void setLocalized(JsonObject o, String key, String lang, String value) {
        // A plain string value is replaced by a map holding only the given language.
        JsonObject map = o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key)
            : new JsonObject();
        map.addProperty(lang, value);
        o.add(key, map);
    }

    private static String tr(String key) {
        // Resolves a key under the rules.architectblueprints prefix to its translated text.
        return Component.m_237115_("rules.architectblueprints." + key).getString();
    }
}
