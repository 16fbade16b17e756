package de.peldedor.blueprints.client.lock;

import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.LockActionMessage;
import de.peldedor.blueprints.terraform.lock.LockAction;
import de.peldedor.blueprints.terraform.lock.LockClientState;
import de.peldedor.blueprints.terraform.lock.LockControl;
import de.peldedor.blueprints.terraform.lock.LockInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Lock control screen in three modes:
 * <ul>
 *   <li><b>Controller</b> — no map; only the lock belonging to this controller
 *       (or the nearest one within 16 blocks) and its actions.</li>
 *   <li><b>Terminal</b> — a zoomable, pannable map of the surroundings with the
 *       level readouts, limited to the canal of the nearest lock.</li>
 *   <li><b>Remote</b> — the same map centred on the player, with a button to
 *       toggle the canal-only filter.</li>
 * </ul>
 * Only the selected lock can be worked; the action buttons are disabled while
 * the selected lock reports that actions are not allowed.
 */
public class LockScreen extends Screen {

    /** Edge of the map square in pixels; blocks per pixel derive from the zoom. */
    private static final int MAP = 220;

    /**
     * Controller shows only the readout and buttons; terminal and remote add the map, and only
     * remote gets the canal-only toggle button.
     */
    public enum Mode { CONTROLLER, TERMINAL, REMOTE }

    private final Mode mode;
    private final BlockPos at;
    /**
     * Lock id of the chosen lock, or -1 when none is chosen; current() fills it with the closest
     * visible lock.
     */
    private int selected = -1;
    private boolean canalOnly;
    private int ticks;
    private final List<Button> actionButtons = new ArrayList<>();

    // The terrain backdrop is owned and closed by the screen; null on the controller.
    private LockMap terrain;
    /**
     * Screen pixels per world block, clamped to 0.25..6 by the scroll handler; at 1.0 the
     * 220-pixel map covers 220 blocks.
     */
    private double zoom = 1.0;
    /** View centre in world blocks, drag-pannable and seeded on the view origin. */
    private double viewX;
    private double viewZ;
    private boolean dragging;

    public LockScreen(Mode mode, BlockPos at) {
        super(Component.m_237115_("table.architectblueprints.lock.title"));
        this.mode = mode;
        this.at = at;
        // Terminal starts filtered to the nearest canal; remote starts unfiltered and can toggle.
        this.canalOnly = mode == Mode.TERMINAL;
    }

    private LockControl.Source source() {
        return switch (mode) {
            case CONTROLLER -> LockControl.Source.CONTROLLER;
            case TERMINAL -> LockControl.Source.TERMINAL;
            case REMOTE -> LockControl.Source.REMOTE;
        };
    }

    private void send(int lockId, LockAction action) {
        // Every request carries the mode and the opening position so the receiver can tell which
        // device sent it.
        BlueprintsNetwork.CHANNEL.sendToServer(new LockActionMessage(lockId, action, source(), at));
    }

    @Override
    protected void m_7856_() {
        // Ask for fresh readouts immediately.
        send(-1, LockAction.NEXT);

        // The map backdrop is created once and centred on the view origin.
        if (mode != Mode.CONTROLLER && terrain == null) {
            // The terrain == null guard keeps a resize from replacing the backdrop or resetting
            // the pan and zoom.
            terrain = new LockMap();
            var o = origin();
            this.viewX = o.f_82479_;
            this.viewZ = o.f_82481_;
            terrain.centre(viewX, viewZ);
        }

        // Init runs again on resize, so the old button list is dropped before the grid is rebuilt.
        actionButtons.clear();
        // Without the map the button grid sits left of centre; with it the grid goes right of the
        // map.
        int x = this.f_96543_ / 2 + (mode == Mode.CONTROLLER ? -100 : 10);
        int y = this.f_96544_ / 2 - 30;
        LockAction[][] grid = {
                {LockAction.OPEN_LOWER, LockAction.CLOSE_LOWER},
                {LockAction.OPEN_UPPER, LockAction.CLOSE_UPPER},
                {LockAction.FILL, LockAction.DRAIN},
                {LockAction.PASS_UP, LockAction.PASS_DOWN},
                {LockAction.NEXT, LockAction.STOP},
        };
        for (int r = 0; r < grid.length; r++) {
            for (int c = 0; c < 2; c++) {
                LockAction a = grid[r][c];
                Button b = Button.m_253074_(Component.m_237115_(
                                "table.architectblueprints.lock.action." + a.name().toLowerCase(Locale.ROOT)),
                                btn -> {
                                    // The target is looked up at click time, so a button always
                                    // acts on whatever lock is current then.
                                    LockInfo l = current();
                                    if (l != null) {
                                        send(l.id(), a);
                                    }
                                })
                        .m_252987_(x + c * 102, y + r * 22, 98, 20)
                        .m_253136_();
                // Kept apart from the toggle button so the tick handler greys out only lock
                // actions.
                actionButtons.add(m_142416_(b));
            }
        }
        if (mode == Mode.REMOTE) {
            m_142416_(Button.m_253074_(Component.m_237115_(
                            "table.architectblueprints.lock.canal_only"),
                            b -> canalOnly = !canalOnly)
                    .m_252987_(this.f_96543_ / 2 - 10 - MAP, this.f_96544_ / 2 + MAP / 2 + 4, MAP, 20)
                    .m_253136_());
        }
    }

    @Override
    public void m_86600_() {
        // One refresh request every 20 ticks keeps levels current without flooding.
        if (++ticks % 20 == 0) {
            send(-1, LockAction.NEXT);
        }
        LockInfo l = current();
        for (Button b : actionButtons) {
            // Buttons are disabled while no lock is visible as well as while the current lock
            // forbids actions.
            b.f_93623_ = l != null && l.allowed();
        }
    }

    /** Where the view is anchored: the player on the remote, the block otherwise. */
    private Vec3 origin() {
        Minecraft mc = Minecraft.m_91087_();
        // Falls back to the block centre when the remote has no player yet.
        return mode == Mode.REMOTE && mc.f_91074_ != null
                ? mc.f_91074_.m_20182_()
                : Vec3.m_82512_(at);
    }

    /** Locks shown: this controller's lock alone on the controller; otherwise all
     *  known locks, or only those on the nearest lock's canal when filtered. */
    private List<LockInfo> visible() {
        var all = LockClientState.locks;
        if (mode == Mode.CONTROLLER) {
            LockInfo own = LockClientState.byController(at);
            if (own == null) {
                // Not announced yet: fall back to the nearest lock if it is in reach.
                LockInfo n = LockClientState.nearest(Vec3.m_82512_(at));
                // The reach test is a true distance in blocks, so 16.0 means 16 blocks from the
                // controller centre.
                own = n != null && Vec3.m_82512_(n.centre()).m_82554_(
                        Vec3.m_82512_(at)) <= 16.0 ? n : null;
            }
            // An empty list makes current() null, which disables every action button.
            return own == null ? List.of() : List.of(own);
        }
        if (canalOnly) {
            LockInfo near = LockClientState.nearest(origin());
            if (near != null) {
                // With no lock known at all the filter is skipped and every lock is shown.
                return all.stream().filter(l -> l.canal().equals(near.canal())).toList();
            }
        }
        return all;
    }

    /** The selected lock, or else the visible one closest to the view origin. */
    private @Nullable LockInfo current() {
        List<LockInfo> list = visible();
        for (LockInfo l : list) {
            if (l.id() == selected) {
                return l;
            }
        }
        // Nothing selected (or no longer visible): pick the closest visible lock.
        LockInfo best = null;
        double bestDistSqr = Double.MAX_VALUE;
        for (LockInfo l : list) {
            // Squared distance is enough for choosing the minimum.
            double d = Vec3.m_82512_(l.centre()).m_82557_(origin());
            if (d < bestDistSqr) {
                bestDistSqr = d;
                best = l;
            }
        }
        if (best != null) {
            // Auto-picked locks become the selection, so the choice stays put while the player
            // moves until that lock leaves the list.
            selected = best.id();
        }
        return best;
    }

    // --- map geometry ---

    private int mapX() {
        return this.f_96543_ / 2 - 10 - MAP;
    }

    private int mapY() {
        return this.f_96544_ / 2 - MAP / 2;
    }

    /**
     * World to screen: the view centre maps to the middle of the map; e.g. zoom 2 and worldX =
     * viewX + 10 lands 20 pixels right of centre.
     */
    private double sx(double worldX) {
        return mapX() + MAP / 2.0 + (worldX - viewX) * zoom;
    }

    private double sy(double worldZ) {
        return mapY() + MAP / 2.0 + (worldZ - viewZ) * zoom;
    }

    private boolean onMap(double mx, double my) {
        // The controller has no map, so clicks and scrolls there always fall through to the
        // widgets.
        return mode != Mode.CONTROLLER && mx >= mapX() && mx < mapX() + MAP
                && my >= mapY() && my < mapY() + MAP;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        if (onMap(mx, my)) {
            // Selecting beats panning when there is something near the click.
            LockInfo best = null;
            // Pick radius is 8 pixels, kept squared to compare with dx*dx + dy*dy.
            double bestDistSqr = 8 * 8;
            for (LockInfo l : visible()) {
                double dx = sx(l.centre().m_123341_() + 0.5) - mx;
                double dy = sy(l.centre().m_123343_() + 0.5) - my;
                if (dx * dx + dy * dy < bestDistSqr) {
                    bestDistSqr = dx * dx + dy * dy;
                    best = l;
                }
            }
            if (best != null) {
                selected = best.id();
            } else {
                dragging = true;
            }
            // Clicks on the map are always consumed, so widgets under the map never see them.
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (dragging) {
            // Pixel deltas divided by zoom become blocks; subtracting moves the terrain along with
            // the cursor.
            viewX -= dx / zoom;
            viewZ -= dy / zoom;
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        dragging = false;
        return super.m_6348_(mx, my, button);
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (onMap(mx, my)) {
            // Each scroll step zooms by 1.25 or 0.8 regardless of delta size; the two undo each
            // other.
            zoom = Math.max(0.25, Math.min(6.0, zoom * (delta > 0 ? 1.25 : 0.8)));
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public void m_7861_() {
        // The backdrop holds a texture; release it when the screen goes away.
        if (terrain != null) {
            terrain.close();
            terrain = null;
        }
        super.m_7861_();
    }

    /** Top-down plan: terrain behind, canal links, lock markers and the player on top. */
    private void renderMap(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        int x0 = mapX();
        int y0 = mapY();
        g.m_280509_(x0 - 2, y0 - 2, x0 + MAP + 2, y0 + MAP + 2, 0xFF6FA8DC);
        g.m_280509_(x0, y0, x0 + MAP, y0 + MAP, 0xFF10304F);

        if (terrain != null && mc.f_91073_ != null) {
            // Re-centre the 256-block backdrop once the view drifts more than a
            // third of its size away from the backdrop's centre.
            if (Math.abs(viewX - (terrain.originX() + LockMap.SIZE / 2.0)) > LockMap.SIZE / 3.0
                    || Math.abs(viewZ - (terrain.originZ() + LockMap.SIZE / 2.0)) > LockMap.SIZE / 3.0) {
                terrain.centre(viewX, viewZ);
            }
            terrain.update(mc.f_91073_);

            g.m_280588_(x0, y0, x0 + MAP, y0 + MAP);
            // The backdrop is drawn whole at its own place, one texel per block, so no terrain
            // shows beyond its 256 blocks; e.g. zoom 2 draws it 512 pixels wide.
            int size = (int) Math.round(LockMap.SIZE * zoom);
            g.m_280411_(terrain.texture(), (int) Math.floor(sx(terrain.originX())),
                    (int) Math.floor(sy(terrain.originZ())), size, size, 0, 0,
                    LockMap.SIZE, LockMap.SIZE, LockMap.SIZE, LockMap.SIZE);

            List<LockInfo> list = visible();
            // Connect the locks of each canal in listed order.
            Map<String, List<LockInfo>> canals = new LinkedHashMap<>();
            for (LockInfo l : list) {
                canals.computeIfAbsent(l.canal(), k -> new ArrayList<>()).add(l);
            }
            for (List<LockInfo> c : canals.values()) {
                for (int i = 1; i < c.size(); i++) {
                    line(g, sx(c.get(i - 1).centre().m_123341_() + 0.5), sy(c.get(i - 1).centre().m_123343_() + 0.5),
                            sx(c.get(i).centre().m_123341_() + 0.5), sy(c.get(i).centre().m_123343_() + 0.5), 0xC0A0D8FF);
                }
            }
            // Lock marker: body colour shows selection or activity, the middle bar
            // shows whether both gates are shut.
            for (LockInfo l : list) {
                int px = (int) sx(l.centre().m_123341_() + 0.5);
                int py = (int) sy(l.centre().m_123343_() + 0.5);
                boolean sel = l.id() == selected;
                int body = sel ? 0xFFFFD84A : (l.busy() ? 0xFF7FD3FF : 0xFFE8EEF4);
                g.m_280509_(px - 5, py - 5, px + 6, py + 6, 0xFF1A2633);
                g.m_280509_(px - 4, py - 4, px + 5, py + 5, body);
                // Blue bar if either gate is open; brown only when both are shut.
                if (l.lowerOpen() || l.upperOpen()) {
                    g.m_280509_(px - 4, py - 1, px + 5, py + 2, 0xFF3F76E4);
                } else {
                    g.m_280509_(px - 4, py - 1, px + 5, py + 2, 0xFF6B4A2B);
                }
                g.m_280056_(this.f_96547_, l.name(), px + 7, py - 4, sel ? 0xFFFFD84A : 0xFFFFFFFF, true);
            }
            if (mc.f_91074_ != null) {
                double ppx = sx(mc.f_91074_.m_20185_());
                double ppy = sy(mc.f_91074_.m_20189_());
                double yaw = Math.toRadians(mc.f_91074_.m_146908_());
                // Yaw is in degrees; 0 faces +Z, so the forward vector is (-sin, cos) and screen y
                // follows world Z.
                double fx = -Math.sin(yaw);
                double fz = Math.cos(yaw);
                line(g, ppx - fx * 4 - fz * 3, ppy - fz * 4 + fx * 3, ppx + fx * 6, ppy + fz * 6, 0xFFFFFFFF);
                line(g, ppx - fx * 4 + fz * 3, ppy - fz * 4 - fx * 3, ppx + fx * 6, ppy + fz * 6, 0xFFFFFFFF);
                g.m_280509_((int) ppx - 1, (int) ppy - 1, (int) ppx + 2, (int) ppy + 2, 0xFFFF4040);
            }
            // Closes the scissor opened before the backdrop; the labels after it are drawn outside
            // the map.
            g.m_280618_();

            if (list.isEmpty()) {
                g.m_280653_(this.f_96547_, Component.m_237115_(
                        "table.architectblueprints.lock.none"), x0 + MAP / 2, y0 + MAP / 2, 0xFFFFFF);
            }
            g.m_280614_(this.f_96547_, Component.m_237115_("table.architectblueprints.lock.map_hint"),
                    x0, y0 + MAP + 26, 0xA0B8D0, false);
        }
    }

    private static void line(GuiGraphics g, double x0, double y0, double x1, double y1, int color) {
        // Simple DDA line drawn from 1x1 fills.
        int n = (int) Math.max(1, Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int i = 0; i <= n; i++) {
            int x = (int) Math.round(x0 + (x1 - x0) * i / n);
            int y = (int) Math.round(y0 + (y1 - y0) * i / n);
            g.m_280509_(x, y, x + 1, y + 1, color);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        this.m_280273_(g);
        g.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - MAP / 2 - 16, 0xFFFFFF);

        // Resolved before drawing so the map's selected highlight matches the readout panel.
        LockInfo l = current();
        if (mode != Mode.CONTROLLER) {
            renderMap(g);
        }

        int tx = this.f_96543_ / 2 + (mode == Mode.CONTROLLER ? -100 : 10);
        int ty = this.f_96544_ / 2 - MAP / 2;
        if (l == null) {
            g.m_280430_(this.f_96547_, Component.m_237115_("table.architectblueprints.lock.none"),
                    tx, ty, 0xFFC0C0);
        } else {
            g.m_280430_(this.f_96547_, Component.m_237110_("table.architectblueprints.lock.name", l.name(), l.canal()),
                    tx, ty, 0xFFFFFF);
            g.m_280430_(this.f_96547_, Component.m_237110_("table.architectblueprints.lock.levels",
                            l.lower(), l.upper(), l.level()), tx, ty + 12, 0xD0E8FF);
            g.m_280430_(this.f_96547_, Component.m_237115_(l.stateKey()), tx, ty + 24, 0xFFE08A);
            // Distance from the player to the lock.
            var me = Minecraft.m_91087_().f_91074_ != null
                    ? Minecraft.m_91087_().f_91074_.m_20182_() : Vec3.f_82478_;
            g.m_280430_(this.f_96547_, Component.m_237110_("table.architectblueprints.lock.distance",
                            (int) Math.round(Vec3.m_82512_(l.centre()).m_82554_(me))),
                    tx, ty + 36, 0xA0B8D0);
            // A reported problem takes precedence over the generic denied message.
            if (!l.problem().isEmpty()) {
                g.m_280430_(this.f_96547_, Component.m_237115_(l.problem()), tx, ty + 48, 0xFF8080);
            } else if (!l.allowed()) {
                g.m_280430_(this.f_96547_, Component.m_237115_("message.architectblueprints.lock.result.denied"),
                        tx, ty + 48, 0xFF8080);
            }
        }
        if (!LockClientState.lastResult.isEmpty()) {
            g.m_280430_(this.f_96547_, Component.m_237115_(LockClientState.lastResult),
                    tx, this.f_96544_ / 2 + 84, 0xC8FFC8);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean m_7043_() {
        // Returning false keeps the game running while the screen is open, so readouts keep
        // updating.
        return false;
    }
}
