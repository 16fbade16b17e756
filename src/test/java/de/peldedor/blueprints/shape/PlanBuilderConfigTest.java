/*
 * Drives the planning table screen through BUILD twice, each time under a different server config,
 * and then checks the world and the inventory. The player gets 64 of an item in slot 1, looks at
 * the anchor spot, anchors the plan HERE, picks material A and switches to OUTPUT. With building
 * disabled the disabled message arrives and the ring spot stays air. With free building the ring
 * block appears and all 64 items remain. The finally block closes the screen, empties slot 1 and
 * hands out a fresh blueprint, so later tests start clean.
 */
package de.peldedor.blueprints.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.TableUi;
import de.peldedor.blueprints.client.table.PlanningTableScreen;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The server config file steers the table's BUILD: shapes.buildEnabled and shapes.buildFree. */
class PlanBuilderConfigTest {

    @Test
    void buildReadsEnabledAndFreeFromTheConfigFile() throws Exception {
        ServerPlayer player = TestSession.get().player();
        ServerLevel level = TestSession.get().server().m_129783_();
        TableUi.freshBlueprint();
        player.m_150109_().setItem(1, new ItemStack(Items.f_41905_, 64));
        TestSession.look(new Vec3(20900.5, 64, 0.5), new BlockPos(20900, 63, 5));
        PlanningTableScreen screen = TableUi.open();
        try {
            screen.uiTestUseHere();
            screen.uiTestSelect("MATERIAL");
            TableUi.click(screen, "table.architectblueprints.label.material_a");
            screen.uiTestSelect("OUTPUT");
            // A spot on the ring of the default plan, 7 blocks east of the anchor at x 20900.
            BlockPos ring = new BlockPos(20907, 64, 0);

            TestSession.withConfig("server", "shapes.buildEnabled = false\n", () -> {
                TableUi.click(screen, "table.architectblueprints.label.build");
                // Twenty ticks give the server time to answer, or to run the job, before the
                // checks.
                TestSession.get().tick(20);
                assertEquals(Component.m_237115_("message.architectblueprints.build.disabled").getString(),
                        TestSession.last(player.messages()));
                assertTrue(level.m_8055_(ring).m_60795_());
            });

            // This config is written as a [shapes] table rather than a dotted key, so that form is
            // exercised too.
            TestSession.withConfig("server", "[shapes]\nbuildFree = true\n", () -> {
                TableUi.click(screen, "table.architectblueprints.label.build");
                TestSession.get().tick(20);
                assertSame(Blocks.f_50069_, level.m_8055_(ring).m_60734_());
                // Still 64, so a free build took no material.
                assertEquals(64, player.m_150109_().m_18947_(Items.f_41905_));
            });
        } finally {
            TableUi.close();
            player.m_150109_().setItem(1, ItemStack.f_41583_);
            TableUi.freshBlueprint();
        }
    }
}
