/*
 * Exercises the planning table's paths mode through its widgets and checks on the server what the
 * build jobs placed. withTable puts a blueprint in hotbar slot 0 and switches to creative for the
 * test, then restores the screen, the jobs, the game mode and the slot in a finally block, so a
 * failing test leaves nothing behind. A network is drawn by standing somewhere and pressing "Node
 * here". It is saved into the held item and read back, both from the item and from a reopened
 * table. Jobs are looked up per player under the keys "path" and "fence".
 */
package de.peldedor.blueprints.client.table;

import static de.peldedor.blueprints.client.TableUi.clickActive;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.ArchitectBlueprints;
import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.path.PathNetwork;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** Paths mode of the planning table, driven through its widgets; the server builds along the network. */
class PathsTableTest {

    /** Opens the table on a fresh blueprint in paths mode, in creative; the test runs, then all is put back. */
    static void withTable(Runnable test) {
        Main.Session s = TestSession.get();
        // Kept so the finally block can put slot 0 back exactly as it was.
        ItemStack held = s.player().m_150109_().m_8020_(0);
        s.player().m_150109_().setItem(0, new ItemStack(ArchitectBlueprints.BLUEPRINT.get()));
        s.player().setGameMode(GameType.CREATIVE);
        s.tick(1);
        try {
            test.run();
        } finally {
            if (s.client().f_91080_ instanceof PlanningTableScreen table) table.uiTestMode("BUILD"); // the next table opens in BUILD
            s.client().m_91152_(null);
            // Both job keys are cancelled, so a test that fails mid-build does not leave a job
            // placing blocks into the next test.
            WorldJobs.get(s.server()).cancel(s.player().m_20148_(), "path");
            WorldJobs.get(s.server()).cancel(s.player().m_20148_(), "fence");
            // Survival is set unconditionally, not the mode the player had before.
            s.player().setGameMode(GameType.SURVIVAL);
            s.player().m_150109_().setItem(0, held);
            s.tick(1);
        }
    }

    static PlanningTableScreen open(String mode) {
        Main.Session s = TestSession.get();
        PlanningTableScreen screen = new PlanningTableScreen(InteractionHand.MAIN_HAND);
        s.client().m_91152_(screen);
        screen.uiTestMode(mode);
        return screen;
    }

    /**
     * Reads the server's level, so assertions see what the job placed even before the client has
     * it.
     */
    static Block block(int x, int y, int z) {
        return TestSession.get().server().m_129783_().m_8055_(new BlockPos(x, y, z)).m_60734_();
    }

    static boolean isFence(BlockPos p) {
        // Matches on the registry path suffix: "oak_fence" counts, but "oak_fence_gate" does not.
        return ForgeRegistries.BLOCKS.getKey(block(p.m_123341_(), p.m_123342_(), p.m_123343_())).m_135815_().endsWith("_fence");
    }

    @Test
    void drawSaveBuildStopAndBuildPathInTable() {
        withTable(() -> {
            Main.Session s = TestSession.get();
            s.player().messages().clear();
            // The node lands under the player's feet, not on the block looked at: standing at
            // (30010.5, 64, 10.5) gives the node (30010, 63, 10), as asserted below.
            TestSession.look(new Vec3(30010.5, 64, 10.5), new BlockPos(30010, 63, 20));
            PlanningTableScreen screen = open("PATHS");
            screen.uiTestSelect("NETWORK");
            clickActive(screen, "Node here");
            TestSession.look(new Vec3(30070.5, 64, 10.5), new BlockPos(30070, 63, 20));
            clickActive(screen, "Node here");
            screen.uiTestSelect("PATH_OUTPUT");
            clickActive(screen, "Save network");
            // One tick lets the save reach the held item before it is read back.
            s.tick(1);
            PathNetwork saved = PathNetwork.of(s.player().m_21205_());
            assertEquals(PathNetwork.Kind.PATH, saved.kind);
            assertEquals(new BlockPos(30010, 63, 10), saved.nodes.get(0).pos());
            assertEquals(new BlockPos(30070, 63, 10), saved.nodes.get(1).pos());
            assertEquals(1, saved.edges.size());
            s.client().m_91152_(null);
            // Reopening proves the summary comes from the saved item, not from the old screen's
            // state.
            screen = open("PATHS");
            assertEquals("2 nodes / 1 edges", screen.uiTestInfo().get("network"));
            screen.uiTestSelect("PATH_OUTPUT");

            // BUILD, then Stop while it runs: the job is gone and the far end stays grass.
            clickActive(screen, "Build path");
            // Two ticks let the job start, so x 30012 is already built when Stop arrives.
            s.tick(2);
            clickActive(screen, "Stop");
            s.tick(20);
            assertNull(WorldJobs.get(s.server()).get(s.player().m_20148_(), "path"));
            assertEquals(JobStatus.State.CANCELLED, JobClientState.get("path").state());
            assertEquals(Blocks.f_50652_, block(30012, 63, 10));
            assertEquals(Blocks.f_50440_, block(30068, 63, 10));

            // BUILD again runs to the end of the network.
            clickActive(screen, "Build path");
            s.tick(60);
            assertEquals(JobStatus.State.DONE, JobClientState.get("path").state());
            // Samples every fourth block between the nodes, two in from each end: 15 checks from
            // 30012 to 30068.
            for (int x = 30012; x <= 30068; x += 4) {
                assertEquals(Blocks.f_50652_, block(x, 63, 10), "x=" + x);
            }
            assertTrue(s.player().messages().stream().anyMatch(m -> m.getString().startsWith("Path done")));
        });
    }

    @Test
    void encloseBuildingWithFence() {
        withTable(() -> {
            Main.Session s = TestSession.get();
            TestSession.look(new Vec3(30200.5, 64, 10.5), new BlockPos(30200, 63, 20));
            PlanningTableScreen screen = open("BUILD");
            // The cottage is placed at the looked-at spot, then the same screen switches to paths,
            // so Enclose sees the building.
            screen.uiTestPickBuilding("cottage");
            screen.uiTestUseHere();
            screen.uiTestMode("PATHS");
            screen.uiTestKind("FENCE");
            screen.uiTestSelect("NETWORK");
            clickActive(screen, "Enclose");
            screen.uiTestSelect("PATH_OUTPUT");
            clickActive(screen, "Build fence");
            s.tick(40);
            assertEquals(JobStatus.State.DONE, JobClientState.get("fence").state());
            // A closed ring around the cottage: fence posts on all four sides, the inside left free.
            for (BlockPos p : new BlockPos[] {new BlockPos(30197, 64, 4), new BlockPos(30197, 64, 17),
                    new BlockPos(30193, 64, 10), new BlockPos(30207, 64, 10)}) {
                assertTrue(isFence(p), p.toString());
            }
            assertEquals(Blocks.f_50016_, block(30200, 64, 10));
        });
    }
}
