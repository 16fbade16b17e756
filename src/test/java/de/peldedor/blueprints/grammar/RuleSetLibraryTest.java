/*
 * Exercises RuleSetLibrary on the running server. save returns a list of problems that is empty on
 * success, and the first test reads that list. A renamed copy of the house set is stored as a file
 * and found by id. Invalid content, a malformed id, non-JSON text and a built-in id each return
 * problems. The second test loads each built-in terrain set's JSON from the classpath and checks
 * it parses as a generic rule set of kind terrain and as a TerrainRuleSet carrying its own id.
 */
package de.peldedor.blueprints.grammar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.TestSession;
import de.peldedor.blueprints.terraform.TerrainRuleSet;
import de.peldedor.blueprints.terraform.TerrainRuleSets;

import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** The rule set library on the server: built-ins, save, refusal. */
class RuleSetLibraryTest {

    @Test
    void savedSetIsFoundAndInvalidOnesAreRefused() throws Exception {
        MinecraftServer server = TestSession.get().server();
        // The house JSON from RuleSetEngineTest under a new id, so it does not clash with that
        // test's set.
        String json = RuleSetEngineTest.HOUSE.replace("\"test_house\"", "\"saved_house\"");
        assertEquals(List.of(), RuleSetLibrary.save(server, json));
        assertNotNull(RuleSetLibrary.get("saved_house"));
        assertFalse(RuleSetLibrary.isBuiltin("saved_house"));
        assertTrue(Files.exists(RuleSetLibrary.folder(server).resolve("saved_house.json")));

        // An invalid set, an invalid id and a built-in id are refused and nothing is stored.
        assertFalse(RuleSetLibrary.save(server, json.replace("\"saved_house\"", "\"bad_house\"")
                .replace("\"axis\":\"x\"", "\"axis\":\"q\"")).isEmpty());
        assertNull(RuleSetLibrary.get("bad_house"));
        assertFalse(RuleSetLibrary.save(server, json.replace("\"saved_house\"", "\"Bad House\"")).isEmpty());
        assertFalse(RuleSetLibrary.save(server, "{not json").isEmpty());
        // Saving under the built-in id cottage returns problems, and cottage is still reported as
        // built-in afterwards.
        List<String> builtin = RuleSetLibrary.save(server, json.replace("\"saved_house\"", "\"cottage\""));
        assertFalse(builtin.isEmpty());
        assertTrue(RuleSetLibrary.isBuiltin("cottage"));
    }

    @Test
    void everyBuiltinTerrainSetParses() throws Exception {
        // Called only for its effect of starting the session before any set is parsed.
        TestSession.get();
        for (String id : TerrainRuleSets.BUILTIN) {
            String path = "/data/architectblueprints/rulesets/" + id + ".json";
            try (InputStream in = getClass().getResourceAsStream(path)) {
                assertNotNull(in, path);
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertEquals("terrain", RuleSet.parse(text).kind(), id);
                assertEquals(id, TerrainRuleSet.parse(JsonParser.parseString(text).getAsJsonObject()).id);
            }
            assertNotNull(TerrainRuleSets.get(id), id);
            assertTrue(RuleSetLibrary.isBuiltin(id), id);
        }
    }
}
