package de.peldedor.blueprints.client.table;

import static de.peldedor.blueprints.TestSession.withConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.kit.KitClient;
import de.peldedor.blueprints.kit.KitIndex;
import de.peldedor.blueprints.kit.KitTransform;
import de.peldedor.blueprints.kit.PieceRef;
import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.library.BlueprintFormat;
import de.peldedor.blueprints.library.BlueprintLibrary;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Structures mode of the planning table: kits driven as StructureEditor and KitClient drive them. */
class StructureKitTest {

    /** The editor's session is static: each test leaves a clean one. */
    @AfterEach
    void resetEditor() {
        // Any instance resets the shared static session, so null constructor arguments are enough
        // here.
        new StructureEditor(null, null).reset();
    }

    /**
     * Ticks at least once (a reply reaches the client at its next tick), then until done: 400 ticks, then on at a
     * paced 5 ms a tick for up to 10 s, as work on the kit worker thread (index loads, captures) takes wall time.
     */
    static void tickUntil(Main.Session s, BooleanSupplier done) {
        // The 10 s deadline counts from the first tick, so the paced phase only gets whatever time
        // the first 400 ticks left over.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // The loop goes on while fewer than 400 ticks have run OR the deadline has not passed, so
        // all 400 ticks run even if the deadline is already past.
        for (int i = 0; i < 400 || System.nanoTime() < deadline; i++) {
            s.tick(1);
            if (done.getAsBoolean()) return;
            // After 400 ticks each tick waits 5 ms, which allows at most about 2000 further ticks
            // within 10 s.
            if (i >= 400) LockSupport.parkNanos(5_000_000L);
        }
        // If time runs out, this final check fails the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Saves (as the operator) a user kit: the host's small house plus a blueprint layer holding a data marker that
     * spawns a villager; returns the reply once the reloaded index reached the client.
     */
    static KitClient.Result saveGuardedKit(Main.Session s) throws Exception {
        // The metadata "guard" matches the key under "markers" in the kit JSON below, which maps
        // it to a villager.
        CompoundTag marker = new CompoundTag();
        marker.m_128359_("id", "minecraft:structure_block");
        marker.m_128359_("mode", "DATA");
        marker.m_128359_("metadata", "guard");
        // The layer is 7 by 6 by 7, with the marker at (3, 1, 3), the middle of its footprint.
        String layer = BlueprintLibrary.save(s.server(), "kit_guard", BlueprintFormat.write(new Vec3i(7, 6, 7),
                List.of(new Blueprint.Entry(new BlockPos(3, 1, 3), Blocks.f_50677_.m_49966_(), marker))));
        // The second layer points to the blueprint just saved, as "blueprint:" followed by the
        // returned name.
        String json = "{\"format\":1,\"id\":\"guarded\",\"ground\":\"surface\",\"markers\":{\"guard\":{\"entity\":\"minecraft:villager\"}},"
                + "\"pieces\":[{\"id\":\"house\",\"start\":true,\"layers\":[{\"template\":\"minecraft:hamlet/small_house\"},"
                + "{\"template\":\"blueprint:" + layer + "\",\"ignore_air\":true}]}]}";
        AtomicReference<KitClient.Result> saved = new AtomicReference<>();
        // The index is taken before saving; waiting for a different instance proves the reloaded
        // index arrived, not just the reply.
        KitIndex before = KitClient.index();
        KitClient.saveKit(json, saved::set);
        tickUntil(s, () -> saved.get() != null && KitClient.index() != before);
        return saved.get();
    }

    @Test
    void savesPlacesPreviewsBuildsSavesAndUndoesAKit() throws Exception {
        Main.Session s = TestSession.get();
        ServerLevel level = s.server().overworld();
        GameType mode = s.player().gameMode();
        s.player().setGameMode(GameType.CREATIVE);
        TestSession.look(new Vec3(60200.5, 64, 190.5), new BlockPos(60200, 63, 200));
        try {
            // The catalogue: a kit from data/*/kits on the class path, the registries' jigsaw structure and captured one.
            tickUntil(s, () -> KitClient.index().kit("minecraft:hamlet") != null);
            assertNotNull(KitClient.index().kit("kittest:cottage"));
            assertNotNull(KitClient.index().kit("minecraft:watchtower"));

            // Save kit (the player is the operator): written under <server dir>/kits, reloaded and sent.
            KitClient.Result saved = saveGuardedKit(s);
            assertTrue(saved.ok(), KitClient.problems(saved).toString());
            assertNotNull(KitClient.index().kit("user:guarded"));
            assertTrue(Files.exists(s.server().m_6237_().toPath().resolve("kits/guarded.json")));

            StructureEditor ed = new StructureEditor(null, null);
            ed.reset();
            ed.pickKit(KitClient.index().kit("user:guarded"));
            ed.rotateStart();
            // Clicked 6 above the ground: the snap reply sets the start on the surface (y 64).
            ed.placeStart(new BlockPos(60200, 69, 200));
            // One tick lets the snap reply reach the editor before the origin is read.
            s.tick(1);
            KitTransform t = ed.assembly().root().transform();
            assertEquals(64, t.origin().m_123342_());

            // Piece preview: the server's placement, turned a quarter clockwise, comes back to the client.
            tickUntil(s, () -> StructureEditor.pieceBlocks(StructureEditor.startRef, t, StructureEditor.options) != null);
            List<BlockMesh.Entry> preview = StructureEditor.pieceBlocks(StructureEditor.startRef, t, StructureEditor.options);
            BlockPos door = t.apply(new BlockPos(3, 1, 0));
            assertTrue(preview.stream().anyMatch(b -> b.pos().equals(door) && b.state().m_60713_(Blocks.byPath("oak_door"))));

            // BUILD: a structure_kit job places the turned blocks, loads the chest's data and spawns the marker's villager.
            ed.build();
            tickUntil(s, () -> KitClient.status().event().equals("built"));
            assertTrue(KitClient.built(ed.assembly()));
            assertEquals(Direction.EAST, level.m_8055_(door).m_61143_(BlockStateProperties.HORIZONTAL_FACING));
            BlockEntity chest = level.m_7702_(t.apply(new BlockPos(5, 1, 5)));
            assertNotNull(chest);
            assertEquals("minecraft:chests/hamlet_house", chest.m_187481_().m_128461_("LootTable"));
            // The villager search covers 12 blocks around the piece origin; the same box is reused
            // after undo.
            AABB box = new AABB(t.apply(BlockPos.f_121853_)).m_82400_(12);
            List<Villager> villagers = level.m_45976_(Villager.class, box);
            assertEquals(1, villagers.size());

            // Save as blueprint: a file under <server dir>/blueprints.
            StructureEditor.blueprintName = "guarded house";
            ed.saveBlueprint();
            s.tick(1);
            assertTrue(Files.exists(s.server().m_6237_().toPath().resolve("blueprints/guarded_house.nbt")), String.valueOf(ed.message()));

            // Undo restores the ground and removes the villager.
            ed.undo();
            tickUntil(s, () -> KitClient.status().event().equals("undone"));
            assertTrue(level.m_8055_(door).m_60795_());
            assertTrue(level.m_45976_(Villager.class, box).isEmpty());
        } finally {
            s.player().setGameMode(mode);
        }
    }

    @Test
    void validatesAttachesGrowsAndCancels() {
        Main.Session s = TestSession.get();
        ServerLevel level = s.server().overworld();
        GameType mode = s.player().gameMode();
        s.player().setGameMode(GameType.CREATIVE);
        TestSession.look(new Vec3(60600.5, 64, 590.5), new BlockPos(60600, 63, 600));
        try {
            tickUntil(s, () -> KitClient.index().kit("kittest:cottage") != null);
            StructureEditor ed = new StructureEditor(null, null);
            ed.reset();
            ed.pickKit(KitClient.index().kit("kittest:cottage"));
            ed.placeStart(new BlockPos(60600, 63, 600));
            // The root id is kept because selectNode needs it again after each attach.
            int root = ed.assembly().root().id();

            // Validate: the candidate seated on the house's own inner socket overlaps it and may not attach.
            ed.selectNode(root, "east");
            while (!ed.candidate().connector().equals("inner")) ed.cycleCandidate(1);
            // One tick lets the server's validation answer before the conflict flag is read.
            s.tick(1);
            assertTrue(ed.candidateConflict());
            // Attaching a conflicting candidate must leave the assembly at its single root piece.
            ed.attach();
            assertEquals(1, ed.assembly().size());
            ed.selectNode(root, "east");
            while (!ed.candidate().connector().equals("west")) ed.cycleCandidate(1);
            s.tick(1);
            assertFalse(ed.candidateConflict());
            ed.attach();
            assertEquals(2, ed.assembly().size());

            // Grow: the server's grower answers with a preview the editor holds until accepted.
            ed.grow(false);
            s.tick(1);
            assertTrue(ed.growing(), String.valueOf(ed.message()));
            ed.acceptGrow();
            assertTrue(ed.assembly().size() > 2);

            // Cancel stops the build after its first tick; undo takes back what it placed.
            // (Each piece's origin is a corner of its cobblestone floor.)
            List<BlockPos> floors = ed.assembly().pieces().stream().map(p -> p.transform().origin()).toList();
            ed.build();
            s.tick(1);
            ed.cancel();
            tickUntil(s, () -> KitClient.status().event().equals("cancelled"));
            // orElseThrow fails the test if no floor was placed in the one tick; together with the
            // next line, this proves the build stopped partway.
            BlockPos placed = floors.stream().filter(p -> level.m_8055_(p).m_60713_(Blocks.f_50652_)).findFirst().orElseThrow();
            assertTrue(floors.stream().anyMatch(p -> level.m_8055_(p).m_60795_()));
            ed.undo();
            tickUntil(s, () -> KitClient.status().event().equals("undone"));
            assertTrue(level.m_8055_(placed).m_60795_());
        } finally {
            s.player().setGameMode(mode);
        }
    }

    @Test
    void capturesAGeneratedStructureWhenItsKitIsPicked() {
        Main.Session s = TestSession.get();
        tickUntil(s, () -> KitClient.index().kit("minecraft:watchtower") != null);
        StructureEditor ed = new StructureEditor(null, null);
        ed.reset();
        ed.pickKit(KitClient.index().kit("minecraft:watchtower"));
        // Recorded on the worker, cached in the world folder, then sent with the next index.
        tickUntil(s, () -> !KitClient.index().kit("minecraft:watchtower").pending());
        assertNull(StructureEditor.captureFailure("minecraft:watchtower"));
        KitIndex.Kit tower = KitClient.index().kit("minecraft:watchtower");
        assertEquals(List.of("whole", "TowerPiece", "YardPiece"), tower.pieces().stream().map(KitIndex.Piece::id).toList());
        assertEquals("opening", tower.piece("YardPiece").variants().get(0).connectors().get(0).name());
        assertTrue(Files.exists(s.server().m_129843_(LevelResource.f_78182_).resolve("data/architectblueprints_kits/minecraft_watchtower.nbt")));
        ed.indexUpdated();
        // After the index update, the start is variant 0 of the "whole" piece.
        assertEquals(new PieceRef("minecraft:watchtower", "whole", 0), StructureEditor.startRef);
    }

    @Test
    void aPlayerWhoIsNoOperatorMayNotSaveKitsNorGetLootOrEntities() throws Exception {
        Main.Session s = TestSession.get();
        ServerLevel level = s.server().overworld();
        // The kit is saved while the player is still the operator, because the build below needs
        // it after rights are dropped.
        saveGuardedKit(s);
        TestSession.look(new Vec3(61000.5, 64, 990.5), new BlockPos(61000, 63, 1000));
        GameType mode = s.player().gameMode();
        s.player().setGameMode(GameType.SURVIVAL);
        // Clearing the singleplayer owner takes away the player's operator standing; the finally
        // block restores it.
        s.server().setSingleplayerOwner(null);
        try {
            // With the cost set to FREE, any refusal comes from permissions, not from materials.
            withConfig("server", "structures.kit.cost = \"FREE\"\n", () -> {
                AtomicReference<KitClient.Result> saved = new AtomicReference<>();
                KitClient.saveKit("{\"format\":1,\"id\":\"sneaky\",\"pieces\":[{\"template\":\"minecraft:hamlet/small_house\"}]}", saved::set);
                s.tick(1);
                assertFalse(saved.get().ok());
                assertEquals("You may not build structures.", saved.get().message().getString());
                assertFalse(Files.exists(s.server().m_6237_().toPath().resolve("kits/sneaky.json")));

                // Loot and entities are for creative players and operators (structures.kit.loot/entities = CREATIVE).
                StructureEditor ed = new StructureEditor(null, null);
                ed.reset();
                ed.pickKit(KitClient.index().kit("user:guarded"));
                ed.placeStart(new BlockPos(61000, 63, 1000));
                s.tick(1);
                KitTransform t = ed.assembly().root().transform();
                ed.build();
                tickUntil(s, () -> KitClient.status().event().equals("built"));
                BlockEntity chest = level.m_7702_(t.apply(new BlockPos(5, 1, 5)));
                assertNotNull(chest);
                // The chest exists, but without a LootTable key, because loot is withheld from a
                // survival non-operator.
                assertFalse(chest.m_187481_().m_128441_("LootTable"));
                assertTrue(level.m_45976_(Villager.class, new AABB(t.origin()).m_82400_(12)).isEmpty());
            });
        } finally {
            s.server().setSingleplayerOwner(Main.PLAYER_NAME);
            s.player().setGameMode(mode);
        }
    }

    @Test
    void buildIsRefusedFarFromThePlayerAndWhileKitsAreDisabled() throws Exception {
        Main.Session s = TestSession.get();
        tickUntil(s, () -> KitClient.index().kit("kittest:cottage") != null);
        TestSession.look(new Vec3(61400.5, 64, 1390.5), new BlockPos(61400, 63, 1400));
        StructureEditor ed = new StructureEditor(null, null);
        ed.reset();
        ed.pickKit(KitClient.index().kit("kittest:cottage"));
        // More than structures.kit.maxDistance (256) from the player.
        ed.placeStart(new BlockPos(61400, 63, 1700));
        s.player().messages().clear();
        ed.build();
        s.tick(1);
        // The list was cleared just before building, so the refusal is the first message.
        assertEquals("The structure is too far away.", s.player().messages().get(0).getString());
        assertFalse(KitClient.status().running());

        withConfig("server", "structures.kit.enabled = false\n", () -> {
            // The start is moved back within range, so only the disabled switch can refuse.
            ed.placeStart(new BlockPos(61400, 63, 1400));
            KitTransform t = ed.assembly().root().transform();
            tickUntil(s, () -> StructureEditor.pieceBlocks(StructureEditor.startRef, t, StructureEditor.options) != null);
            // With kits disabled, the preview answers with an empty list rather than never
            // answering; that is why the wait above ends.
            assertEquals(List.of(), StructureEditor.pieceBlocks(StructureEditor.startRef, t, StructureEditor.options));
            ed.build();
            s.tick(1);
            assertEquals("Structures are turned off on this server.", ed.message().getString());
            assertFalse(KitClient.status().running());
        });
    }
}
