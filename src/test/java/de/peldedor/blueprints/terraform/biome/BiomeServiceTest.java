/*
 * Drives biome painting end to end in the running test session. Each test stands the player at its
 * own spot far out along x and sends a BiomeChangeMessage built from a "terrain_biome" op. It then
 * reads the player's last message key and the overworld biome to see what the server did. The
 * player is switched to creative before every test and put back to the saved mode after, so every
 * paint in this class runs under creative.
 */
package de.peldedor.blueprints.terraform.biome;

import static de.peldedor.blueprints.TestSession.lastKey;
import static de.peldedor.blueprints.TestSession.withConfig;
import static de.peldedor.blueprints.terraform.TerraformSteps.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.network.BiomeChangeMessage;
import de.peldedor.blueprints.network.TerraformActionMessage;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Biome paint through BiomeChangeMessage: a recolour without vegetation and its undo, and the refusals. */
class BiomeServiceTest {
    /**
     * Prefix of every terraform reply key checked here; each assertion appends the last part, such
     * as "biome_changed" or "busy".
     */
    private static final String P = "message.architectblueprints.terraform.";
    /**
     * Game mode the player had before the test, saved by creative() so back() can restore it.
     */
    private GameType mode;

    @BeforeEach
    void creative() {
        mode = player().gameMode();
        player().setGameMode(GameType.CREATIVE);
    }

    @AfterEach
    void back() {
        player().setGameMode(mode);
    }

    private static String biome(BlockPos pos) {
        // Reads the id of the overworld biome at pos as text, such as "minecraft:plains";
        // orElseThrow fails the test when the lookup yields no key.
        return TestSession.get().server().overworld().m_204166_(pos).m_203543_().orElseThrow().m_135782_().toString();
    }

    private static void paint(BlockPos c, Map<String, Object> params, String biome) {
        // The op built by the shared op helper from rule set, params and centre is saved to a tag
        // and sent together with the target biome id.
        send(new BiomeChangeMessage(op("terrain_biome", params, c).save(), biome));
    }

    @Test
    void recolourWithoutVegetationIsUndoneAtOnce() {
        BlockPos c = new BlockPos(41500, 63, 100);
        standAt(c);
        List<BlockState> before = blocks(c, 16);
        // With "adapt" false and a radius of 6 the paint is expected to change the biome only, so
        // the 16-block sample taken before must still match afterwards.
        paint(c, Map.of("adapt", false, "radius", 6), "minecraft:snowy_plains");
        assertEquals(P + "biome_changed", lastKey(player().messages()));
        assertEquals("minecraft:snowy_plains", biome(c.m_7494_()));
        assertEquals(before, blocks(c, 16));
        // Undo carries an empty tag, and the biome is checked right after send with no finish(),
        // so the restore must take effect within that one exchange.
        send(new TerraformActionMessage(TerraformActionMessage.Action.UNDO, new CompoundTag()));
        assertEquals(P + "undone", lastKey(player().messages()));
        assertEquals("minecraft:plains", biome(c.m_7494_()));
    }

    @Test
    void groveNamesGetTheirOwnSurfaces() {
        // Cherry grove is no snowy grove: it keeps grass. Mangrove swamp gets its own mud soil, not snow.
        var level = TestSession.get().server().overworld();
        BlockPos cherry = new BlockPos(41500, 63, 500);
        standAt(cherry);
        paint(cherry, Map.of("radius", 6), "minecraft:cherry_grove");
        // finish() lets the job run out before the surface blocks are read.
        finish();
        assertEquals(Blocks.f_50440_, level.m_8055_(cherry).m_60734_());
        BlockPos mangrove = new BlockPos(41500, 63, 700);
        standAt(mangrove);
        paint(mangrove, Map.of("radius", 6), "minecraft:mangrove_swamp");
        finish();
        assertEquals(Blocks.f_50440_, level.m_8055_(mangrove).m_60734_());
        assertEquals(Blocks.f_220864_, level.m_8055_(mangrove.m_7495_()).m_60734_());
    }

    @Test
    void paintIsRefusedByItsChecks() throws Exception {
        BlockPos c = new BlockPos(41500, 63, 300);
        standAt(c);
        // Each refusal is read from the last message key only, so every check must get its own
        // reply before the next one is sent; an id with no registered biome answers
        // "biome_denied".
        paint(c, Map.of(), "minecraft:nowhere");
        assertEquals(P + "biome_denied", lastKey(player().messages()));
        // A centre 400 blocks along x from where the player stands is refused as too far.
        paint(c.m_7918_(400, 0, 0), Map.of(), "minecraft:desert");
        assertEquals(P + "too_far", lastKey(player().messages()));
        // withConfig applies the config text only inside the lambda; denying the whole "minecraft"
        // namespace also refuses desert.
        withConfig("server", "terraform.biome.deny = [\"minecraft\"]\n", () -> {
            paint(c, Map.of(), "minecraft:desert");
            assertEquals(P + "biome_denied", lastKey(player().messages()));
        });
        withConfig("server", "terraform.biome.maxCells = 64\n", () -> {
            paint(c, Map.of(), "minecraft:desert");
            assertEquals(P + "too_many_cells", lastKey(player().messages()));
        });
        withConfig("server", "terraform.biome.enabled = false\n", () -> {
            paint(c, Map.of(), "minecraft:desert");
            assertEquals(P + "disabled", lastKey(player().messages()));
        });
        // For "busy", a hill 40 blocks along z is slowed to 8 blocks per tick and given one tick,
        // so it is still running when the paint arrives; CANCEL stops it before the config is
        // restored.
        withConfig("server", "terraform.blocksPerTick = 8\n", () -> {
            send(TerraformActionMessage.start(List.of(op("terrain_hill", Map.of(), c.m_7918_(0, 0, 40)))));
            TestSession.get().tick(1);
            paint(c, Map.of(), "minecraft:desert");
            assertEquals(P + "busy", lastKey(player().messages()));
            send(new TerraformActionMessage(TerraformActionMessage.Action.CANCEL, new CompoundTag()));
        });
        // None of the refused paints may have changed the biome at the checked cell.
        assertEquals("minecraft:plains", biome(c.m_7494_()));
    }
}
