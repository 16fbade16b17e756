/*
 * Describes, for each grammar operation name, the ordered list of fields the panel should show and
 * the kind of widget each one gets. The table is filled once in the static initialiser; a
 * LinkedHashMap keeps the operations in insertion order when iterated. Each Field pairs a key with
 * a FieldType and, for the choice kinds, its option list. modules() supplies the names offered for
 * module fields, with a fallback when none are registered.
 */
package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.grammar.GrammarModules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of each grammar operation, in display order. Field kinds decide which
 * widget the panel gives a field, so an enum never shows up as a text box.
 */
final class OpSchema {
    /** Which widget a field becomes, and how its payload value is read back. */
    enum FieldType { EXPR, CHOICE_EXPR, EXPR_LIST3, RULE, ENUM, MODULE, BOOL, MATERIAL, FACES, PARTS, CASES, RULE_LIST, ARGS }

    /**
     * The option list is empty for plain kinds; for ENUM it is the full set of allowed answers,
     * for CHOICE_EXPR only suggestions.
     */
    record Field(String key, FieldType type, List<String> options) {
        static Field of(String key, FieldType type) {
            return new Field(key, type, List.of());
        }

        /**
         * An ENUM field only ever takes one of the given options.
         */
        static Field choice(String key, String... options) {
            return new Field(key, FieldType.ENUM, List.of(options));
        }

        /** A field you may answer with a word not on this list, as with any expression. */
        static Field suggest(String key, String... options) {
            // Example: box's front field offers north, east, south and west but still accepts any
            // expression.
            return new Field(key, FieldType.CHOICE_EXPR, List.of(options));
        }
    }

    /**
     * Seven face names, in the order they are offered.
     */
    static final List<String> FACES = List.of("front", "back", "left", "right", "side", "top", "bottom");

    /** Field schema per operation, in display order. */
    static final Map<String, List<Field>> OPS = new LinkedHashMap<>();

    static {
        // A single Field instance is reused by fill, frame, roof and module; records have final
        // components and List.of gives an unmodifiable list, so sharing it is harmless.
        Field priority = Field.of("priority", FieldType.EXPR);
        // size and at are each three expressions, one per axis.
        OPS.put("box", List.of(Field.of("size", FieldType.EXPR_LIST3), Field.of("at", FieldType.EXPR_LIST3),
            Field.suggest("front", "north", "east", "south", "west")));
        OPS.put("comp", List.of(Field.of("faces", FieldType.FACES), Field.suggest("corners", "front", "all"),
            Field.of("thickness", FieldType.EXPR)));
        // The axis here is an ENUM, so unlike box's front it cannot be answered with a free
        // expression.
        OPS.put("split", List.of(Field.choice("axis", "x", "y", "z"), Field.of("parts", FieldType.PARTS)));
        OPS.put("fill", List.of(Field.of("material", FieldType.MATERIAL),
            Field.choice("kind", "full", "log", "pane", "slab", "stair", "door"),
            Field.suggest("facing", "out", "in", "left", "right", "up", "down"),
            Field.choice("axis", "x", "y", "z"), Field.of("top", FieldType.BOOL), Field.of("flip", FieldType.BOOL),
            Field.of("state", FieldType.EXPR), Field.of("clear", FieldType.BOOL), priority));
        OPS.put("frame", List.of(Field.of("material", FieldType.MATERIAL), Field.of("sides", FieldType.EXPR),
            Field.of("width", FieldType.EXPR), priority));
        OPS.put("if", List.of(Field.of("cond", FieldType.EXPR), Field.of("then", FieldType.RULE),
            Field.of("else", FieldType.RULE)));
        OPS.put("case", List.of(Field.of("value", FieldType.EXPR), Field.of("cases", FieldType.CASES),
            Field.of("default", FieldType.RULE)));
        OPS.put("rule", List.of(Field.of("name", FieldType.RULE), Field.of("args", FieldType.ARGS)));
        // call has the same two fields as rule, a rule name and its arguments.
        OPS.put("call", List.of(Field.of("name", FieldType.RULE), Field.of("args", FieldType.ARGS)));
        OPS.put("stack", List.of(Field.of("rules", FieldType.RULE_LIST)));
        OPS.put("set", List.of(Field.of("vars", FieldType.ARGS)));
        OPS.put("translate", List.of(Field.of("by", FieldType.EXPR_LIST3)));
        OPS.put("offset", List.of(Field.of("by", FieldType.EXPR_LIST3)));
        OPS.put("inset", List.of(Field.of("left", FieldType.EXPR), Field.of("right", FieldType.EXPR),
            Field.of("bottom", FieldType.EXPR), Field.of("top", FieldType.EXPR), Field.of("front", FieldType.EXPR),
            Field.of("back", FieldType.EXPR)));
        OPS.put("rotate", List.of(Field.suggest("turns", "1", "2", "3")));
        OPS.put("roof", List.of(Field.suggest("type", "gable", "hip", "flat", "cone", "dome", "battlements", "none"),
            Field.of("overhang", FieldType.EXPR), Field.of("height", FieldType.EXPR),
            Field.suggest("detail", "stairs", "slabs", "blocks"),
            Field.suggest("ridge", "auto", "x", "z"), Field.of("material", FieldType.MATERIAL),
            Field.of("gable", FieldType.MATERIAL),
            priority));
        // Built with the constructor instead of Field.of, which gives the same empty option list.
        OPS.put("module", List.of(new Field("name", FieldType.MODULE, List.of()),
            Field.of("args", FieldType.ARGS), priority));
        // nil has an empty field list; an operation missing from the map makes get return null
        // instead.
        OPS.put("nil", List.of());
    }

    /** Names offered wherever a module is bound; falls back to two defaults when none are known. */
    static List<String> modules() {
        // Copied into a new list so the fallback check and the caller both work on their own copy.
        List<String> names = new ArrayList<>(GrammarModules.names());
        return names.isEmpty() ? List.of("window", "door") : names;
    }

    /**
     * Only static members; never instantiated.
     */
    private OpSchema() {}
}
