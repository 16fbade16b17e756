/*
 * Tests rule set saving from the network side. The first test drives the planning table into the
 * rule editor for the built-in cottage and presses save twice. It then checks the files, the
 * library entries, a RuleSetListMessage sent to the client and the saved message. The second test
 * drops a file into the rule set folder and logs in a second player, whose login loads it. It then
 * passes a save through encode, decode and handle as that player to check the refusal. Each test
 * deletes its files and reloads the library in finally, so the library matches the folder again.
 */
package de.peldedor.blueprints.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.client.TableUi;
import de.peldedor.blueprints.client.table.PlanningTableScreen;
import de.peldedor.blueprints.client.table.RuleEditorScreen;
import de.peldedor.blueprints.grammar.RuleSetLibrary;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.Test;

/** Rule sets on the server: the rule editor's save, the library sent to clients, saved sets at login, the operator check. */
class RuleSetSaveMessageTest {
    /**
     * Taken from the shared session when each test instance is created.
     */
    final MinecraftServer server = TestSession.get().server();

    /** The built-in cottage under another id. */
    static String cottageAs(String id) {
        // Reads the built-in's JSON and changes only its id, giving a valid set under a new name.
        JsonObject json = JsonParser.parseString(RuleSetLibrary.get("cottage").json()).getAsJsonObject();
        json.addProperty("id", id);
        return json.toString();
    }

    @Test
    void ruleEditorSaveIsWrittenAndSentToTheClient() throws Exception {
        ServerPlayer player = TestSession.get().player();
        Path file = RuleSetLibrary.folder(server).resolve("cottage_custom.json");
        Path second = RuleSetLibrary.folder(server).resolve("cottage_custom2.json");
        TestSession.look(new Vec3(20800.5, 64, 0.5), new BlockPos(20800, 63, 5));
        PlanningTableScreen table = TableUi.open();
        try {
            table.uiTestPickBuilding("cottage");
            table.uiTestSelect("PARAMS");
            TableUi.click(table, "table.architectblueprints.label.edit_rules");
            Screen editor = assertInstanceOf(RuleEditorScreen.class, TestSession.get().client().f_91080_);
            // The count before saving, so only messages received after the save are searched.
            int received = SimpleChannel.clientReceived().size();
            // A built-in cannot be overwritten: the editor's save goes out as <id>_custom.
            TableUi.click(editor, "rules.architectblueprints.save");
            TestSession.get().tick(1);
            assertTrue(Files.exists(file));
            assertNotNull(RuleSetLibrary.get("cottage_custom"));
            assertFalse(RuleSetLibrary.isBuiltin("cottage_custom"));
            List<String> all = SimpleChannel.clientReceived();
            // A save sends the updated library to clients as a RuleSetListMessage.
            assertTrue(all.subList(received, all.size()).contains("RuleSetListMessage"));
            assertEquals(Component.m_237115_("message.architectblueprints.ruleset.saved").getString(), TestSession.last(player.messages()));
            // Closes the editor so the table can open it again for the second copy.
            editor.m_7379_();

            // A second copy of the built-in takes the next free id; the first copy stays.
            table.uiTestPickBuilding("cottage");
            table.uiTestSelect("PARAMS");
            TableUi.click(table, "table.architectblueprints.label.edit_rules");
            // The editor is reached through the client's current screen this time instead of a
            // local.
            TableUi.click(TestSession.get().client().f_91080_, "rules.architectblueprints.save");
            TestSession.get().tick(1);
            assertTrue(Files.exists(second));
            assertTrue(Files.exists(file));
            assertNotNull(RuleSetLibrary.get("cottage_custom2"));
            TestSession.get().client().f_91080_.m_7379_();
        } finally {
            TableUi.close();
            TableUi.freshBlueprint();
            Files.deleteIfExists(file);
            Files.deleteIfExists(second);
            // Reloads so the library drops the copies whose files were just deleted.
            RuleSetLibrary.reload(server);
        }
    }

    @Test
    void savedSetsLoadAtLoginAndANonOperatorIsRefused() throws Exception {
        Path dropped = RuleSetLibrary.folder(server).resolve("dropped_house.json");
        Files.createDirectories(dropped.getParent());
        Files.writeString(dropped, cottageAs("dropped_house"), StandardCharsets.UTF_8);
        // The UUID is built the offline-mode way for the name Guest; this login is what makes the
        // dropped file appear in the library.
        ServerPlayer guest = server.loginInternal("Guest", UUID.nameUUIDFromBytes("OfflinePlayer:Guest".getBytes(StandardCharsets.UTF_8)));
        try {
            // A file dropped into <server dir>/rulesets is in the library after the next login.
            assertNotNull(RuleSetLibrary.get("dropped_house"));
            assertFalse(RuleSetLibrary.isBuiltin("dropped_house"));

            // The save as the channel hands it to the server for this sender: encoded, decoded, handled.
            FriendlyByteBuf wire = new FriendlyByteBuf(Unpooled.buffer());
            // Going through encode and decode checks the wire format as well as the handler's
            // permission check.
            RuleSetSaveMessage.encode(new RuleSetSaveMessage(cottageAs("guest_house")), wire);
            RuleSetSaveMessage.handle(RuleSetSaveMessage.decode(wire), guest);
            assertEquals(Component.m_237115_("message.architectblueprints.ruleset.no_permission").getString(),
                    TestSession.last(guest.messages()));
            // A refused save leaves neither a file nor a library entry.
            assertFalse(Files.exists(RuleSetLibrary.folder(server).resolve("guest_house.json")));
            assertNull(RuleSetLibrary.get("guest_house"));
        } finally {
            server.logoutInternal(guest);
            Files.deleteIfExists(dropped);
            RuleSetLibrary.reload(server);
        }
    }
}
