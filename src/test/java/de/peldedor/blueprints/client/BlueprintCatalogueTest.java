package de.peldedor.blueprints.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.library.BlueprintFormat;
import de.peldedor.blueprints.library.BlueprintLibrary;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** A blueprint saved in the server folder is listed to the client at login; its page's blocks are fetched once. */
class BlueprintCatalogueTest {

    /** Writes {@code <server dir>/blueprints/<name>.nbt} and logs the player in again; returns the blueprint's id. */
    static String save(String name, Vec3i size, List<Blueprint.Entry> blocks) throws Exception {
        Path file = file(name);
        Files.createDirectories(file.getParent());
        NbtIo.m_128944_(BlueprintFormat.write(size, blocks), file.toFile());
        login();
        // The id a saved file is listed under: "file:" plus the file name, for example
        // "file:a_catalogue.nbt".
        return "file:" + name + ".nbt";
    }

    /** Deletes saved blueprints and logs in again, so the list is back as it was. */
    static void forget(String... names) throws Exception {
        // Absent files are skipped, so forget also works after a test that failed before saving.
        for (String name : names) Files.deleteIfExists(file(name));
        login();
    }

    /** The saved blueprint file of this name. */
    static Path file(String name) {
        // Resolves against the server's blueprint folder, so the first call boots the session.
        return BlueprintLibrary.folder(TestSession.get().server()).resolve(name + ".nbt");
    }

    /** Logs the player in again; the lists reach the client by its next tick (behind any answer still on its way). */
    private static void login() {
        // Posting the login event again makes the server send its lists anew; the tick lets them
        // reach the client.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(TestSession.get().player()));
        TestSession.get().tick(1);
    }

    /** Sneak + wheel until the page of {@code id} is shown. */
    static void select(Minecraft mc, String id) {
        select(mc, () -> ClientBlueprints.selectedInfo() != null && ClientBlueprints.selectedInfo().id().equals(id));
    }

    /** Sneak + wheel until {@code shown}. */
    static void select(Minecraft mc, BooleanSupplier shown) {
        mc.f_91074_.setShiftKeyDown(true);
        try {
            // Checks before each wheel step, at most pageCount checks starting from the current
            // page; wheel -1 moves one page per step.
            for (int i = 0; i < ClientBlueprints.pageCount(); i++) {
                if (shown.getAsBoolean()) return;
                mc.scrollInternal(-1);
            }
        } finally {
            // Sneak is released even when the check throws, so later tests do not start sneaking.
            mc.f_91074_.setShiftKeyDown(false);
        }
        // Reached only when none of the checked pages matched.
        throw new AssertionError("page not found");
    }

    @Test
    void savedBlueprintIsListedAndFetchedOnce() throws Exception {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        // A 2 × 1 × 1 blueprint: one block at the origin and one at x 1.
        String id = save("a_catalogue", new Vec3i(2, 1, 1), List.of(
                new Blueprint.Entry(BlockPos.f_121853_, Blocks.f_50069_.m_49966_(), null),
                new Blueprint.Entry(new BlockPos(1, 0, 0), Blocks.f_50652_.m_49966_(), null)));
        try {
            select(mc, id);
            // The three sizes match the Vec3i handed to save.
            assertEquals(new Blueprint.Info(id, "a_catalogue", false, 2, 1, 1), ClientBlueprints.selectedInfo());
            assertTrue(ClientTextTest.hud(mc).get(0).getString().startsWith("a_catalogue (2 × 1 × 1), page "));

            // The preview asks once (the first tick's frame asks, the next tick takes the answer); a second fetch would replace the cached data.
            s.tick(2);
            ClientBlueprints.PreviewData data = ClientBlueprints.selectedData();
            s.tick(2);
            // assertSame, not assertEquals: an equal copy fetched a second time would still pass
            // equals.
            assertSame(data, ClientBlueprints.selectedData());
            assertEquals(List.of(new ClientBlueprints.PreviewBlock(BlockPos.f_121853_, Blocks.f_50069_.m_49966_()),
                    new ClientBlueprints.PreviewBlock(new BlockPos(1, 0, 0), Blocks.f_50652_.m_49966_())), data.blocks());
        } finally {
            // Logs in again after deleting, so the client's list drops the test blueprint.
            forget("a_catalogue");
        }
    }
}
