/*
 * Drives the planning table screen the way a player would, clicking widgets found by translation
 * key through TableUi. Each test then ticks the server and checks blocks, inventory, chat and the
 * TableState saved in the held item. planHere sets up the common case: stone in the hotbar, the
 * player at a given x, the plan anchored there, stone as material A and the OUTPUT tab shown.
 * stone counts stone in a 17 by 17 patch at y 64, so a build can be measured. Each test gets a
 * fresh blueprint first. Afterwards the screen closes and hotbar slots 1 to 8 are emptied.
 */
package de.peldedor.blueprints.table;

import static de.peldedor.blueprints.TestSession.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.TableUi;
import de.peldedor.blueprints.client.table.PlanningTableScreen;
import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.library.BlueprintLibrary;
import de.peldedor.blueprints.network.BlueprintListMessage;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.shape.Plan;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The planning table's build mode, driven through the screen: BUILD, CANCEL, SAVE_AS_BLUEPRINT, DETECT_WALL, RESET_ALL, SAVE. */
class PlanningTableBuildTest {
    /**
     * Prefix of the translation keys that name the table's buttons.
     */
    static final String L = "table.architectblueprints.label.";
    final ServerPlayer player = TestSession.get().player();
    final ServerLevel level = TestSession.get().server().m_129783_();

    @BeforeEach
    void freshTool() {
        TableUi.freshBlueprint();
    }

    @AfterEach
    void putBack() {
        TableUi.close();
        // Slots 1 to 8 are where planHere puts its stone.
        for (int slot = 1; slot < 9; slot++) player.m_150109_().setItem(slot, ItemStack.f_41583_);
        TableUi.freshBlueprint();
    }

    /** Stands the player at x, anchors the plan there (HERE), picks stone as material A and shows OUTPUT. */
    PlanningTableScreen planHere(int x, int stone) throws Exception {
        // Hands out stone in stacks of at most 64 from slot 1 on: 192 fills slots 1 to 3, and 64
        // fills slot 1 only.
        for (int slot = 1; stone > 0; slot++, stone -= 64) player.m_150109_().setItem(slot, new ItemStack(Items.f_41905_, Math.min(64, stone)));
        // Standing at (x + 0.5, 64, 0.5) makes HERE anchor the plan at (x, 64, 0), as the first
        // test checks.
        TestSession.look(new Vec3(x + 0.5, 64, 0.5), new BlockPos(x, 63, 5));
        PlanningTableScreen screen = TableUi.open();
        screen.uiTestUseHere();
        screen.uiTestSelect("MATERIAL");
        TableUi.click(screen, L + "material_a");
        screen.uiTestSelect("OUTPUT");
        return screen;
    }

    int stone(int x0, int x1) {
        int n = 0;
        // Counts only the y 64 layer over x0..x1 and z -8..8, enough to take in a 15-wide circle
        // around the anchor.
        for (int x = x0; x <= x1; x++) for (int z = -8; z <= 8; z++)
            if (level.m_8055_(new BlockPos(x, 64, z)).m_60713_(Blocks.f_50069_)) n++;
        return n;
    }

    @Test
    void buildPlacesTheShapeAndTheTableStateGoesIntoTheItem() throws Exception {
        PlanningTableScreen screen = planHere(20100, 64);
        TableUi.click(screen, L + "build");
        TestSession.get().tick(20);
        // The default plan, a 15-wide hollow circle, stands around the anchor, paid with 56 stone.
        assertSame(Blocks.f_50069_, level.m_8055_(new BlockPos(20107, 64, 0)).m_60734_());
        assertTrue(level.m_8055_(new BlockPos(20100, 64, 0)).m_60795_());
        assertEquals(56, stone(20092, 20108));
        // 64 handed out minus 56 used leaves 8.
        assertEquals(8, player.m_150109_().m_18947_(Items.f_41905_));

        // Closing saves the table into the item; RESET_ALL (two clicks) clears it again.
        TableUi.close();
        // The held item now carries the table state that was written on close.
        TableState saved = TableState.of(player.m_21205_());
        assertEquals(new BlockPos(20100, 64, 0), saved.anchor.m_122646_());
        assertEquals("minecraft:stone", String.valueOf(saved.plan.materialA));
        screen = TableUi.open();
        TableUi.click(screen, "table.architectblueprints.reset_all");
        TableUi.click(screen, "table.architectblueprints.reset_all.confirm");
        TableState reset = TableState.of(player.m_21205_());
        assertNull(reset.anchor);
        assertNull(reset.plan.materialA);
        assertEquals(TableState.Source.POINTS, reset.source);
    }

    @Test
    void cancelStopsTheRunningBuild() throws Exception {
        // 192 stone covers the 177 blocks of a filled circle.
        PlanningTableScreen screen = planHere(20200, 192);
        screen.uiTestSelect("SHAPE");
        TableUi.click(screen, L + "filled");
        screen.uiTestSelect("OUTPUT");
        TableUi.click(screen, L + "build");
        TestSession.get().tick(1);
        // A filled 15-wide circle is 177 blocks; one tick places a part of them.
        int placed = stone(20192, 20208);
        // The count must be strictly between 0 and 177, so the build is still running when stop is
        // clicked.
        assertTrue(placed > 0 && placed < 177, "placed " + placed);
        TableUi.click(screen, L + "job_stop");
        TestSession.get().tick(20);
        // Twenty more ticks add nothing, so the job stopped at the click.
        assertEquals(placed, stone(20192, 20208));
        assertEquals(JobStatus.State.CANCELLED, JobClientState.get("plan").state());
    }

    @Test
    void buildIsRefusedFarFromTheAnchor() throws Exception {
        PlanningTableScreen screen = planHere(20500, 64);
        // shapes.maxDistance is 128 by default; the player walks 200 blocks off.
        TestSession.look(new Vec3(20700.5, 64, 0.5), new BlockPos(20700, 63, 5));
        TableUi.click(screen, L + "build");
        TestSession.get().tick(5);
        assertEquals(Component.m_237115_("message.architectblueprints.build.too_far").getString(), last(player.messages()));
        // Nothing was built around the anchor at 20500.
        assertEquals(0, stone(20492, 20508));
        assertEquals(JobStatus.State.REJECTED, JobClientState.get("plan").state());
    }

    @Test
    void saveAsBlueprintWritesTheGeneratedShape() throws Exception {
        PlanningTableScreen screen = planHere(20300, 64);
        EditBox name = (EditBox) TableUi.widget(screen, "table.architectblueprints.name");
        // Empties the name box, then clicks just inside it to give it focus, so the typed
        // characters go into it.
        name.m_94144_("");
        TableUi.click(screen, name.m_252754_() + 4, name.m_252907_() + 4);
        for (char c : "job_b_ring".toCharArray()) screen.charTyped(c, 0);
        TableUi.click(screen, L + "save_blueprint");
        // The file is deleted in finally, so a rerun does not find it already there.
        Path file = BlueprintLibrary.folder(TestSession.get().server()).resolve("job_b_ring.nbt");
        try {
            assertTrue(Files.exists(file));
            assertNotNull(BlueprintLibrary.get("file:job_b_ring.nbt"));
            // 56 is the block count of the default ring, the same amount the first test paid in
            // stone.
            assertEquals(Component.m_237110_("message.architectblueprints.plan_saved", "job_b_ring", 56).getString(),
                    last(player.messages()));
        } finally {
            Files.deleteIfExists(file);
            // Reloads the library and broadcasts the list, so clients drop the deleted entry.
            BlueprintLibrary.reload(TestSession.get().server());
            BlueprintsNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), new BlueprintListMessage(BlueprintLibrary.infos()));
        }
    }

    @Test
    void detectWallFitsARoofToAWallButNotToOpenGround() throws Exception {
        // A 7 x 5 ring of wall, three high; the map is aimed at one corner and shift-clicked there.
        for (int x = 20400; x <= 20406; x++) for (int z = 0; z <= 4; z++) for (int y = 64; y <= 66; y++)
            if (x == 20400 || x == 20406 || z == 0 || z == 4) level.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 3);
        // The player stands south of the ring, looking at its inside at (20403, 63, 2).
        TestSession.look(new Vec3(20403.5, 64, 8.5), new BlockPos(20403, 63, 2));
        PlanningTableScreen screen = TableUi.open();
        screen.uiTestSelect("SOURCE");
        // The source row under "Where": POINTS | WALL | HERE; the middle segment is WALL.
        var where = TableUi.widget(screen, "table.architectblueprints.section.where");
        // The segmented control is taken as the widget that follows the Where heading in the
        // screen's child list; the click lands at its horizontal middle.
        var segmented = (AbstractWidget) screen.m_6702_().get(screen.m_6702_().indexOf(where) + 1);
        TableUi.click(screen, segmented.m_252754_() + segmented.m_5711_() / 2.0, segmented.m_252907_() + 6);
        screen.uiTestTilt(0);
        // Shift stays held for both map clicks and is released in finally, so later tests do not
        // see it pressed.
        TestSession.get().client().keyInternal(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_PRESS);
        try {
            // Flat ground floods past the size limit: refused, nothing fitted.
            shiftClickMap(screen, new BlockPos(20410, 63, 12));
            assertEquals(Component.m_237110_("message.architectblueprints.detect.too_large", 128).getString(), last(player.actionBar()));
            // The refused detect leaves the anchor unset.
            assertNull(TableState.of(player.m_21205_()).anchor);
            // A corner of the wall top at y 66; the fit puts the roof at the centre of the 7 by 5
            // ring, one above the wall, at (20403, 67, 2).
            shiftClickMap(screen, new BlockPos(20400, 66, 0));
        } finally {
            TestSession.get().client().keyInternal(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_RELEASE);
        }
        TableState fitted = TableState.of(player.m_21205_());
        assertEquals(TableState.Source.WALL, fitted.source);
        assertEquals(Plan.Shape.HIP_ROOF, fitted.plan.shape);
        assertEquals(List.of(7, 5), List.of(fitted.plan.width, fitted.plan.depth));
        assertEquals(new BlockPos(20403, 67, 2), fitted.anchor.m_122646_());
    }

    /**
     * Centres the map on {@code pos}, waits for its terrain (sampled, or answered by the server at a later tick) and
     * clicks the map's centre (the map fills the left of the screen, below the header).
     */
    static void shiftClickMap(PlanningTableScreen screen, BlockPos pos) throws InterruptedException {
        // Zooms to 8 around pos and ticks once so the server can answer before waiting on
        // uiTestReady.
        screen.uiTestZoomOn(pos, 8f);
        TestSession.get().tick(1);
        TestSession.waitFor(screen::uiTestReady);
        // The inspector on the right is a third of the screen width, kept between 168 and 240; a
        // width of 600 gives 200.
        int inspector = Math.max(168, Math.min(240, screen.f_96543_ / 3));
        // x is 8 plus half of what remains after the inspector and 32 pixels; y is 38 plus half of
        // the height less 100. At 600 by 400 that gives 8 + 184 = 192 and 38 + 150 = 188.
        TableUi.click(screen, 8 + (screen.f_96543_ - inspector - 32) / 2.0, 38 + (screen.f_96544_ - 100) / 2.0);
        // One tick so the click's result has arrived before the caller checks it.
        TestSession.get().tick(1);
    }
}
