package de.peldedor.blueprints.shape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.table.TableState;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A stair or door placed by hand where the carried blueprint plans one is turned to the plan. */
class ManualOrientationTest {

    /**
     * Carries {@code plan} anchored at {@code anchor} in the blueprint (inventory slot {@code slot}, not 1), holds
     * {@code block} in slot 1 and right-clicks the top of the ground block at {@code ground} from the side {@code from}; returns the state placed
     * above it.
     */
    static BlockState placeByHand(Plan plan, BlockPos anchor, Block block, BlockPos ground, Direction from, int slot) {
        Main.Session s = TestSession.get();
        ServerPlayer p = s.player();
        ItemStack blueprint = p.m_150109_().m_8020_(0).m_41777_();
        ItemStack carried = blueprint.m_41777_();
        TableState table = TableState.of(carried);
        table.plan = plan;
        table.anchor = GlobalPos.m_122643_(p.m_284548_().m_46472_(), anchor);
        table.writeTo(carried);
        p.m_150109_().setItem(0, ItemStack.f_41583_);
        p.m_150109_().setItem(slot, carried);
        p.m_150109_().setItem(1, new ItemStack(block.m_5456_()));
        p.m_150109_().setSelected(1);
        try {
            TestSession.look(new Vec3(ground.m_123341_() + 0.5 + 1.5 * from.m_122429_(), ground.m_123342_() + 1,
                    ground.m_123343_() + 0.5 + 1.5 * from.m_122431_()), ground);
            s.client().useInternal();
            return p.m_284548_().m_8055_(ground.m_7494_());
        } finally {
            p.m_150109_().setItem(slot, ItemStack.f_41583_);
            p.m_150109_().setItem(1, ItemStack.f_41583_);
            p.m_150109_().setSelected(0);
            p.m_150109_().setItem(0, blueprint);
            s.tick(1);
        }
    }

    static Plan gableRoof() {
        Plan plan = new Plan();
        plan.shape = Plan.Shape.GABLE_ROOF;
        plan.width = 5;
        plan.height = 3;
        plan.detail = Plan.Detail.STAIRS;
        plan.clamp();
        return plan;
    }

    @Test
    void stairPlacedByHandTurnsToThePlan() {
        Plan plan = gableRoof();
        PlannedBlock planned = PlanCache.blocks(plan).get(PlannedBlock.key(0, 0, -2));
        assertEquals(PlannedBlock.Kind.STAIR, planned.kind());
        assertNotEquals(Direction.NORTH, planned.facing());
        // Seen from the south the player faces north, and so would the stair.
        BlockState placed = placeByHand(plan, new BlockPos(10500, 64, 0), Blocks.f_50086_,
                new BlockPos(10500, 63, -2), Direction.SOUTH, 0);
        assertEquals(planned.facing(), placed.m_61143_(StairBlock.f_56841_));
        // The blueprint may sit anywhere in the main inventory, outside the hotbar too.
        placed = placeByHand(plan, new BlockPos(10560, 64, 0), Blocks.f_50086_,
                new BlockPos(10560, 63, -2), Direction.SOUTH, 20);
        assertEquals(planned.facing(), placed.m_61143_(StairBlock.f_56841_));
    }

    /** A door is turned with both halves; with shapes.manualOrientation=false the block stays as placed. */
    @Test
    void doorTurnsBothHalvesAndConfigOffLeavesBlocks() throws Exception {
        ServerPlayer p = TestSession.get().player();
        Plan cottage = new Plan();
        cottage.shape = Plan.Shape.BUILDING;
        cottage.ruleSet = "cottage";
        PlannedBlock door = PlanCache.blocks(cottage).get(PlannedBlock.key(0, 1, 3));
        assertEquals(PlannedBlock.Kind.DOOR, door.kind());
        BlockState lower = placeByHand(cottage, new BlockPos(10520, 63, 0), BuiltInRegistries.f_256975_.m_7745_(
                new ResourceLocation("oak_door")), new BlockPos(10520, 63, 3), Direction.EAST, 0);
        assertEquals(door.facing().m_122424_(), lower.m_61143_(DoorBlock.f_52726_));
        BlockState upper = p.m_284548_().m_8055_(new BlockPos(10520, 65, 3));
        assertEquals(DoubleBlockHalf.UPPER, upper.m_61143_(DoorBlock.f_52730_));
        assertEquals(door.facing().m_122424_(), upper.m_61143_(DoorBlock.f_52726_));

        TestSession.withConfig("server", "shapes.manualOrientation = false\n", () -> {
            BlockState placed = placeByHand(gableRoof(), new BlockPos(10540, 64, 0), Blocks.f_50086_,
                    new BlockPos(10540, 63, -2), Direction.SOUTH, 0);
            assertEquals(Direction.NORTH, placed.m_61143_(StairBlock.f_56841_));
        });
    }
}
