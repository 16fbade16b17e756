package de.peldedor.blueprints.path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.peldedor.blueprints.ArchitectBlueprints;
import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.job.WorldJobs;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.PathActionMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J9/J19: a path BUILD sent on the channel is refused when paths are off, the network is empty or too long; CANCEL without a job says so. */
class PathActionsTest {

    private ItemStack held;

    /** Path messages store their network in the held blueprint: a fresh one takes it, the boot one is put back. */
    @BeforeEach
    void freshBlueprint() {
        Inventory inv = TestSession.get().player().m_150109_();
        held = inv.m_8020_(0);
        inv.setItem(0, new ItemStack(ArchitectBlueprints.BLUEPRINT.get()));
    }

    @AfterEach
    void putBlueprintBack() {
        TestSession.get().tick(1);
        TestSession.get().player().m_150109_().setItem(0, held);
    }

    static String build(PathNetwork network) {
        Main.Session s = TestSession.get();
        s.player().messages().clear();
        BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(InteractionHand.MAIN_HAND, network.save(),
                PathActionMessage.Action.BUILD));
        s.tick(1);
        assertNull(WorldJobs.get(s.server()).get(s.player().m_20148_(), "path"));
        assertEquals(JobStatus.State.REJECTED, JobClientState.get("path").state());
        List<String> messages = s.player().messages().stream().map(m -> m.getString()).toList();
        assertEquals(1, messages.size(), messages.toString());
        return messages.get(0);
    }

    @Test
    void buildRefusedWhenDisabledEmptyOrTooLongCancelWithoutJob() throws Exception {
        TestSession.get();
        PathNetwork line = new PathNetwork();
        line.addNodeConnected(line.addNode(new BlockPos(30300, 63, 10), false).id(),
                new BlockPos(30325, 63, 10), false);
        PathNetwork single = new PathNetwork();
        single.addNode(new BlockPos(30300, 63, 10), false);

        Path file = FMLPaths.GAMEDIR.get().resolve("config").resolve("architectblueprints-server.toml");
        Files.createDirectories(file.getParent());
        try {
            Files.writeString(file, "paths.enabled = false\n");
            ModLoadingContext.get().loadConfigs();
            assertEquals("Paths are turned off on this server.", build(line));

            Files.writeString(file, "paths.maxLength = 16\n");
            ModLoadingContext.get().loadConfigs();
            assertEquals("The network is 25 blocks long (at most 16).", build(line));
            assertEquals("The network is empty.", build(single));

            BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(InteractionHand.MAIN_HAND, line.save(),
                    PathActionMessage.Action.CANCEL));
            List<Component> bar = TestSession.get().player().actionBar();
            assertEquals("No path job is running.", bar.get(bar.size() - 1).getString());
        } finally {
            Files.deleteIfExists(file);
            ModLoadingContext.get().loadConfigs();
        }
    }
}
