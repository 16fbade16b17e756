/*
 * Runs world jobs in the test session by sending the network messages the table sends, mostly path
 * BUILD messages from buildPath. Each test then ticks the server and reads the job from WorldJobs
 * and its status from JobClientState. Path messages write their network into the held blueprint,
 * so the setup swaps in a fresh one and the teardown puts the first one back. The tests cover
 * survival payment with a per-tick budget, block entities left standing, and dug terrain paid into
 * a survival inventory. They also cover a job saved to the world's data file and resumed, and job
 * sources loaded by type.
 */
package de.peldedor.blueprints.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.PathActionMessage;
import de.peldedor.blueprints.network.TerraformActionMessage;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.TerraformInput;
import de.peldedor.blueprints.terraform.TerraformOp;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The world job engine, run by path jobs started the way the table starts them. */
class WorldJobsTest {

    /**
     * The blueprint held before the test, handed back in putBlueprintBack.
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

    static Item item(String id) {
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }

    /** Stands the player beside a straight path from x0 to x1 at z and sends BUILD for it. */
    static void buildPath(int x0, int x1, int z) {
        // The player stands 5 blocks south of the first node, looking at it.
        TestSession.look(new Vec3(x0 + 0.5, 64, z + 5.5), new BlockPos(x0, 63, z));
        PathNetwork line = new PathNetwork();
        // Two nodes joined as one straight segment at y 63 from x0 to x1.
        line.addNodeConnected(line.addNode(new BlockPos(x0, 63, z), false).id(), new BlockPos(x1, 63, z), false);
        BlueprintsNetwork.CHANNEL.sendToServer(new PathActionMessage(InteractionHand.MAIN_HAND, line.save(),
                PathActionMessage.Action.BUILD));
    }

    /**
     * Counts the matched blocks at y 63 in a strip from x0 - 3 to x1 + 3 and from z - 3 to z + 3,
     * seven blocks across.
     */
    static int cobblestone(int x0, int x1, int z) {
        int n = 0;
        for (int x = x0 - 3; x <= x1 + 3; x++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (TestSession.get().server().m_129783_().m_8055_(new BlockPos(x, 63, z + dz)).m_60713_(Blocks.f_50652_)) n++;
            }
        }
        return n;
    }

    @Test
    void survivalJobPaysWithinBudgetSkipsBlockEntitiesAndReportsCreativeBuildsFree() throws Exception {
        Main.Session s = TestSession.get();
        Inventory inv = s.player().m_150109_();
        Item cobble = item("minecraft:cobblestone");
        // A budget of 8 blocks per tick is small enough that a single tick can be seen reaching
        // it.
        TestSession.withConfig("server", "paths.blocksPerTick = 8\n", () -> {
            try {
                // Survival with nothing to pay: the job waits, tells the owner and places nothing.
                s.player().actionBar().clear();
                BlockPos chest = new BlockPos(30510, 63, 10);
                // A chest placed on the path checks that a block with a block entity is left in
                // place.
                s.server().m_129783_().m_7731_(chest, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("chest")).m_49966_(), 3);
                buildPath(30500, 30520, 10);
                s.tick(20);
                // The job is kept in a local because it leaves WorldJobs once done, while its
                // placed count stays readable.
                WorldJob job = WorldJobs.get(s.server()).get(s.player().m_20148_(), "path");
                assertEquals(0, job.placed());
                assertEquals(JobStatus.State.MISSING_ITEMS, JobClientState.get("path").state());
                assertTrue(TestSession.last(s.player().actionBar()).startsWith("Path needs: "));

                // Given the materials, it places at most the budget per tick and takes one item per block.
                // (Progress goes out every 10 server ticks: the paid run starts three ticks before a report.)
                while (s.server().m_129921_() % 10 != 7) s.tick(1);
                inv.setItem(1, new ItemStack(cobble, 64));
                inv.setItem(2, new ItemStack(cobble, 64));
                inv.setItem(3, new ItemStack(item("minecraft:spruce_fence"), 16));
                inv.setItem(4, new ItemStack(item("minecraft:lantern"), 8));
                // The stock before paying, so the end can check that one item was used per paved
                // block.
                int before = WorldJob.count(inv, cobble);
                int last = 0;
                boolean full = false;
                // Runs for at most 60 ticks and stops early once the finished job is no longer
                // found.
                for (int t = 0; t < 60 && WorldJobs.get(s.server()).get(s.player().m_20148_(), "path") != null; t++) {
                    s.tick(1);
                    assertTrue(job.placed() - last <= 8, "tick " + t + " placed " + (job.placed() - last));
                    // full shows that the budget was actually reached in some tick, not only never
                    // exceeded.
                    full |= job.placed() - last == 8;
                    last = job.placed();
                }
                assertTrue(full);
                assertEquals(JobStatus.State.DONE, JobClientState.get("path").state());
                // A block with a block entity is never replaced, only counted as blocked.
                assertTrue(s.server().m_129783_().m_8055_(chest).m_155947_());
                assertEquals(1, JobClientState.get("path").blocked());
                int paved = cobblestone(30500, 30520, 10);
                assertTrue(paved > 40, "paved " + paved);
                assertEquals(before - paved, WorldJob.count(inv, cobble));
                assertTrue(s.player().actionBar().stream().anyMatch(m -> m.getString().startsWith("Path: ")));

                // Creative builds the same way for free.
                s.player().setGameMode(GameType.CREATIVE);
                int stock = WorldJob.count(inv, cobble);
                buildPath(30500, 30520, 30);
                s.tick(40);
                // The chest stood only on the first path, so this path paves one block more.
                assertEquals(paved + 1, cobblestone(30500, 30520, 30)); // no chest in this one
                assertEquals(stock, WorldJob.count(inv, cobble));
            } finally {
                s.player().setGameMode(GameType.SURVIVAL);
                // Empties the slots filled for payment and cancels any path job still running, so
                // later tests do not find it.
                for (int slot = 1; slot <= 4; slot++) inv.setItem(slot, ItemStack.f_41583_);
                WorldJobs.get(s.server()).cancel(s.player().m_20148_(), "path");
            }
        });
    }

    @Test
    void dugBlocksGoToSurvivalOwner() {
        Main.Session s = TestSession.get();
        Inventory inv = s.player().m_150109_();
        // Copies all 41 slots so the inventory can be restored exactly in finally.
        ItemStack[] kept = new ItemStack[41];
        for (int slot = 0; slot < 41; slot++) kept[slot] = inv.m_8020_(slot).m_41777_();
        try {
            // Slot 0 keeps its stack; only slots 1 to 40 are emptied to receive the dug blocks.
            for (int slot = 1; slot < 41; slot++) inv.setItem(slot, ItemStack.f_41583_);
            TestSession.look(new Vec3(30800.5, 64, 0.5), new BlockPos(30800, 63, 10));
            // Lower an empty-handed survival player's 8x8 area by two: what is dug pays for the new top.
            TerraformOp lower = new TerraformOp("terrain_flatten", Map.of("offset", -2, "blend", 0), Map.of(),
                    TerraformInput.area(List.of(new BlockPos(30800, 63, 5), new BlockPos(30807, 63, 12)), Area.Shape.BOX));
            // The box from x 30800 to 30807 and z 5 to 12 is 8 by 8, 64 columns; an offset of -2
            // with blend 0 digs two blocks from each.
            BlueprintsNetwork.CHANNEL.sendToServer(TerraformActionMessage.start(List.of(lower)));
            s.tick(40);
            assertEquals(JobStatus.State.DONE, JobClientState.get("terraform").state());
            assertTrue(s.server().m_129783_().m_8055_(new BlockPos(30803, 62, 8)).m_60795_());
            int dug = 0;
            for (int slot = 1; slot < 41; slot++) dug += inv.m_8020_(slot).m_41613_();
            // 64 columns times two blocks gives 128 items spread over slots 1 to 40.
            assertEquals(128, dug);
        } finally {
            for (int slot = 0; slot < 41; slot++) inv.setItem(slot, kept[slot]);
        }
    }

    @Test
    void jobSavedWithWorldResumesAfterReload() throws Exception {
        Main.Session s = TestSession.get();
        s.player().setGameMode(GameType.CREATIVE);
        try {
            buildPath(30600, 30680, 10);
            // Two ticks start the placing, so the job is saved in the middle of its run.
            s.tick(2);
            WorldJobs before = WorldJobs.get(s.server());
            int placed = before.get(s.player().m_20148_(), "path").placed();
            assertTrue(placed > 0);
            s.server().saveInternal();
            File dat = s.server().worldPath().resolve("data").resolve("architectblueprints_jobs.dat").toFile();
            CompoundTag saved = NbtIo.m_128937_(dat).m_128469_("data");
            // List type 10 is the NBT compound tag; at least one entry must be a path job.
            assertTrue(saved.m_128437_("Jobs", 10).stream().anyMatch(t -> "path".equals(((CompoundTag) t).m_128461_("Type"))));

            // A restart reads the data again from the .dat file.
            s.server().m_129783_().m_8895_().dropInternal("architectblueprints_jobs");
            // With the cached data dropped, get builds a new instance from the file, as a restart
            // would.
            WorldJobs after = WorldJobs.get(s.server());
            assertNotSame(before, after);
            WorldJob resumed = after.get(s.player().m_20148_(), "path");
            // The resumed job starts from the placed count written at save time.
            assertEquals(placed, resumed.placed());
            s.tick(40);
            assertNull(after.get(s.player().m_20148_(), "path"));
            assertTrue(resumed.placed() > placed);
            // Every fourth x from 30602 to 30678 must hold the matched block once the resumed job
            // is done.
            for (int x = 30602; x <= 30678; x += 4) {
                assertTrue(s.server().m_129783_().m_8055_(new BlockPos(x, 63, 10)).m_60713_(Blocks.f_50652_), "x=" + x);
            }
        } finally {
            s.player().setGameMode(GameType.SURVIVAL);
            WorldJobs.get(s.server()).cancel(s.player().m_20148_(), "path");
        }
    }

    @Test
    void fiveJobSourcesLoadByType() {
        TestSession.get();
        for (String type : List.of("path", "plan", "fence", "terraform", "structure_kit")) {
            // An empty tag is enough for each listed type to give its source, while an unknown
            // type gives null.
            JobSource source = WorldJobs.loadSource(type, new CompoundTag());
            assertNotNull(source, type);
            assertEquals(type, source.type());
        }
        assertNull(WorldJobs.loadSource("unknown", new CompoundTag()));
    }
}
