/*
 * Exercises the terraform job service through TerraformActionMessage in the live session. Tests
 * start jobs with the shared step helpers, wait with finish() or a counted number of ticks, and
 * then check the last chat or action bar key together with block snapshots around the centre. Each
 * test works at its own x/z spot, at least 200 blocks from the others. Besides the server's
 * answers, the client-side TerraformClientState and the server's TerraformJobs are read for
 * running, placed-block and undo state. Before each test the player's mode is saved and switched
 * to creative; after it the saved mode is restored.
 */
package de.peldedor.blueprints.terraform.job;

import static de.peldedor.blueprints.TestSession.lastKey;
import static de.peldedor.blueprints.TestSession.withConfig;
import static de.peldedor.blueprints.terraform.TerraformSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.network.TerraformActionMessage;
import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.TerraformClientState;
import de.peldedor.blueprints.terraform.TerraformInput;
import de.peldedor.blueprints.terraform.TerraformOp;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Terraform jobs started, cancelled and undone through TerraformActionMessage, and the checks that refuse them. */
class TerraformServiceTest {
    /**
     * Prefix of every terraform reply key; assertions append the last part, such as "done" or
     * "too_far".
     */
    private static final String P = "message.architectblueprints.terraform.";
    /**
     * Game mode saved by creative() and restored by back().
     */
    private GameType mode;

    @BeforeEach
    void creative() {
        mode = player().gameMode();
        player().setGameMode(GameType.CREATIVE);
    }

    @AfterEach
    void back() {
        player().setGameMode(mode);
    }

    private static TerraformActionMessage start(String ruleSet, Map<String, Object> params, BlockPos c) {
        // Wraps a single op, built by the shared op helper, into a start message.
        return TerraformActionMessage.start(List.of(op(ruleSet, params, c)));
    }

    private static TerraformActionMessage action(TerraformActionMessage.Action a) {
        // UNDO and CANCEL carry an empty tag.
        return new TerraformActionMessage(a, new CompoundTag());
    }

    @Test
    void everyToolChangesTheTerrain() {
        String[] tools = {"terrain_flatten", "terrain_hill", "terrain_smooth", "terrain_terraces", "terrain_zen_garden",
            "terrain_vegetation", "terrain_cliff", "terrain_lake", "terrain_river", "terrain_canal", "terrain_corridor",
            "terrain_tunnel"};
        for (int i = 0; i < tools.length; i++) {
            // Spots lie 110 blocks apart along x, from 40100 up to 41310 for the twelfth tool.
            // hill(c) raises ground first, and each tool must change the 24-block sample taken
            // from that raised state.
            BlockPos c = new BlockPos(40100 + 110 * i, 63, 100);
            standAt(c);
            hill(c);
            List<BlockState> before = blocks(c, 24);
            send(start(tools[i], Map.of(), c));
            finish();
            // The tool name is the failure message, so a failing assertion names the rule set that
            // did nothing.
            assertEquals(P + "done", lastKey(player().messages()), tools[i]);
            assertNotEquals(before, blocks(c, 24), tools[i]);
        }
    }

    @Test
    void aTunnelOnLevelGroundHasOneEvenFloor() {
        BlockPos c = new BlockPos(40100, 63, 1500);
        standAt(c);
        // No hill is raised here, so the tunnel starts on level ground.
        send(start("terrain_tunnel", Map.of(), c));
        finish();
        assertEquals(P + "done", lastKey(player().messages()));
        var level = TestSession.get().server().overworld();
        // The line runs from x -10 to 10 at ground level 63: one floor at 63, the walkway above it open.
        for (int x = -10; x <= 10; x++) for (int z = -1; z <= 1; z++) {
            BlockPos floor = c.m_7918_(x, 0, z);
            assertEquals(Blocks.f_50387_, level.m_8055_(floor).m_60734_(), "floor at " + floor);
            assertTrue(level.m_8055_(floor.m_7494_()).m_60795_(), "walkway above " + floor);
        }
    }

    @Test
    void startIsRefusedByItsChecks() throws Exception {
        BlockPos c = new BlockPos(40100, 63, 300);
        standAt(c);
        hill(c);
        List<BlockState> before = blocks(c, 20);
        // The op is built by hand with a rule set name that has no tool, which the server answers
        // with "unknown_tool".
        send(TerraformActionMessage.start(List.of(new TerraformOp("terrain_nothing", Map.of(), Map.of(),
                TerraformInput.area(List.of(c), Area.Shape.AUTO)))));
        assertEquals(P + "unknown_tool", lastKey(player().messages()));
        // A centre 400 blocks along x from the player is refused as too far.
        send(start("terrain_flatten", Map.of(), c.m_7918_(400, 0, 0)));
        assertEquals(P + "too_far", lastKey(player().messages()));
        // A 256 area cap is smaller than what the default flatten covers at c, so the start is
        // refused as too large.
        withConfig("server", "terraform.maxArea = 256\n", () -> {
            send(start("terrain_flatten", Map.of(), c));
            assertEquals(P + "too_large", lastKey(player().messages()));
        });
        withConfig("server", "terraform.enabled = false\n", () -> {
            send(start("terrain_flatten", Map.of(), c));
            assertEquals(P + "disabled", lastKey(player().messages()));
            // With terraform off even UNDO is refused, with the same "disabled" key.
            send(action(TerraformActionMessage.Action.UNDO));
            assertEquals(P + "disabled", lastKey(player().messages()));
        });
        // Two extra ticks give any job that got through a chance to place blocks; the 20-block
        // sample must still equal the one taken before.
        TestSession.get().tick(2);
        assertEquals(before, blocks(c, 20));
    }

    @Test
    void blockAndUndoLimits() throws Exception {
        BlockPos c = new BlockPos(40100, 63, 500);
        standAt(c);
        List<BlockState> before = blocks(c, 20);
        // A default hill plans more than 1000 blocks, so after finish() the job reports
        // "too_many_blocks" and no block in the sample has changed.
        withConfig("server", "terraform.maxBlocks = 1000\n", () -> {
            send(start("terrain_hill", Map.of(), c));
            finish();
            assertEquals(P + "too_many_blocks", lastKey(player().messages()));
            assertEquals(before, blocks(c, 20));
        });
        // With undoLimit 100 the hill is still built but keeps no undo record. The status
        // therefore shows 0 undo blocks and UNDO answers "nothing_to_undo". anyMatch is used
        // because "undo_too_big" need not be the last message.
        withConfig("server", "terraform.undoLimit = 100\n", () -> {
            send(start("terrain_hill", Map.of(), c));
            finish();
            assertTrue(player().messages().stream().anyMatch(m -> (P + "undo_too_big").equals(((MutableComponent) m).key())));
            assertNotEquals(before, blocks(c, 20));
            assertEquals(0, TerraformClientState.status.undoBlocks());
            send(action(TerraformActionMessage.Action.UNDO));
            assertEquals(P + "nothing_to_undo", lastKey(player().messages()));
        });
        // A replan of a plan that the block limit rejects keeps the record of the plan it would replace.
        BlockPos d = new BlockPos(40100, 63, 1700);
        standAt(d);
        List<BlockState> flat = blocks(d, 20);
        // First plan, named "limits" with the last flag false, builds a default hill on flat
        // ground at d and keeps an undo record.
        send(TerraformActionMessage.start(List.of(op("terrain_hill", Map.of(), d)), "limits", false));
        finish();
        withConfig("server", "terraform.maxBlocks = 1000\n", () -> {
            // Same name with the flag true, asking for a height 16 hill; this replan goes over the
            // 1000-block cap.
            send(TerraformActionMessage.start(List.of(op("terrain_hill", Map.of("height", 16), d)), "limits", true));
            finish();
            assertEquals(P + "too_many_blocks", lastKey(player().messages()));
        });
        // UNDO here reverts the first hill, so the sample returns to the flat ground recorded
        // before it.
        send(action(TerraformActionMessage.Action.UNDO));
        finish();
        assertEquals(P + "undone", lastKey(player().messages()));
        assertEquals(flat, blocks(d, 20));
    }

    @Test
    void cancelKeepsWhatIsPlacedAndUndoRestoresIt() throws Exception {
        BlockPos c = new BlockPos(40100, 63, 700);
        standAt(c);
        List<BlockState> before = blocks(c, 20);
        // With no job running, CANCEL answers on the action bar rather than in chat.
        send(action(TerraformActionMessage.Action.CANCEL));
        assertEquals(P + "nothing_running", lastKey(player().actionBar()));
        withConfig("server", "terraform.blocksPerTick = 8\n", () -> {
            send(start("terrain_hill", Map.of(), c));
            // At 8 blocks per tick, 11 ticks leave the hill partly built: the client sees a
            // running job with placed blocks.
            TestSession.get().tick(11);
            assertTrue(TerraformClientState.running());
            assertTrue(TerraformClientState.status.placed() > 0);
            // UNDO while a job runs is refused as busy.
            send(action(TerraformActionMessage.Action.UNDO));
            assertEquals(P + "busy", lastKey(player().messages()));
            send(action(TerraformActionMessage.Action.CANCEL));
            assertEquals(P + "cancelled", lastKey(player().messages()));
        });
        // Two ticks after the config is restored; the blocks placed before the cancel stay, so the
        // sample differs.
        TestSession.get().tick(2);
        assertNotEquals(before, blocks(c, 20));
        assertTrue(TerraformClientState.undoAvailable());
        // The cancelled job still left an undo record; undoing it restores the sample and leaves
        // no job running for the player.
        send(action(TerraformActionMessage.Action.UNDO));
        finish();
        assertEquals(P + "undone", lastKey(player().messages()));
        assertEquals(before, blocks(c, 20));
        assertNull(TerraformJobs.running(TestSession.get().server(), player().m_20148_()));
    }
}
