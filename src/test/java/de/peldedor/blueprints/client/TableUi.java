package de.peldedor.blueprints.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.table.PlanningTableScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Drives the planning table as a player does: sneak + wheel to the shape page, right click, the screen's widgets. */
public final class TableUi {
    private static int pageBefore;

    private TableUi() {}

    /** A fresh blueprint (no table state) in hotbar slot 0 of the server player, as at boot. */
    public static void freshBlueprint() {
        TestSession.get().player().m_150109_().setItem(0, new ItemStack(
                BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("architectblueprints", "blueprint"))));
        TestSession.get().tick(1);
    }

    /** Opens the table in BUILD mode from the blueprint's shape page. */
    public static PlanningTableScreen open() throws InterruptedException {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        pageBefore = ClientBlueprints.selected;
        mc.f_91074_.setShiftKeyDown(true);
        for (int i = 0; i < ClientBlueprints.pageCount() && !ClientBlueprints.onShapePage(); i++) mc.scrollInternal(1);
        mc.f_91074_.setShiftKeyDown(false);
        s.tick(1);
        Thread.sleep(260); // the use key drops clicks within 250 ms of the last
        mc.useInternal();
        PlanningTableScreen screen = assertInstanceOf(PlanningTableScreen.class, mc.f_91080_);
        screen.uiTestMode("BUILD");
        return screen;
    }

    /** Closes the open screen as Escape does (the table saves itself) and puts the page back. */
    public static void close() {
        Minecraft mc = TestSession.get().client();
        if (mc.f_91080_ != null) mc.f_91080_.m_7379_();
        ClientBlueprints.selected = Math.min(pageBefore, ClientBlueprints.pageCount() - 1);
        TestSession.get().tick(1);
    }

    /** The button or field whose text is the translation of {@code key}. */
    public static AbstractWidget widget(Screen screen, String key) {
        String text = Component.m_237115_(key).getString();
        // Buttons and fields first: a section title may carry the same text as the button below it.
        for (boolean any : new boolean[] {false, true}) {
            for (var child : screen.m_6702_()) {
                if (child instanceof AbstractWidget w && (any || w instanceof AbstractButton || w.f_93623_)
                        && w.m_6035_().getString().equals(text)) return w;
            }
        }
        throw new AssertionError("no widget '" + text + "' on " + screen);
    }

    /** A left click (press and release) at the widget's centre, through the screen. */
    public static void click(Screen screen, String key) {
        AbstractWidget w = widget(screen, key);
        click(screen, w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0);
    }

    public static void click(Screen screen, double x, double y) {
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
    }
}
