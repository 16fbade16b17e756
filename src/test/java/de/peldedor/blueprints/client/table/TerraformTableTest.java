/*
 * Drives the planning table screen through terraform tool runs in the live test session. Each test
 * picks a tool with its points and parameters and waits for the preview. It then presses START or
 * the apply-change button, waits for the job with finish(), checks the world and presses UNDO.
 * open() and close() share the three fields, so every test starts in creative with the table in
 * TERRAFORM mode and ends with the earlier game mode, table mode and editor session put back.
 */
package de.peldedor.blueprints.client.table;

import static de.peldedor.blueprints.terraform.TerraformSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.TableUi;
import de.peldedor.blueprints.terraform.TerraformClientState;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The planning table in terraform mode: a tool and a point, the preview, START, the status, a replacing change, UNDO. */
class TerraformTableTest {
    /**
     * The player's game mode before the test, set again in close().
     */
    private GameType mode;
    private PlanningTableScreen screen;
    /**
     * The table mode from the screen's test info, given back to uiTestMode through toString in
     * close().
     */
    private Object tableMode;

    @BeforeEach
    void open() {
        mode = player().gameMode();
        player().setGameMode(GameType.CREATIVE);
        screen = new PlanningTableScreen(InteractionHand.MAIN_HAND);
        TestSession.get().client().m_91152_(screen);
        // Read before the switch to TERRAFORM below; reading it afterwards would store TERRAFORM,
        // and close() would not restore the earlier mode.
        tableMode = screen.uiTestInfo().get("mode");
        screen.uiTestMode("TERRAFORM");
    }

    @AfterEach
    void close() {
        screen.uiTestMode(tableMode.toString());
        TestSession.get().client().m_91152_(null);
        // Resets the editor's session so points, a plan or an undo from one test do not reach the
        // next.
        TerraformEditor.resetSession();
        player().setGameMode(mode);
    }

    /** Ticks (in real time, as the preview waits 400 ms) until the table shows a preview of the tool's blocks. */
    private void previewShown() throws InterruptedException {
        // Any non-zero terraformPreview value ends the wait; it stays 0 while no preview is shown.
        TestSession.waitFor(() -> (Integer) screen.uiTestInfo().get("terraformPreview") != 0);
    }

    /** Clicks the active widget with this label, as the mouse does. */
    private void click(String key) {
        TableUi.clickActive(screen, Component.m_237115_(key).getString());
    }

    /** Zooms the map onto {@code c}, waits for its terrain and clicks the ground there: a point of the area. */
    private void clickMap(BlockPos c) throws Exception {
        screen.uiTestZoomOn(c, 4f);
        TestSession.waitFor(screen::uiTestReady);
        // The map view is a private field, so reflection is used to reach the projection from
        // world to screen coordinates.
        Field f = PlanningTableScreen.class.getDeclaredField("view");
        f.setAccessible(true);
        // Projects the centre of the column's top face: x and z plus 0.5, y plus 1.
        Vec2 p = ((MapView) f.get(screen)).screen(c.m_123341_() + 0.5, c.m_123342_() + 1, c.m_123343_() + 0.5);
        TableUi.click(screen, p.f_82470_, p.f_82471_);
    }

    private static int ground(BlockPos c) {
        return TestSession.get().server().overworld().m_6924_(Heightmap.Types.WORLD_SURFACE, c.m_123341_(), c.m_123343_());
    }

    @Test
    void hillIsPreviewedBuiltAndUndone() throws Exception {
        // Each test works at its own z (900, 1100, 1300), keeping the changes and undos of
        // different tests apart.
        BlockPos c = new BlockPos(40100, 63, 900);
        standAt(c);
        List<BlockState> before = blocks(c, 20);
        screen.uiTestTerraform("terrain_hill", List.of(), Map.of("height", 6));
        screen.uiTestSelect("TF_AREA");
        clickMap(c);
        assertEquals(1, screen.uiTestInfo().get("terraformPoints"));
        screen.uiTestSelect("TF_OUTPUT");
        previewShown();
        // The preview must succeed yet leave every sampled block as it was, since nothing is built
        // before START.
        assertEquals(true, screen.uiTestInfo().get("terraformResult"));
        assertEquals(before, blocks(c, 20));

        click("table.architectblueprints.terraform.start");
        finish();
        // Only a lower bound is checked, leaving the hill's exact shape to the tool.
        assertTrue(ground(c) > 66, "hill top at " + ground(c));
        assertNotNull(TerraformClientState.status);
        assertFalse(TerraformClientState.status.running());
        assertTrue(TerraformClientState.undoAvailable());

        click("table.architectblueprints.label.terraform_undo");
        finish();
        assertEquals(before, blocks(c, 20));
    }

    @Test
    void changedPlanReplacesTheLastOneAndUndoesToTheGroundBefore() throws Exception {
        BlockPos c = new BlockPos(40100, 63, 1100);
        standAt(c);
        List<BlockState> before = blocks(c, 20);
        screen.uiTestTerraform("terrain_hill", List.of(c), Map.of("height", 10));
        screen.uiTestSelect("TF_OUTPUT");
        previewShown();
        click("table.architectblueprints.terraform.start");
        finish();
        int high = ground(c);

        screen.uiTestTerraform("terrain_hill", List.of(c), Map.of("height", 4));
        // One tick lets the screen take in the changed plan before the apply-change button is
        // looked for.
        TestSession.get().tick(1);
        click("table.architectblueprints.terraform.apply_change");
        finish();
        // The height-4 plan replaces the height-10 hill rather than adding to it, so the ground
        // ends lower than the first hill yet still above 64.
        assertTrue(ground(c) < high && ground(c) > 64, high + " -> " + ground(c));

        click("table.architectblueprints.label.terraform_undo");
        finish();
        // Undo after a replacing change returns to the ground before the first run, not to the
        // first hill.
        assertEquals(before, blocks(c, 20));
    }

    @Test
    void biomeIsPaintedWithVegetationAndUndone() throws Exception {
        BlockPos c = new BlockPos(40100, 63, 1300);
        standAt(c);
        var level = TestSession.get().server().overworld();
        List<BlockState> before = blocks(c, 24);
        screen.uiTestTerraform("terrain_biome", List.of(c), Map.of("radius", 8));
        screen.uiTestBiome("minecraft:desert");
        screen.uiTestSelect("TF_OUTPUT");
        previewShown();
        click("table.architectblueprints.terraform.start");
        finish();
        // The biome is checked on the server level, and below on the client level at a point
        // inside the radius of 8; 16 blocks east is outside the radius and stays plains.
        assertEquals("minecraft:desert", biome(level, c.m_7494_()));
        assertEquals("minecraft:desert", biome(TestSession.get().client().f_91073_, c.m_7918_(3, 1, -3)));
        assertEquals("minecraft:plains", biome(level, c.m_7918_(16, 1, 0)));
        assertFalse(before.equals(blocks(c, 24)), "vegetation adapted");

        click("table.architectblueprints.label.terraform_undo");
        finish();
        assertEquals("minecraft:plains", biome(level, c.m_7494_()));
        assertEquals(before, blocks(c, 24));
    }

    private static String biome(net.minecraft.world.level.Level level, BlockPos pos) {
        // Takes the biome holder's key and returns its id as a string, throwing if the holder has
        // no key.
        return level.m_204166_(pos).m_203543_().orElseThrow().m_135782_().toString();
    }
}
