/*
 * Sends path BUILD and CANCEL messages from the client over the mod channel, each under a
 * temporary server config, and checks the reply the player gets. The build helper covers the
 * refused case: it clears chat, sends BUILD and waits one tick. It then requires that no job was
 * started, that the client shows REJECTED and that exactly one chat line came back, which it
 * returns for comparison.
 */
package de.peldedor.blueprints.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.PathActionMessage;

import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A path BUILD sent on the channel is refused when paths are off, the network is empty or too long; CANCEL without a job says so. */
class PathActionsTest {

    /**
     * The stack handed out before each test, kept so the after hook can pass the same one back.
     */
    private ItemStack held;

    /** Path messages store their network in the held blueprint: a fresh one takes it, the boot one is put back. */
    @BeforeEach
    void freshBlueprint() {
        held = TestSession.freshBlueprint();
    }

    @AfterEach
    void putBlueprintBack() {
        TestSession.putBlueprintBack(held);
    }

    static String build(PathNetwork network) {
        Main.Session s = TestSession.get();
        // Cleared first so the size check below counts only the reply to this request.
        s.player().messages().clear();
        BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(InteractionHand.MAIN_HAND, network.save(),
                PathActionMessage.Action.BUILD));
        s.tick(1);
        // A refused build must leave no job under the key "path" for this player.
        assertNull(WorldJobs.get(s.server()).get(s.player().m_20148_(), "path"));
        assertEquals(JobStatus.State.REJECTED, JobClientState.get("path").state());
        List<String> messages = s.player().messages().stream().map(m -> m.getString()).toList();
        // Passing the list as the failure text shows every line when more or fewer than one
        // arrived.
        assertEquals(1, messages.size(), messages.toString());
        return messages.get(0);
    }

    @Test
    void buildRefusedWhenDisabledEmptyOrTooLongCancelWithoutJob() throws Exception {
        TestSession.get();
        // Two connected nodes 25 blocks apart on x (30300 to 30325), so the length 25 exceeds the
        // maxLength of 16 set below.
        PathNetwork line = new PathNetwork();
        line.addNodeConnected(line.addNode(new BlockPos(30300, 63, 10), false).id(),
                new BlockPos(30325, 63, 10), false);
        // A single node with no connection, which the server reports as an empty network.
        PathNetwork single = new PathNetwork();
        single.addNode(new BlockPos(30300, 63, 10), false);

        TestSession.withConfig("server", "paths.enabled = false\n",
                () -> assertEquals("Paths are turned off on this server.", build(line)));

        TestSession.withConfig("server", "paths.maxLength = 16\n", () -> {
            assertEquals("The network is 25 blocks long (at most 16).", build(line));
            assertEquals("The network is empty.", build(single));

            // Every BUILD above was refused, so no job runs and CANCEL is answered on the action
            // bar, not in chat.
            BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(InteractionHand.MAIN_HAND, line.save(),
                    PathActionMessage.Action.CANCEL));
            assertEquals("No path job is running.", TestSession.last(TestSession.get().player().actionBar()));
        });
    }
}
