/*
 * Renders the planning table frame by frame and checks what it shows for a cottage plan, a saved
 * blueprint and a two-node path network, all written into the held item before the screen opens.
 * Navigation is done only by clicks at positions computed from the screen's layout. settle keeps
 * ticking with real sleeps until the screen reports ready. Recording captures the text a frame
 * draws. The test then closes the table and polls the world holograms for the path. The finally
 * block restores the item's tag, deletes library files the test created, reloads the library and
 * resends its list, and resets the client's selected page through reflection.
 */
package de.peldedor.blueprints.client.table;

import static de.peldedor.blueprints.client.TableUi.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.ClientBlueprints;
import de.peldedor.blueprints.client.TableUi;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.library.BlueprintLibrary;
import de.peldedor.blueprints.network.BlueprintListMessage;
import de.peldedor.blueprints.network.BlueprintsNetwork;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.table.TableState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The planning table's views, rendered frame by frame from a plan, a saved blueprint and a path network. */
class TableViewsTest {

    /** Keeps the text a frame draws. */
    static final class Recording extends GuiGraphics {
        final List<String> drawn = new ArrayList<>();

        /**
         * Only calls that reach this override are kept. It returns 0 where a real draw would
         * return an x position.
         */
        @Override
        public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
            drawn.add(text);
            return 0;
        }
    }

    /** Clicks the node's card in the strip along the bottom. */
    static void node(PlanningTableScreen screen, TableNode node) {
        List<TableNode> chain = TableNode.chain(screen.mode(), screen.state());
        // Cards share the width left after an 8-pixel margin on each side. For example, n = 4 at
        // width 256 gives gap 14 and cw = (256 - 16 - 42) / 4 = 49.
        int n = chain.size(), gap = n > 5 ? 10 : 14, cw = (screen.f_96543_ - 16 - gap * (n - 1)) / n;
        // Clicks the card's centre, 31 pixels above the bottom edge. This must follow the screen's
        // layout, or the assert below fails.
        click(screen, 8 + chain.indexOf(node) * (cw + gap) + cw / 2.0, screen.f_96544_ - 8 - 23);
        assertEquals(node, screen.uiTestInfo().get("node"));
    }

    /** Clicks along the mode tabs until the mode is on. */
    static void mode(PlanningTableScreen screen, TableMode mode) {
        // Assumes the tab bar is the screen's first child widget.
        AbstractWidget tabs = (AbstractWidget) screen.m_6702_().get(0);
        // Steps 4 pixels at a time across the bar, 7 pixels below its top, stopping once the mode
        // matches. If no tab matches, the loop ends at the bar's width and the assert fails.
        for (int x = tabs.m_252754_() + 2; screen.mode() != mode && x < tabs.m_252754_() + tabs.m_5711_(); x += 4) {
            click(screen, x, tabs.m_252907_() + 7);
        }
        assertEquals(mode, screen.mode());
    }

    /** Renders frames (real time passes for the previews' debounce) until nothing is left to build. */
    static void settle(Main.Session s, PlanningTableScreen screen) throws InterruptedException {
        // On timeout it falls through without failing, so the caller's assertions report the state
        // instead.
        long end = System.currentTimeMillis() + 20_000;
        do {
            s.tick(1);
            Thread.sleep(20);
        } while (!screen.uiTestReady() && System.currentTimeMillis() < end);
        s.tick(1);
    }

    static List<String> items(MaterialBill bill) {
        // Turns the bill into registry ids such as "minecraft:oak_planks" so they can be compared
        // with string lists.
        return bill.lines().stream().map(JobStatus.Need::item).map(i -> BuiltInRegistries.f_257033_.m_7981_(i).toString()).toList();
    }

    @Test
    void viewsRenderFromPlanBlueprintAndPathNetwork() throws Exception {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        ItemStack held = s.player().m_21205_();
        // Null when the item had no tag, so the restore clears it again.
        CompoundTag before = held.m_41783_() == null ? null : held.m_41783_().m_6426_();
        // The field is static, so reflection reads and writes it with a null instance.
        Field page = ClientBlueprints.class.getDeclaredField("selected");
        page.setAccessible(true);
        int pageBefore = page.getInt(null);
        Method selectedData = ClientBlueprints.class.getDeclaredMethod("selectedData");
        selectedData.setAccessible(true);
        Path library = BlueprintLibrary.folder(s.server());
        // A snapshot of the library before the test, so cleanup deletes only files this test adds.
        List<Path> saved = Files.isDirectory(library) ? Files.list(library).toList() : List.of();
        TestSession.look(new Vec3(71000.5, 64, 10.5), new BlockPos(71006, 63, 10));
        // The content, as the table leaves it in the item: a cottage anchored near the player, a country path.
        TableState state = TableState.of(held);
        state.plan.shape = Plan.Shape.BUILDING;
        state.plan.ruleSet = "cottage";
        // Anchored one block above the looked-at block (71006, 63, 10).
        state.anchor = GlobalPos.m_122643_(s.player().m_284548_().m_46472_(), new BlockPos(71006, 64, 10));
        state.writeTo(held);
        PathNetwork path = new PathNetwork();
        path.ruleSet = "path_country";
        path.addNodeConnected(path.addNode(new BlockPos(70990, 64, 20), false).id(), new BlockPos(71010, 64, 24), false);
        path.writeTo(held);
        try {
            s.tick(1);
            PlanningTableScreen screen = new PlanningTableScreen(InteractionHand.MAIN_HAND);
            mc.m_91152_(screen);
            mode(screen, TableMode.BUILD);
            // Gallery: the shape cards get their thumbnails baked and drawn.
            node(screen, TableNode.TEMPLATE);
            settle(s, screen);
            for (Plan.Shape shape : Plan.Shape.values()) {
                // BUILDING is skipped; the stats go into the failure message to show what the
                // baker did.
                if (shape != Plan.Shape.BUILDING) assertNotNull(Thumbnails.get("shape:" + shape.name(), List::of), shape + " " + Thumbnails.stats());
            }
            // Output: the plan mesh and the material bill of the cottage; the node strip sums up the plan.
            node(screen, TableNode.OUTPUT);
            settle(s, screen);
            MaterialBill bill = screen.bill();
            assertTrue(items(bill).containsAll(List.of("minecraft:oak_planks", "minecraft:cobblestone", "minecraft:oak_door")), bill.toString());
            // The plan mesh and the bill must count the same number of blocks.
            assertEquals(bill.blocks(), screen.uiTestInfo().get("planMeshBlocks"));
            Recording frame = new Recording();
            screen.m_88315_(frame, 0, 0, 1f);
            assertTrue(frame.drawn.containsAll(List.of("Cottage", "4 parameters")), frame.drawn.toString());
            // Save the plan as a blueprint: the new page is selected, its blocks fetched for the placement ghosts.
            AbstractWidget save = TableUi.keyed(screen, "table.architectblueprints.label.save_blueprint");
            click(screen, save.m_252754_() + 4, save.m_252907_() + 4);
            // Two ticks cover the save request and the reply that selects the new page.
            s.tick(2);
            ClientBlueprints.PreviewData data = (ClientBlueprints.PreviewData) selectedData.invoke(null);
            assertNotNull(data);
            // The saved blueprint holds the same number of blocks as the plan's bill.
            assertEquals(bill.blocks(), data.blocks().size());
            // Paths: the network's preview and bill.
            mode(screen, TableMode.PATHS);
            node(screen, TableNode.PATH_OUTPUT);
            settle(s, screen);
            int pathBlocks = (int) screen.uiTestInfo().get("pathPreviewBlocks");
            assertTrue(pathBlocks > 0 && !screen.bill().lines().isEmpty(), screen.uiTestInfo().toString());
            frame = new Recording();
            screen.m_88315_(frame, 0, 0, 1f);
            assertTrue(frame.drawn.containsAll(List.of("Country path", "2 nodes, 20 blocks")), frame.drawn.toString());
            // Closed: the world hologram of the path; plan hologram and placement ghosts draw each frame.
            screen.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            long end = System.currentTimeMillis() + 10_000;
            // Polls for up to 10 s until the hologram count equals the preview's block count, then
            // asserts it.
            while (!WorldHolograms.uiTestInfo().startsWith("paths=" + pathBlocks) && System.currentTimeMillis() < end) {
                s.tick(1);
                Thread.sleep(20);
            }
            assertTrue(WorldHolograms.uiTestInfo().startsWith("paths=" + pathBlocks), WorldHolograms.uiTestInfo());
        } finally {
            mc.m_91152_(null);
            held.setTag(before);
            if (Files.isDirectory(library)) {
                for (Path f : Files.list(library).toList()) if (!saved.contains(f)) Files.delete(f);
            }
            // Reloading and resending the list keeps the client in step with the files just
            // deleted.
            BlueprintLibrary.reload(s.server());
            BlueprintsNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(s::player), new BlueprintListMessage(BlueprintLibrary.infos()));
            page.setInt(null, pageBefore);
            s.tick(1);
        }
    }
}
