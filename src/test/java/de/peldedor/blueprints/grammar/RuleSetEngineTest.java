/*
 * Checks that a JSON rule set parses into a RuleSet and that GrammarEngine expands it into planned
 * blocks whose counts per role follow from the box size, the face split and the door condition. It
 * also checks that parse errors are gathered into a RuleSetException, each tagged with the path of
 * the bad field, and that a style's building params can override a choice parameter. Each test
 * builds its variant by text replacement on HOUSE.
 */
package de.peldedor.blueprints.grammar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** A building rule set of core ops, parsed by RuleSet and expanded by GrammarEngine. */
class RuleSetEngineTest {

    /**
     * Tests edit this text with String.replace, so substrings such as "axis":"x", "rule":"bay" and
     * "min":3,"max":40} must stay exactly as written, or the replacements no longer apply.
     */
    static final String HOUSE = """
        {"format":1,"id":"test_house","kind":"building","name":"Test house",
         "parameters":[{"id":"w","type":"int","default":9,"min":3,"max":40}],
         "materials":[{"id":"wall","default":"minecraft:stone"},{"id":"door","default":"minecraft:oak_door"},
                      {"id":"frame","default":"minecraft:oak_log"},{"id":"roof","default":"minecraft:oak_planks"}],
         "start":"house",
         "rules":{
           "house":[{"op":"box","size":["w",4,5],"front":"south"},{"op":"comp","faces":{"side":"facade","top":"roofR"}}],
           "facade":[{"op":"split","axis":"x","parts":[{"size":1,"rule":"corner"},{"size":"~2","repeat":true,"rule":"bay"},{"size":1,"rule":"corner"}]}],
           "corner":[{"op":"fill","material":"frame","kind":"log","axis":"y"}],
           "bay":[{"op":"if","cond":"isDoorBay","then":"doorBay","else":"wallR"}],
           "doorBay":[{"op":"fill","material":"door","kind":"door"}],
           "wallR":[{"op":"fill","material":"wall"}],
           "roofR":[{"op":"fill","material":"roof"}]
         }}""";

    @Test
    void splitAndFacesExpandIntoBlocks() throws RuleSetException {
        RuleSet set = RuleSet.parse(HOUSE);
        // With w = 7 the box is 7 wide, 4 high and 5 deep.
        List<PlannedBlock> blocks = GrammarEngine.generate(set, Map.of("w", 7), GenerationContext.preview());
        Map<String, Long> byRole = blocks.stream().collect(Collectors.groupingBy(PlannedBlock::role, Collectors.counting()));

        // The four side faces form a ring of walls 4 high around the 7 x 5 footprint; the roof
        // fills the top layer inside the ring.
        int ring = 2 * 7 + 2 * 3;
        // The 7 x 5 perimeter holds 2 * 7 + 2 * 3 = 20 cells, because the two short sides skip the
        // corner cells already counted by the long sides. At 4 high that gives 80 blocks across
        // the frame, wall and door roles.
        assertEquals(ring * 4, byRole.get("frame") + byRole.get("wall") + byRole.get("door"));
        // The inside of a 7 x 5 footprint is 5 x 3, which gives 15 roof blocks.
        assertEquals(5 * 3, byRole.get("roof"));
        // Each face is split into corner, bays, corner: 4 faces x 2 corner columns x 4 high.
        assertEquals(4 * 2 * 4, byRole.get("frame"));
        // Only the front face has a door bay: one column in its middle.
        List<PlannedBlock> doors = blocks.stream().filter(b -> b.role().equals("door")).toList();
        // Four door blocks make one column 4 high, and the matching dx and dz confirm that they
        // share a single column.
        assertEquals(4, doors.size());
        assertTrue(doors.stream().allMatch(b -> b.kind() == PlannedBlock.Kind.DOOR && b.dx() == doors.get(0).dx()
                && b.dz() == doors.get(0).dz()));
    }

    @Test
    void invalidSplitIsRefusedWithItsPath() {
        // Two faults are injected at once, an unknown axis "w" and a reference to the missing rule
        // "nobay". Both must be reported, so parsing has to collect errors rather than stop at the
        // first one.
        RuleSetException e = assertThrows(RuleSetException.class,
                () -> RuleSet.parse(HOUSE.replace("\"axis\":\"x\"", "\"axis\":\"w\"").replace("\"rule\":\"bay\"", "\"rule\":\"nobay\"")));
        assertTrue(e.errors().stream().anyMatch(s -> s.contains("axis")), e.errors().toString());
        assertTrue(e.errors().stream().anyMatch(s -> s.contains("nobay")), e.errors().toString());
    }

    @Test
    void styleOverrideOfAChoiceMatchesItsOption() throws RuleSetException {
        // Adds a choice parameter "roofs" with the string options "1" and "2" and the default "2".
        RuleSet house = RuleSet.parse(HOUSE.replace("\"min\":3,\"max\":40}",
                "\"min\":3,\"max\":40},{\"id\":\"roofs\",\"type\":\"choice\",\"options\":[\"1\",\"2\"],\"default\":\"2\"}"));
        RuleSet style = RuleSet.parse("""
            {"format":1,"id":"test_style","kind":"style","name":"Test style",
             "buildings":[{"id":"test_house","params":{"roofs":1}}]}""");
        // The style supplies roofs as the number 1, yet the resolved value is the option string
        // "1".
        assertEquals("1", house.resolveParams(style.style().buildings().get(0).params()).get("roofs"));
    }

    @Test
    void mistypedFieldsAreCollectedWithTheirPaths() {
        String style = """
            {"format":1,"id":"test_style","kind":"style","name":"Test style",
             "buildings":[{"id":"test_house","params":{"w":[7]}}]}""";
        // Maps each mistyped document to the path its error must name. The style case puts an
        // array where the int w belongs.
        Map<String, String> cases = Map.of(
                HOUSE.replace("\"format\":1", "\"format\":\"one\""), "format",
                HOUSE.replace("\"min\":3", "\"min\":\"three\""), "parameters[0].min",
                HOUSE.replace("\"max\":40", "\"max\":{}"), "parameters[0].max",
                style, "buildings[0].params.w",
                HOUSE.replace("\"name\":\"Test house\"", "\"name\":{\"en_us\":{}}"), "name.en_us");
        cases.forEach((json, path) -> {
            RuleSetException e = assertThrows(RuleSetException.class, () -> RuleSet.parse(json), path);
            // The error must begin with the path followed by a colon, for example
            // "parameters[0].min:".
            assertTrue(e.errors().stream().anyMatch(s -> s.startsWith(path + ":")), e.errors().toString());
        });
    }
}
