/*
 * Drives blueprint capture through the one shared client and server session. The main test sets
 * stone at three points, marks them on the measure page with right clicks, names the blueprint in
 * the planning table and presses Capture. It then checks the file in the server blueprint folder,
 * the three blocks the library reads back, the client's newly selected page and the chat message.
 * A second test saves through CaptureNameScreen, and a third sends TableActionMessage CAPTURE
 * directly and checks each refusal on the action bar.
 */
package de.peldedor.blueprints.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.table.PlanningTableScreen;
import de.peldedor.blueprints.library.BlueprintLibrary;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.TableActionMessage;
import de.peldedor.blueprints.table.TableState;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Three points on the measure page, then CAPTURE in the planning table, write a blueprint to the server folder. */
class CaptureBlueprintTest {
    /**
     * The points span x 10300 to 10302, y 64 to 66 and z 0 to 2; captureRefusals shifts them to
     * build its too-large and too-far cases.
     */
    static final BlockPos[] POINTS = {new BlockPos(10300, 64, 0), new BlockPos(10302, 64, 2), new BlockPos(10301, 66, 1)};

    /** Replaces the focused text with {@code text}, as the keyboard does. */
    static void type(Screen screen, String text) {
        // Control with A selects the present text so the typed characters replace it; the text box
        // must already have focus.
        screen.m_7933_(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    /**
     * Matches the label as translated text and takes the first match in child order; a missing
     * widget fails with an AssertionError naming the label.
     */
    static AbstractWidget widget(Screen screen, Class<?> type, String label) {
        return screen.m_6702_().stream().filter(w -> type.isInstance(w) && ((AbstractWidget) w).m_6035_().getString().equals(label))
                .map(w -> (AbstractWidget) w).findFirst().orElseThrow(() -> new AssertionError("no " + label));
    }

    /**
     * Presses 2 pixels inside the widget's top-left corner and asserts the screen handled it; only
     * the press is sent, no release.
     */
    static void click(Screen screen, AbstractWidget w) {
        assertTrue(screen.m_6375_(w.m_252754_() + 2, w.m_252907_() + 2, 0), w.m_6035_().getString());
    }

    @Test
    void measureThreePointsThenCapture() throws Exception {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        ServerPlayer p = s.player();
        ItemStack blueprint = p.m_150109_().m_8020_(0).m_41777_();
        for (BlockPos pos : POINTS) p.m_284548_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        try {
            BlueprintCatalogueTest.select(mc, ClientBlueprints::onMeasurePage);
            for (BlockPos pos : POINTS) {
                // All three marks are made from the same feet position; rightClick waits 260 ms
                // before each use so the 250 ms window does not drop the next mark.
                TestSession.look(new Vec3(10301.5, 64, -3.5), pos);
                TableUi.rightClick(mc);
            }
            // One tick lets the last mark reach the server before the points are read back, in
            // click order.
            s.tick(1);
            assertEquals(List.of(POINTS), TableState.of(p.m_21205_()).points);
            Screen table = assertInstanceOf(PlanningTableScreen.class, mc.f_91080_);
            click(table, widget(table, EditBox.class, "Name"));
            // The name "a capture" becomes file a_capture.nbt and id file:a_capture.nbt, while the
            // chat message keeps the space.
            type(table, "a capture");
            click(table, widget(table, AbstractWidget.class, "Capture"));

            // Checked with no tick since the click, so the file is expected to be written within
            // the click itself.
            assertTrue(Files.exists(BlueprintCatalogueTest.file("a_capture")));
            assertEquals(3, BlueprintLibrary.get("file:a_capture.nbt").blocks().size());
            s.tick(1);
            assertEquals("file:a_capture.nbt", ClientBlueprints.selectedInfo().id());
            assertEquals("Saved blueprint a capture with 3 blocks.", TestSession.last(p.messages()));
        } finally {
            mc.m_91152_(null);
            p.m_150109_().setItem(0, blueprint);
            BlueprintCatalogueTest.forget("a_capture");
        }
    }

    /** The older flow: the name screen sends CaptureBlueprintMessage; Enter saves. */
    @Test
    void captureNameScreenSaves() throws Exception {
        Minecraft mc = TestSession.get().client();
        TestSession.look(new Vec3(10301.5, 64, -3.5), POINTS[0]);
        mc.m_91152_(new CaptureNameScreen(POINTS[0], POINTS[1], POINTS[2]));
        try {
            type(mc.f_91080_, "a named");
            mc.f_91080_.m_7933_(GLFW.GLFW_KEY_ENTER, 0, 0);
            assertNull(mc.f_91080_);
            assertTrue(Files.exists(BlueprintCatalogueTest.file("a_named")));
            TestSession.get().tick(1);
            assertEquals("file:a_named.nbt", ClientBlueprints.selectedInfo().id());
        } finally {
            mc.m_91152_(null);
            BlueprintCatalogueTest.forget("a_named");
        }
    }

    /** capture.enabled=false, capture.maxSize, fewer than three points and a far selection are refused without a file. */
    @Test
    void captureRefusals() throws Exception {
        ServerPlayer p = TestSession.get().player();
        ItemStack blueprint = p.m_150109_().m_8020_(0).m_41777_();
        TestSession.look(new Vec3(10301.5, 64, -3.5), POINTS[0]);
        try {
            // withConfig writes the server file, reloads, runs the check, then deletes the file
            // and reloads, so the later cases run on defaults.
            TestSession.withConfig("server", "capture.enabled = false\n", () -> {
                capture(POINTS);
                assertEquals("Capturing is turned off on this server.", TestSession.last(p.actionBar()));
            });
            TestSession.withConfig("server", "capture.maxSize = 4\n", () -> {
                // Moving the second point 3 along x makes the box 6 blocks wide (x 10300 to
                // 10305), over the limit of 4; unshifted it would be 3 wide.
                capture(POINTS[0], POINTS[1].m_7918_(3, 0, 0), POINTS[2]);
                assertEquals("The selection is larger than 4 blocks.", TestSession.last(p.actionBar()));
            });
            capture(POINTS[0], POINTS[1]);
            assertEquals("Mark all three points first.", TestSession.last(p.actionBar()));
            // Every point moves 200 along z, which puts the box about 200 blocks from the player
            // standing at z -3.5.
            capture(POINTS[0].m_7918_(0, 0, 200), POINTS[1].m_7918_(0, 0, 200), POINTS[2].m_7918_(0, 0, 200));
            assertEquals("That is too far away.", TestSession.last(p.actionBar()));
            assertFalse(Files.exists(BlueprintCatalogueTest.file("a_refused")));
        } finally {
            p.m_150109_().setItem(0, blueprint);
        }
    }

    /**
     * Builds a table state holding only these points and sends CAPTURE straight to the server
     * under the name "a refused", bypassing the screen.
     */
    private static void capture(BlockPos... points) {
        TableState state = new TableState();
        state.points.addAll(List.of(points));
        BlueprintsNetwork.CHANNEL.sendToServer(new TableActionMessage(InteractionHand.MAIN_HAND, state.save(),
                TableActionMessage.Action.CAPTURE, "a refused", BlockPos.f_121853_));
    }
}
