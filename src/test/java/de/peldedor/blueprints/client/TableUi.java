package de.peldedor.blueprints.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.table.PlanningTableScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Drives the planning table as a player does: sneak + wheel to the shape page, right click, the screen's widgets. */
public final class TableUi {
    /**
     * Set by open and read by close, so close restores the page that open left; only meaningful
     * after an open.
     */
    private static int pageBefore;

    private TableUi() {}

    /** A fresh blueprint (no table state) in hotbar slot 0 of the server player, as at boot. */
    public static void freshBlueprint() {
        // The tick carries the changed slot to the client.
        TestSession.freshBlueprint();
        TestSession.get().tick(1);
    }

    /** A right click (the use key), past the 250 ms in which it drops clicks after the last. */
    public static void rightClick(Minecraft mc) throws InterruptedException {
        // 260 ms clears the 250 ms window by 10 ms; each click therefore blocks the thread at
        // least that long.
        Thread.sleep(260);
        mc.useInternal();
    }

    /** Opens the table in BUILD mode from the blueprint's shape page. */
    public static PlanningTableScreen open() throws InterruptedException {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        pageBefore = ClientBlueprints.selected;
        mc.f_91074_.setShiftKeyDown(true);
        // Wheel +1 at most pageCount times, stopping on the shape page; if none is the shape page,
        // the screen assertion below fails.
        for (int i = 0; i < ClientBlueprints.pageCount() && !ClientBlueprints.onShapePage(); i++) mc.scrollInternal(1);
        mc.f_91074_.setShiftKeyDown(false);
        s.tick(1);
        rightClick(mc);
        PlanningTableScreen screen = assertInstanceOf(PlanningTableScreen.class, mc.f_91080_);
        screen.uiTestMode("BUILD");
        return screen;
    }

    /** Closes the open screen as Escape does (the table saves itself) and puts the page back. */
    public static void close() {
        Minecraft mc = TestSession.get().client();
        if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
        // Clamped to pageCount - 1, so a page count that shrank since open still gives a valid
        // page.
        ClientBlueprints.selected = Math.min(pageBefore, ClientBlueprints.pageCount() - 1);
        TestSession.get().tick(1);
    }

    /** The button or field whose text is the translation of {@code key}. */
    public static AbstractWidget widget(Screen screen, String key) {
        String text = Component.m_237115_(key).getString();
        // Buttons and fields first: a section title may carry the same text as the button below it.
        for (boolean any : new boolean[] {false, true}) {
            // The first pass only accepts buttons and widgets with f_93623_ set; the second pass
            // accepts any widget.
            for (var child : screen.m_6702_()) {
                if (child instanceof AbstractWidget w && (any || w instanceof AbstractButton || w.f_93623_)
                        && w.m_6035_().getString().equals(text)) return w;
            }
        }
        throw new AssertionError("no widget '" + text + "' on " + screen);
    }

    /** The first widget whose text is the translatable component {@code key}. */
    public static AbstractWidget keyed(Screen screen, String key) {
        for (GuiEventListener l : screen.m_6702_()) {
            // Compares translation keys, not text, so the match does not depend on the loaded
            // language or on two keys sharing a translation.
            if (l instanceof AbstractWidget w && w.m_6035_() instanceof MutableComponent c && key.equals(c.key())) return w;
        }
        throw new AssertionError("no widget " + key);
    }

    /** A left click at the centre of the first active widget whose text is {@code text}. */
    public static void clickActive(Screen screen, String text) {
        for (var child : screen.m_6702_()) {
            // Widgets with the same text but f_93623_ unset are passed over.
            if (child instanceof AbstractWidget w && w.f_93623_ && w.m_6035_().getString().equals(text)) {
                click(screen, w);
                return;
            }
        }
        throw new AssertionError("no active widget '" + text + "'");
    }

    /** A left click at the centre of the widget whose text is the translation of {@code key}. */
    public static void click(Screen screen, String key) {
        click(screen, widget(screen, key));
    }

    /** A left click (press and release) at the widget's centre, through the screen. */
    public static void click(Screen screen, AbstractWidget w) {
        // Example: a widget at x 10 and 20 wide is clicked at x 20.
        click(screen, w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
    }

    public static void click(Screen screen, double x, double y) {
        click(screen, x, y, 0);
    }

    /** A press and release of this mouse button at (x, y), through the screen. */
    public static void click(Screen screen, double x, double y, int button) {
        // Unlike CaptureBlueprintTest.click, nothing checks that the screen handled the press.
        screen.m_6375_(x, y, button);
        screen.m_6348_(x, y, button);
    }
}
