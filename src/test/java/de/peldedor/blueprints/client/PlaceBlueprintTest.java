/*
 * Places saved blueprints and checks the blocks, items and summary message. The first test pins
 * with a right click, turns a quarter with R and places with a second right click in survival, so
 * each block's item is taken from slots 27 to 30. The second test sends PlaceBlueprintMessage
 * straight to the server to check creative mode, placement.cost FREE with placement.maxBlocks, and
 * the distance refusal.
 */
package de.peldedor.blueprints.client;

import static de.peldedor.blueprints.TestSession.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.PlaceBlueprintMessage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Right-click pins the preview, the second right-click places the blueprint, rotated and paid for. */
public class PlaceBlueprintTest {

    @Test
    void pinRotatePlaceTakesItems() throws Exception {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        ServerPlayer p = s.player();
        ServerLevel level = p.m_284548_();
        BlockState stairs = Blocks.f_50086_.m_49966_().m_61124_(StairBlock.f_56841_, Direction.NORTH);
        List<Block> blocks = List.of(Blocks.f_50079_, Blocks.f_50652_, Blocks.f_50069_, Blocks.f_50086_);
        // A row of three blocks along x at y 0 and a north-facing stair above the first one, in a
        // 3 × 2 × 1 box.
        String id = BlueprintCatalogueTest.save("a_place", new Vec3i(3, 2, 1), List.of(
                new Blueprint.Entry(new BlockPos(0, 0, 0), blocks.get(0).m_49966_(), null),
                new Blueprint.Entry(new BlockPos(1, 0, 0), blocks.get(1).m_49966_(), null),
                new Blueprint.Entry(new BlockPos(2, 0, 0), blocks.get(2).m_49966_(), null),
                new Blueprint.Entry(new BlockPos(0, 1, 0), stairs, null)));
        p.setGameMode(GameType.SURVIVAL);
        // One item for each of the four blocks in slots 27 to 30, which survival makes the
        // placement pay.
        for (int i = 0; i < 4; i++) p.m_150109_().setItem(27 + i, new ItemStack(blocks.get(i).m_5456_()));
        try {
            BlueprintCatalogueTest.select(mc, id);
            // From z 12 the player looks at the block at (10010, 63, 10); the pin lands one above
            // it, at (10010, 64, 10).
            TestSession.look(new Vec3(10010.5, 64, 12.0), new BlockPos(10010, 63, 10));
            mc.keyInternal(GLFW.GLFW_KEY_R, GLFW.GLFW_PRESS);
            // A press and release of R stores one quarter turn in ClientBlueprints.quarterTurns,
            // which finally sets back to 0.
            mc.keyInternal(GLFW.GLFW_KEY_R, GLFW.GLFW_RELEASE);
            TableUi.rightClick(mc);
            assertEquals(new BlockPos(10010, 64, 10), ClientBlueprints.pinned);
            TableUi.rightClick(mc);

            // One quarter turn clockwise around the middle block: the row runs north to south.
            assertEquals(blocks.get(0), level.m_8055_(new BlockPos(10010, 64, 9)).m_60734_());
            // Worked through: x offsets 0, 1 and 2 land at z 9, 10 and 11, so offset 1 sits on the
            // pin, and the stair at (0, 1, 0) goes to (10010, 65, 9).
            assertEquals(blocks.get(1), level.m_8055_(new BlockPos(10010, 64, 10)).m_60734_());
            assertEquals(blocks.get(2), level.m_8055_(new BlockPos(10010, 64, 11)).m_60734_());
            // The stair's north facing turns with the quarter turn to east.
            assertEquals(stairs.m_61124_(StairBlock.f_56841_, Direction.EAST), level.m_8055_(new BlockPos(10010, 65, 9)));
            for (int i = 0; i < 4; i++) assertTrue(p.m_150109_().m_8020_(27 + i).m_41619_(), "not taken: " + blocks.get(i));
            assertEquals("Placed a_place: 4 blocks, 0 missing items, 0 blocked, 0 skipped.", last(p.messages()));
        } finally {
            for (int i = 0; i < 4; i++) p.m_150109_().setItem(27 + i, ItemStack.f_41583_);
            ClientBlueprints.quarterTurns = 0;
            BlueprintCatalogueTest.forget("a_place");
        }
    }

    /** Creative and placement.cost=FREE take nothing; placement.maxBlocks skips the rest; a far origin is refused. */
    @Test
    void costLimitAndDistanceRules() throws Exception {
        Main.Session s = TestSession.get();
        ServerPlayer p = s.player();
        ServerLevel level = p.m_284548_();
        List<Blueprint.Entry> cube = new ArrayList<>();
        // Offsets 0 to 4 by 0 to 2 by 0 to 4 give 5 × 3 × 5 = 75 entries, the count the creative
        // placement reports.
        for (BlockPos pos : BlockPos.m_121940_(BlockPos.f_121853_, new BlockPos(4, 2, 4))) {
            cube.add(new Blueprint.Entry(pos.m_7949_(), Blocks.f_50069_.m_49966_(), null));
        }
        String id = BlueprintCatalogueTest.save("a_cube", new Vec3i(5, 3, 5), cube);
        GameType mode = p.gameMode();
        // With the player at (10100.5, 64, 0.5), origins at z 10 are close, while the origin at z
        // 80 is about 80 blocks off.
        p.m_7678_(10100.5, 64, 0.5, 0, 0);
        p.m_150109_().setItem(27, new ItemStack(Blocks.f_50069_.m_5456_(), 1));
        try {
            p.setGameMode(GameType.CREATIVE);
            BlueprintsNetwork.CHANNEL.sendToServer(new PlaceBlueprintMessage(id, new BlockPos(10100, 64, 10), 0));
            assertEquals("Placed a_cube: 75 blocks, 0 missing items, 0 blocked, 0 skipped.", last(p.messages()));
            // The single stone in slot 27 is still there, so creative took nothing.
            assertEquals(1, p.m_150109_().m_8020_(27).m_41613_());

            p.setGameMode(GameType.SURVIVAL);
            p.m_150109_().setItem(27, ItemStack.f_41583_);
            // FREE lets survival place with slot 27 empty, and maxBlocks 64 stops at 64 of 75,
            // reported as 11 skipped; the origin moves to x 10110, clear of the first cube at x
            // 10100 to 10104.
            TestSession.withConfig("server", "placement.cost = \"FREE\"\nplacement.maxBlocks = 64\n", () -> {
                BlueprintsNetwork.CHANNEL.sendToServer(new PlaceBlueprintMessage(id, new BlockPos(10110, 64, 10), 0));
                assertEquals("Placed a_cube: 64 blocks, 0 missing items, 0 blocked, 11 skipped.", last(p.messages()));
            });

            BlueprintsNetwork.CHANNEL.sendToServer(new PlaceBlueprintMessage(id, new BlockPos(10100, 64, 80), 0));
            assertEquals("That is too far away.", last(p.actionBar()));
            // Nothing was placed at the refused origin.
            assertTrue(level.m_8055_(new BlockPos(10100, 64, 80)).m_60795_());
        } finally {
            p.setGameMode(mode);
            p.m_150109_().setItem(27, ItemStack.f_41583_);
            BlueprintCatalogueTest.forget("a_cube");
        }
    }
}
