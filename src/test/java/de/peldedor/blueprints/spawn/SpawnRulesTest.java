/*
 * Exercises the server's spawn rules by sending SpawnActionMessage over the channel and reading
 * back the SpawnStatusMessage the client last stored. send ticks once after each message so the
 * reply has arrived. spawn builds a request with one design and one point. mobs counts Mob
 * entities in a box around a spot. keys flattens a status into comparable translation keys. Each
 * test works at its own x near 70000 and ends by undoing what it spawned. The finally blocks reset
 * game mode, owner and inventory, since all tests share one session.
 */
package de.peldedor.blueprints.spawn;

import static de.peldedor.blueprints.TestSession.withConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.network.BlueprintsNetwork;

import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The spawn job's server rules, through SpawnActionMessage: caps, permission mode, deny list, egg cost, undo. */
class SpawnRulesTest {
    /**
     * Shared messages with an empty tag: HELLO is used to read status fields such as allowed, op
     * and undoAvailable, and UNDO to take back the last action.
     */
    static final SpawnActionMessage HELLO = new SpawnActionMessage(SpawnActionMessage.Action.HELLO, new CompoundTag());
    static final SpawnActionMessage UNDO = new SpawnActionMessage(SpawnActionMessage.Action.UNDO, new CompoundTag());

    static SpawnStatusMessage send(SpawnActionMessage msg) {
        BlueprintsNetwork.CHANNEL.sendToServer(msg);
        TestSession.get().tick(1);
        // Returns the client's last stored status, so the reply must have come within the single
        // tick above.
        return SpawnClientState.status;
    }

    static SpawnActionMessage spawn(String type, BlockPos at, int count) {
        SpawnPlacement p = new SpawnPlacement();
        p.points.add(at);
        p.count = count;
        // One design of the given type id, requested count times at the single point.
        return SpawnActionMessage.spawn(new SpawnRequest(List.of(new EntityDesign(new ResourceLocation(type))), p));
    }

    static int mobs(BlockPos at) {
        // Counts Mob entities in a box around the block at; the test spots lie far enough apart
        // that their counts do not mix.
        return TestSession.get().player().m_284548_().m_45976_(Mob.class, new AABB(at).m_82400_(8)).size();
    }

    /** The message's translation key, and its first appended part's (the first warning). */
    static String keys(SpawnStatusMessage st) {
        MutableComponent m = (MutableComponent) st.message();
        // The key of the sibling at index 1 is added, after a space, only when there are at least
        // two siblings; otherwise the result is the bare key.
        return m.key() + (m.siblings().size() > 1 ? " " + ((MutableComponent) m.siblings().get(1)).key() : "");
    }

    @Test
    void capsTruncateThePlanAndRefuseFarSpots() throws Exception {
        // near is 3.5 blocks east of where the player stands; far is about 38 blocks off, past the
        // maxDistance of 8 set below.
        BlockPos near = new BlockPos(70104, 63, 10), far = new BlockPos(70124, 63, 40);
        TestSession.look(new Vec3(70100.5, 64, 10.5), near);
        withConfig("server", "spawn.maxPerAction = 2\nspawn.maxDistance = 8\n", () -> {
            while (send(HELLO).undoAvailable() > 0) send(UNDO);
            // Five pigs are asked for; maxPerAction 2 cuts that to 2 and adds the capped warning.
            SpawnStatusMessage st = send(spawn("minecraft:pig", near, 5));
            assertEquals(2, st.spawned());
            assertEquals(2, mobs(near));
            assertEquals("spawn.architectblueprints.msg.spawned spawn.architectblueprints.msg.capped", keys(st));
            st = send(spawn("minecraft:pig", far, 1));
            assertEquals(0, st.spawned());
            assertEquals(0, mobs(far));
            assertEquals("spawn.architectblueprints.msg.spawned spawn.architectblueprints.msg.too_far", keys(st));
            // Only the first action is on the undo stack; a second undo has nothing left.
            assertEquals(1, st.undoAvailable());
            assertEquals("spawn.architectblueprints.msg.undone", keys(send(UNDO)));
            assertEquals(0, mobs(near));
            assertEquals("spawn.architectblueprints.msg.no_undo", keys(send(UNDO)));
        });
    }

    @Test
    void permissionModeAndDenyList() throws Exception {
        Main.Session s = TestSession.get();
        BlockPos at = new BlockPos(70204, 63, 10);
        TestSession.look(new Vec3(70200.5, 64, 10.5), at);
        // With no single-player owner the player is not an operator, which the first HELLO checks;
        // finally restores the owner.
        s.server().setSingleplayerOwner(null);
        try {
            // CREATIVE (the default): a survival non-operator is refused.
            SpawnStatusMessage st = send(HELLO);
            assertFalse(st.allowed() || st.op());
            assertEquals("spawn.architectblueprints.msg.creative_only", keys(st));
            assertEquals(0, send(spawn("minecraft:pig", at, 1)).spawned());
            // In creative he may spawn, but not a type on the deny list.
            s.player().setGameMode(GameType.CREATIVE);
            assertTrue(send(HELLO).allowed());
            st = send(spawn("minecraft:wither", at, 1));
            assertEquals("spawn.architectblueprints.msg.type_denied", keys(st));
            assertEquals(0, mobs(at));
            // Under OPS mode the player is refused even in creative, because he is not an
            // operator.
            withConfig("server", "spawn.mode = \"OPS\"\n",
                    () -> assertEquals("spawn.architectblueprints.msg.ops_only", keys(send(HELLO))));
            withConfig("server", "spawn.mode = \"ALL\"\n", () -> {
                // Back in survival, ALL mode lets the non-operator spawn a pig.
                s.player().setGameMode(GameType.SURVIVAL);
                assertEquals(1, send(spawn("minecraft:pig", at, 1)).spawned());
                send(UNDO);
                // An operator skips the deny list.
                s.server().setSingleplayerOwner(Main.PLAYER_NAME);
                assertEquals(1, send(spawn("minecraft:wither", at, 1)).spawned());
                send(UNDO);
                assertEquals(0, mobs(at));
            });
        } finally {
            s.server().setSingleplayerOwner(Main.PLAYER_NAME);
            s.player().setGameMode(GameType.SURVIVAL);
        }
    }

    /** An area of open water, read without a height hint, takes a water mob. */
    @Test
    void waterMobSpawnsInAnAreaOfOpenWater() {
        BlockPos at = new BlockPos(70404, 63, 10);
        TestSession.look(new Vec3(70400.5, 64, 10.5), at);
        // Fills a 7 by 7 box from y 61 to 63 around at with water, so the radius 2 area lies
        // entirely over open water.
        for (BlockPos pos : BlockPos.m_121940_(at.m_7918_(-3, -2, -3), at.m_7918_(3, 0, 3))) {
            TestSession.get().player().m_284548_().m_7731_(pos, Blocks.f_49990_.m_49966_(), 3);
        }
        SpawnPlacement p = new SpawnPlacement();
        p.mode = SpawnPlacement.Mode.AREA;
        p.points.add(at);
        p.radius = 2;
        SpawnStatusMessage st = send(SpawnActionMessage.spawn(new SpawnRequest(
                List.of(new EntityDesign(new ResourceLocation("minecraft:pufferfish"))), p)));
        assertEquals(1, st.spawned());
        assertEquals(1, mobs(at));
        // Undo removes the fish again.
        send(UNDO);
    }

    @Test
    void eggCostTakesEggsAndUndoRefundsThem() throws Exception {
        Main.Session s = TestSession.get();
        BlockPos at = new BlockPos(70304, 63, 10);
        TestSession.look(new Vec3(70300.5, 64, 10.5), at);
        Item egg = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft:pig_spawn_egg"));
        // With EGGS cost a missing egg blocks the spawn: with none the request spawns 0 and warns
        // of missing items, and with one egg only 1 of the 2 pigs is spawned.
        withConfig("server", "spawn.cost = \"EGGS\"\n", () -> {
            try {
                SpawnStatusMessage st = send(spawn("minecraft:pig", at, 2));
                assertEquals(0, st.spawned());
                assertEquals("spawn.architectblueprints.msg.spawned spawn.architectblueprints.msg.missing_items", keys(st));
                s.player().m_150109_().m_36054_(new ItemStack(egg));
                assertEquals(1, send(spawn("minecraft:pig", at, 2)).spawned());
                assertEquals(0, s.player().m_150109_().m_18947_(egg));
                send(UNDO);
                assertEquals(0, mobs(at));
                // The undo gives the spent egg back.
                assertEquals(1, s.player().m_150109_().m_18947_(egg));
                // A creative player pays nothing.
                s.player().setGameMode(GameType.CREATIVE);
                assertEquals(2, send(spawn("minecraft:pig", at, 2)).spawned());
                // The count stays 1, so the creative spawn used no egg.
                assertEquals(1, s.player().m_150109_().m_18947_(egg));
                send(UNDO);
            } finally {
                s.player().setGameMode(GameType.SURVIVAL);
                // Zeroes every egg stack, so no egg carries over to other tests even after a
                // failed assertion.
                for (int i = 0; i < s.player().m_150109_().m_6643_(); i++) {
                    if (s.player().m_150109_().m_8020_(i).m_150930_(egg)) s.player().m_150109_().m_8020_(i).m_41764_(0);
                }
            }
        });
    }
}
