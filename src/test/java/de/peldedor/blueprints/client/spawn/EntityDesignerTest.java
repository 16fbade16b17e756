/*
 * Walks from the planning table into the entity designer on the held blueprint. With the table
 * anchor set, it opens the BUILD tab, presses the creatures button, spawns a saddled pig and
 * checks it on the server, then undoes it. It saves a preset file in the game folder, switches to
 * a sheep, loads the preset back, then escapes to the table. Widgets are reached by translation
 * key, by index among the screen's children, or by fixed coordinates such as (20, 83) for the
 * catalogue entry.
 */
package de.peldedor.blueprints.client.spawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.TableUi;
import de.peldedor.blueprints.client.table.PlanningTableScreen;
import de.peldedor.blueprints.spawn.SpawnClientState;
import de.peldedor.blueprints.spawn.SpawnStatusMessage;
import de.peldedor.blueprints.table.TableState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The table's creatures button, the designer's catalogue, traits, spawn, undo and presets. */
class EntityDesignerTest {

    /** A left click at the centre of the widget whose text has this translation key. */
    static void click(Screen screen, String key) {
        TableUi.click(screen, TableUi.keyed(screen, key));
    }

    /** Replaces the text of the edit box with this key by keys and typed characters. */
    static void type(Screen screen, String key, String text) {
        // The click focuses the box and 20 backspaces clear it, so text longer than 20 characters
        // would leave a remainder.
        click(screen, key);
        for (int i = 0; i < 20; i++) screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    static List<Pig> pigs(ServerLevel level, BlockPos at) {
        return level.m_45976_(Pig.class, new AABB(at).m_82400_(3));
    }

    @Test
    void creaturesButtonDesignsSpawnsUndoesAndKeepsPresets() throws Exception {
        Main.Session s = TestSession.get();
        Minecraft mc = s.client();
        ServerLevel level = s.player().m_284548_();
        ItemStack held = s.player().m_21205_();
        // The tag as it was, or null, which finally sets back so the anchor written below does not
        // outlive the test.
        CompoundTag before = held.m_41783_() == null ? null : held.m_41783_().m_6426_();
        // The preset named "Saddled Pigs" is expected as saddled_pigs.json under entity_presets.
        Path preset = FMLPaths.GAMEDIR.get().resolve("entity_presets").resolve("saddled_pigs.json");
        BlockPos spot = new BlockPos(70014, 64, 10);
        TestSession.look(new Vec3(70010.5, 64, 10.5), spot.m_7495_());
        // The table's anchor is the spot the designer plans at (BUILD mode).
        TableState table = TableState.of(held);
        // The anchor goes into the held stack before the screen opens, and the tick that follows
        // lets the client see it.
        table.anchor = GlobalPos.m_122643_(level.m_46472_(), spot);
        table.writeTo(held);
        try {
            s.tick(1);
            PlanningTableScreen planning = new PlanningTableScreen(InteractionHand.MAIN_HAND);
            mc.m_91152_(planning);
            AbstractWidget tabs = (AbstractWidget) planning.m_6702_().get(0);
            // Child 0 is the mode tab strip; a click 2 and 7 pixels into it picks the tab that the
            // next line asserts is BUILD.
            TableUi.click(planning, tabs.m_252754_() + 2, tabs.m_252907_() + 7);
            assertEquals("BUILD", planning.uiTestInfo().get("mode").toString());
            click(planning, "table.architectblueprints.creatures");
            EntityDesignerScreen designer = assertInstanceOf(EntityDesignerScreen.class, mc.f_91080_);
            // One tick lets the designer's HELLO be answered; the check expects the status to be
            // both allowed and op.
            s.tick(1);
            assertTrue(SpawnClientState.status.allowed() && SpawnClientState.status.op(), "HELLO answered");

            // Pick the pig in the catalogue, saddle it, spawn it at the anchor.
            type(designer, "spawn.architectblueprints.search", "pig");
            // (20, 83) is where the test clicks the search result in the catalogue.
            TableUi.click(designer, 20, 83);
            click(designer, "spawn.architectblueprints.param.saddle");
            s.tick(1);
            click(designer, "spawn.architectblueprints.spawn");
            s.tick(1);
            SpawnStatusMessage status = SpawnClientState.status;
            assertEquals(1, status.spawned(), status.message().getString());
            List<Pig> pigs = pigs(level, spot);
            assertEquals(1, pigs.size());
            CompoundTag nbt = pigs.get(0).m_20240_(new CompoundTag());
            // Both the saddle and the persistence flag are read from the server pig's saved NBT.
            assertTrue(nbt.m_128471_("Saddle") && nbt.m_128471_("PersistenceRequired"), nbt.toString());

            click(designer, "spawn.architectblueprints.undo");
            s.tick(1);
            assertEquals("spawn.architectblueprints.msg.undone", ((MutableComponent) SpawnClientState.status.message()).key());
            assertTrue(pigs(level, spot).isEmpty());

            // Save the design as a preset on the PLACE tab, switch to a sheep, load the preset back.
            AbstractWidget inspectorTabs = (AbstractWidget) designer.m_6702_().get(7);
            // Child 7 is the inspector tab strip; a click 4 pixels from its right edge picks its
            // rightmost tab, the PLACE tab.
            TableUi.click(designer, inspectorTabs.m_252754_() + inspectorTabs.m_5711_() - 4, inspectorTabs.m_252907_() + 7);
            type(designer, "spawn.architectblueprints.preset_name", "Saddled Pigs");
            click(designer, "spawn.architectblueprints.preset_save");
            // The preset is read back at once, and a missing file throws here.
            String json = Files.readString(preset);
            assertTrue(json.contains("minecraft:pig") && json.contains("Saddle:1b"), json);
            type(designer, "spawn.architectblueprints.search", "sheep");
            TableUi.click(designer, 20, 83);
            assertTrue(designer.uiTestInfo().startsWith("type=minecraft:sheep"), designer.uiTestInfo());
            type(designer, "spawn.architectblueprints.search", "saddled");
            AbstractWidget category = (AbstractWidget) designer.m_6702_().get(4);
            // Two right clicks (button 1) on the category widget, child 4, come before picking the
            // first result.
            TableUi.click(designer, category.m_252754_() + 4, category.m_252907_() + 7, 1);
            TableUi.click(designer, category.m_252754_() + 4, category.m_252907_() + 7, 1);
            TableUi.click(designer, 20, 83);
            String info = designer.uiTestInfo();
            assertTrue(info.startsWith("type=minecraft:pig") && info.contains("Saddle:1b"), info);

            designer.m_7933_(GLFW.GLFW_KEY_ESCAPE, 0, 0);
            // Escape returns to the very same planning screen instance.
            assertEquals(planning, mc.f_91080_);
        } finally {
            // Cleanup closes the screen, clears spawn ghosts, deletes the preset and restores the
            // tag; the last tick syncs the restored stack.
            mc.m_91152_(null);
            SpawnGhosts.clear();
            Files.deleteIfExists(preset);
            held.setTag(before);
            s.tick(1);
        }
    }
}
