package de.peldedor.blueprints.terraform;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.job.TerraformJobs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Steps the terraform, biome and world-gen tests share: input, relief, the channel, waiting for the job. */
public final class TerraformSteps {
    /**
     * Holds only static steps and is never instantiated.
     */
    private TerraformSteps() {}

    public static ServerPlayer player() {
        return TestSession.get().player();
    }

    /** Stands the player 20 blocks south of {@code c}, looking at it, so its chunks are loaded. */
    public static void standAt(BlockPos c) {
        TestSession.look(new Vec3(c.m_123341_() + 0.5, 64, c.m_123343_() - 20.5), c);
        TestSession.get().tick(1);
    }

    /** A stepped dirt hill of height 4 on the flat ground, centred on {@code c} (y 63). */
    public static void hill(BlockPos c) {
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
            // The height over a cell is 4 minus its larger offset from the centre. The centre
            // column gets 4 blocks, the ring at offset 1 gets 3, and the ring at offset 3 gets 1.
            // The outer ring at offset 4 gets none, so the hill covers 7 by 7 columns.
            for (int y = 1; y <= 4 - Math.max(Math.abs(dx), Math.abs(dz)); y++) {
                TestSession.get().server().overworld().m_7731_(c.m_7918_(dx, y, dz), Blocks.f_50493_.m_49966_(), 3);
            }
        }
    }

    /** The op of a tool with the input its kind collects around {@code c}: the point, a line or a network through it. */
    public static TerraformOp op(String ruleSet, Map<String, Object> params, BlockPos c) {
        // A switch expression over the enum with no default has to cover every constant, so a new
        // input kind will not compile until it has a case here.
        TerraformInput input = switch (TerrainRuleSets.get(ruleSet).tool.input) {
            case AREA -> TerraformInput.area(List.of(c), Area.Shape.AUTO);
            // A 21-block line along x with c at its middle.
            case LINE -> TerraformInput.line(List.of(c.m_7918_(-10, 0, 0), c.m_7918_(10, 0, 0)));
            case NETWORK -> {
                PathNetwork n = new PathNetwork();
                // Two nodes 30 blocks apart along x, joined by one edge that passes through c.
                n.addNodeConnected(n.addNode(c.m_7918_(-15, 0, 0), false).id(), c.m_7918_(15, 0, 0), false);
                yield TerraformInput.network(n, List.of());
            }
        };
        return new TerraformOp(ruleSet, params, Map.of(), input);
    }

    /** Sends a message from the client to the server, as the table does. */
    public static void send(Object message) {
        BlueprintsNetwork.CHANNEL.sendToServer(message);
    }

    /** Ticks until the player's terraform job is over (or 400 ticks), then two more for the status. */
    public static void finish() {
        var s = TestSession.get();
        // A null answer means no job is left. The 400-tick bound keeps a job that never ends from
        // hanging the test, so the caller's assertions fail instead.
        for (int i = 0; i < 400 && TerraformJobs.running(s.server(), player().m_20148_()) != null; i++) s.tick(1);
        s.tick(2);
    }

    /** The blocks of the box of half-width {@code r} around {@code c}, from y 40 to 89. */
    public static List<BlockState> blocks(BlockPos c, int r) {
        List<BlockState> out = new ArrayList<>();
        // The order is fixed (x, then z, then y), so two lists are equal only when every position
        // holds the same state. With r = 16 that is 33 × 33 × 50 = 54450 states.
        for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) for (int y = 40; y < 90; y++) {
            out.add(TestSession.get().server().overworld().m_8055_(new BlockPos(c.m_123341_() + x, y, c.m_123343_() + z)));
        }
        return out;
    }
}
