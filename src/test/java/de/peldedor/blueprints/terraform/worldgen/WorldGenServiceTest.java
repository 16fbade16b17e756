/*
 * Tests world-gen presets through WorldGenActionMessage. LIST fills WorldGenClientState.entries,
 * PREVIEW fills lastPreview with planned changes and warnings without touching the world, and
 * START runs a placing job that the ordinary terraform UNDO reverts. Requests come from one helper
 * that varies only id, kind and position. The refusal test changes server config and the
 * singleplayer owner and restores both, then lists again so the client entries match the defaults.
 */
package de.peldedor.blueprints.terraform.worldgen;

import static de.peldedor.blueprints.TestSession.lastKey;
import static de.peldedor.blueprints.TestSession.withConfig;
import static de.peldedor.blueprints.terraform.TerraformSteps.finish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.network.TerraformActionMessage;
import de.peldedor.blueprints.network.WorldGenActionMessage;
import de.peldedor.blueprints.terraform.Area;
import de.peldedor.blueprints.terraform.TerraformInput;
import de.peldedor.blueprints.terraform.job.TerraformJobs;

import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** World-gen presets through WorldGenActionMessage: the list, a preview, a placing job and its undo; the refusals. */
class WorldGenServiceTest {
    /**
     * Target of the first test; the refusal test works 200 and 600 blocks further along z.
     */
    private static final BlockPos AT = new BlockPos(50100, 64, 100);

    /** Sends to the server; the client's next tick takes the answer. */
    private static void send(Object msg) {
        BlueprintsNetwork.CHANNEL.sendToServer(msg);
        // One tick gives the server time to answer and the client time to take the reply.
        TestSession.get().tick(1);
    }

    private static CompoundTag request(String id, WorldGenEntry.Kind kind, BlockPos at) {
        // Apart from id, kind and position every request has the same fields, and it is sent as
        // its saved tag.
        return new WorldGenRequest(id, kind, TerraformInput.area(List.of(at), Area.Shape.AUTO), 5L, 1,
                Rotation.NONE, Mirror.NONE, false, true).save();
    }

    @Test
    void presetListedPreviewedPlacedAndUndone() {
        Main.Session s = TestSession.get();
        ServerPlayer player = s.player();
        ServerLevel level = s.server().overworld();
        TestSession.look(new Vec3(50090.5, 64, 100.5), AT);
        send(new WorldGenActionMessage(WorldGenActionMessage.Action.LIST, 0, new CompoundTag()));
        // Entries are flattened to "KIND id" strings, so one containsAll checks kind and id
        // together; the failure message prints the whole list.
        List<String> listed = WorldGenClientState.entries.stream().map(e -> e.kind() + " " + e.id()).toList();
        assertTrue(listed.containsAll(List.of("FEATURE minecraft:small_oak", "STRUCTURE minecraft:hamlet",
                "STRUCTURE minecraft:watchtower", "TEMPLATE minecraft:hamlet/small_house", "BIOME minecraft:plains")), listed.toString());

        send(new WorldGenActionMessage(WorldGenActionMessage.Action.PREVIEW, 41,
                request("minecraft:small_oak", WorldGenEntry.Kind.FEATURE, AT)));
        var preview = WorldGenClientState.lastPreview;
        // The preview echoes the request id 41 it was asked with.
        assertEquals(41, preview.requestId());
        assertTrue(preview.changes().stream().anyMatch(c -> c.pos().equals(AT) && c.state().m_60713_(Blocks.f_49999_)));
        assertTrue(level.m_8055_(AT).m_60795_(), "a preview places nothing");

        // Creative only for the START and UNDO; finally sets SURVIVAL rather than the earlier
        // mode.
        player.setGameMode(GameType.CREATIVE);
        try {
            send(new WorldGenActionMessage(WorldGenActionMessage.Action.START, 42,
                    request("minecraft:small_oak", WorldGenEntry.Kind.FEATURE, AT)));
            finish();
            assertSame(Blocks.f_49999_, level.m_8055_(AT).m_60734_());
            assertEquals("message.architectblueprints.terraform.done", lastKey(player.messages()));

            // The placed feature is undone with the terraform UNDO message, the same path that
            // reverts terraform jobs.
            send(new TerraformActionMessage(TerraformActionMessage.Action.UNDO, new CompoundTag()));
            finish();
            assertTrue(level.m_8055_(AT).m_60795_());
            assertSame(Blocks.f_50440_, level.m_8055_(AT.m_7495_()).m_60734_());
        } finally {
            player.setGameMode(GameType.SURVIVAL);
        }
    }

    @Test
    void refusesDeniedDisabledStructureFarAndUnknownPresets() throws Exception {
        Main.Session s = TestSession.get();
        ServerPlayer player = s.player();
        // Stands 9.5 blocks along negative x from the target 200 blocks along z.
        TestSession.look(new Vec3(50090.5, 64, 300.5), AT.m_7918_(0, 0, 200));
        try {
            withConfig("server", "terraform.worldgenDeny = [\"minecraft:small_oak\"]\n", () -> {
                send(new WorldGenActionMessage(WorldGenActionMessage.Action.LIST, 0, new CompoundTag()));
                // A denied id is left out of the list altogether.
                assertFalse(WorldGenClientState.entries.stream().anyMatch(e -> e.id().equals("minecraft:small_oak")));
                send(new WorldGenActionMessage(WorldGenActionMessage.Action.PREVIEW, 43,
                        request("minecraft:small_oak", WorldGenEntry.Kind.FEATURE, AT.m_7918_(0, 0, 200))));
                // A denied preview answers with a warning key and no changes instead of a chat
                // message.
                assertEquals(List.of("message.architectblueprints.terraform.worldgen_denied"),
                        WorldGenClientState.lastPreview.warnings());
                assertTrue(WorldGenClientState.lastPreview.changes().isEmpty());
                send(new WorldGenActionMessage(WorldGenActionMessage.Action.START, 44,
                        request("minecraft:small_oak", WorldGenEntry.Kind.FEATURE, AT.m_7918_(0, 0, 200))));
                assertEquals("message.architectblueprints.terraform.worldgen_denied", lastKey(player.messages()));
            });

            withConfig("server", "terraform.worldgenPresets = false\n", () -> {
                send(new WorldGenActionMessage(WorldGenActionMessage.Action.LIST, 0, new CompoundTag()));
                // With presets off the list comes back empty, and START is answered with the
                // general "disabled" key.
                assertTrue(WorldGenClientState.entries.isEmpty());
                send(new WorldGenActionMessage(WorldGenActionMessage.Action.START, 48,
                        request("minecraft:hamlet/small_house", WorldGenEntry.Kind.TEMPLATE, AT.m_7918_(0, 0, 200))));
                assertEquals("message.architectblueprints.terraform.disabled", lastKey(player.messages()));
            });
        } finally {
            // Lists again after the config is restored, so the client entries are back to the
            // default set.
            send(new WorldGenActionMessage(WorldGenActionMessage.Action.LIST, 0, new CompoundTag()));
        }

        // Whole structures need terraform.structures, creative or an operator: the owner may, a plain player not.
        CompoundTag tower = request("minecraft:watchtower", WorldGenEntry.Kind.STRUCTURE, AT.m_7918_(0, 0, 200));
        // The structure preview is still answered with changes; only START is checked against the
        // owner rule.
        send(new WorldGenActionMessage(WorldGenActionMessage.Action.PREVIEW, 45, tower));
        assertFalse(WorldGenClientState.lastPreview.changes().isEmpty());
        s.server().setSingleplayerOwner(null);
        try {
            send(new WorldGenActionMessage(WorldGenActionMessage.Action.START, 45, tower));
            assertEquals("message.architectblueprints.terraform.worldgen_denied", lastKey(player.messages()));
        } finally {
            s.server().setSingleplayerOwner(Main.PLAYER_NAME);
        }
        // A target 600 blocks along z is refused as too far.
        send(new WorldGenActionMessage(WorldGenActionMessage.Action.START, 46,
                request("minecraft:small_oak", WorldGenEntry.Kind.FEATURE, AT.m_7918_(0, 0, 600))));
        assertEquals("message.architectblueprints.terraform.too_far", lastKey(player.messages()));
        // An id that names no feature answers "worldgen_failed", and no job is left running for
        // the player.
        send(new WorldGenActionMessage(WorldGenActionMessage.Action.START, 47,
                request("minecraft:no_such_feature", WorldGenEntry.Kind.FEATURE, AT.m_7918_(0, 0, 200))));
        assertEquals("message.architectblueprints.terraform.worldgen_failed", lastKey(player.messages()));
        assertNull(TerraformJobs.running(s.server(), player.m_20148_()));
    }
}
