/*
 * Edits a grammar held as a Gson object in place: "rules" maps each rule name to an array of op
 * objects, and "start" names the entry rule. Which fields of an op name other rules is looked up
 * in OpSchema.OPS by the op's "op" string. collect reads those fields into Ref edges, and
 * replaceRefs rewrites or removes them when a rule is renamed or deleted. Editor positions are
 * kept apart under editor.layout; autoLayout fills them in only for rules that have none.
 */
package de.peldedor.blueprints.client.table;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON document model of a grammar under edit: rules hold op lists, ops reference rules.
 */
final class GraphModel {
    /**
     * The caller's object is kept and changed directly; nothing is copied.
     */
    final JsonObject json;

    GraphModel(JsonObject json) {
        this.json = json;
        // Missing keys get defaults: an empty rules object, and "Start" as the start rule.
        if (!json.has("rules")) {
            json.add("rules", new JsonObject());
        }
        if (!json.has("start")) {
            json.addProperty("start", "Start");
        }
    }

    JsonObject rules() {
        return json.getAsJsonObject("rules");
    }

    List<String> ruleNames() {
        return new ArrayList<>(rules().keySet());
    }

    JsonArray ops(String rule) {
        JsonElement e = rules().get(rule);
        // A missing or non-array rule yields a fresh array that is not stored, so changes to it
        // are not kept.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    String start() {
        return json.get("start").getAsString();
    }

    /**
     * Appends 2, 3 and so on until the name is free, so with "Wall" and "Wall2" taken it returns
     * "Wall3"; the new rule is registered with an empty op list before returning.
     */
    String newRuleName(String base) {
        String name = base;
        int i = 2;
        while (rules().has(name)) {
            name = base + i;
            i++;
        }
        rules().add(name, new JsonArray());
        return name;
    }

    /**
     * Removes the rule, then strips every reference to it from all remaining ops.
     */
    void deleteRule(String rule) {
        rules().remove(rule);
        for (String other : ruleNames()) {
            for (JsonElement op : ops(other)) {
                // A null target makes replaceRefs remove matching keys and drop matching list
                // entries instead of renaming them.
                replaceRefs(op.getAsJsonObject(), rule, null);
            }
        }
    }

    void renameRule(String from, String to) {
        // A rename onto itself, onto an existing rule or onto a blank name does nothing.
        if (from.equals(to) || rules().has(to) || to.isBlank()) {
            return;
        }
        // The rules object is rebuilt so the renamed entry keeps its place in the key order.
        JsonObject renamed = new JsonObject();
        for (Map.Entry<String, JsonElement> e : rules().entrySet()) {
            renamed.add(e.getKey().equals(from) ? to : e.getKey(), e.getValue());
        }
        json.add("rules", renamed);
        if (start().equals(from)) {
            json.addProperty("start", to);
        }
        for (String other : ruleNames()) {
            for (JsonElement op : ops(other)) {
                replaceRefs(op.getAsJsonObject(), from, to);
            }
        }
        // The old position is copied under the new name; the entry under the old name is left in
        // place.
        Map<String, int[]> layout = layout();
        if (layout.containsKey(from)) {
            setPosition(to, layout.get(from)[0], layout.get(from)[1]);
        }
    }

    // ---- Edges ----

    /** A relation between two rules: the referencing op plus the field that holds the name. */
    record Ref(String from, int op, String label, String to) {}

    /**
     * Edges follow the rule order of ruleNames and, within a rule, the op order, with the op's
     * index in its array.
     */
    List<Ref> refs() {
        List<Ref> refs = new ArrayList<>();
        for (String rule : ruleNames()) {
            JsonArray ops = ops(rule);
            for (int i = 0; i < ops.size(); i++) {
                collect(rule, i, ops.get(i).getAsJsonObject(), refs);
            }
        }
        return refs;
    }

    /**
     * Edge labels show where a name came from: the field key for a single rule field, the face
     * key, "#n" for a part's rule, "|n" for a part's between-rule, "=key" for a case, and "+n" for
     * a list entry, with n counted from 1.
     */
    private static void collect(String rule, int index, JsonObject op, List<Ref> out) {
        for (OpSchema.Field field : OpSchema.OPS.getOrDefault(str(op, "op"), List.of())) {
            switch (field.type()) {
                case RULE -> {
                    String target = str(op, field.key());
                    if (!target.isEmpty()) {
                        out.add(new Ref(rule, index, field.key(), target));
                    }
                }
                case FACES -> {
                    // Faces are always read from the "faces" key, whatever the field key is, and
                    // empty face values still make edges.
                    if (op.has("faces")) {
                        op.getAsJsonObject("faces").entrySet()
                                .forEach(e -> out.add(new Ref(rule, index, e.getKey(), e.getValue().getAsString())));
                    }
                }
                case PARTS -> {
                    if (op.has(field.key()) && op.get(field.key()).isJsonArray()) {
                        JsonArray parts = op.getAsJsonArray(field.key());
                        for (int p = 0; p < parts.size(); p++) {
                            JsonObject part = parts.get(p).getAsJsonObject();
                            String target = str(part, "rule");
                            if (!target.isEmpty()) {
                                out.add(new Ref(rule, index, "#" + (p + 1), target));
                            }
                            String between = str(part, "between");
                            if (!between.isEmpty()) {
                                out.add(new Ref(rule, index, "|" + (p + 1), between));
                            }
                        }
                    }
                }
                case CASES -> {
                    if (op.has(field.key()) && op.get(field.key()).isJsonObject()) {
                        // Cases mapped to an empty string are skipped and make no edge.
                        op.getAsJsonObject(field.key()).entrySet().stream()
                                .filter(e -> !e.getValue().getAsString().isEmpty())
                                .forEach(e -> out.add(new Ref(rule, index, "=" + e.getKey(),
                                        e.getValue().getAsString())));
                    }
                }
                case RULE_LIST -> {
                    if (op.has(field.key())) {
                        JsonArray list = op.getAsJsonArray(field.key());
                        for (int p = 0; p < list.size(); p++) {
                            // List entries make edges even when they are empty strings.
                            out.add(new Ref(rule, index, "+" + (p + 1), list.get(p).getAsString()));
                        }
                    }
                }
                default -> {}
            }
        }
    }

    /**
     * Each match is replaced by to, or removed when to is null.
     */
    private static void replaceRefs(JsonObject op, String from, String to) {
        for (OpSchema.Field field : OpSchema.OPS.getOrDefault(str(op, "op"), List.of())) {
            switch (field.type()) {
                case RULE -> {
                    if (from.equals(str(op, field.key()))) {
                        set(op, field.key(), to);
                    }
                }
                case FACES -> {
                    if (op.has("faces")) {
                        JsonObject faces = op.getAsJsonObject("faces");
                        // The key set is copied first because set can remove keys while the loop
                        // runs.
                        for (String face : new ArrayList<>(faces.keySet())) {
                            if (from.equals(faces.get(face).getAsString())) {
                                set(faces, face, to);
                            }
                        }
                    }
                }
                case PARTS -> {
                    if (op.has(field.key()) && op.get(field.key()).isJsonArray()) {
                        for (JsonElement part : op.getAsJsonArray(field.key())) {
                            for (String key : List.of("rule", "between")) {
                                if (from.equals(str(part.getAsJsonObject(), key))) {
                                    set(part.getAsJsonObject(), key, to);
                                }
                            }
                        }
                    }
                }
                case CASES -> {
                    if (op.has(field.key()) && op.get(field.key()).isJsonObject()) {
                        JsonObject cases = op.getAsJsonObject(field.key());
                        for (String key : new ArrayList<>(cases.keySet())) {
                            if (from.equals(cases.get(key).getAsString())) {
                                set(cases, key, to);
                            }
                        }
                    }
                }
                case RULE_LIST -> {
                    if (op.has(field.key())) {
                        JsonArray list = op.getAsJsonArray(field.key());
                        // A new array is built, so matching entries are renamed or, for a null
                        // target, left out.
                        JsonArray next = new JsonArray();
                        for (JsonElement e : list) {
                            if (!from.equals(e.getAsString())) {
                                next.add(e);
                            } else if (to != null) {
                                next.add(to);
                            }
                        }
                        op.add(field.key(), next);
                    }
                }
                default -> {}
            }
        }
    }

    // ---- Layout (cosmetic; stored under editor.layout) ----

    Map<String, int[]> layout() {
        // Each entry must be a two-element array of x and y; the returned map is a fresh copy, so
        // changing it does not write back.
        Map<String, int[]> result = new LinkedHashMap<>();
        if (json.has("editor") && json.getAsJsonObject("editor").has("layout")) {
            json.getAsJsonObject("editor").getAsJsonObject("layout").entrySet().forEach(e -> {
                JsonArray a = e.getValue().getAsJsonArray();
                result.put(e.getKey(), new int[] {a.get(0).getAsInt(), a.get(1).getAsInt()});
            });
        }
        return result;
    }

    void setPosition(String rule, int x, int y) {
        // The editor and layout objects are created on first use.
        if (!json.has("editor")) {
            json.add("editor", new JsonObject());
        }
        JsonObject editor = json.getAsJsonObject("editor");
        if (!editor.has("layout")) {
            editor.add("layout", new JsonObject());
        }
        JsonArray pos = new JsonArray();
        pos.add(x);
        pos.add(y);
        editor.getAsJsonObject("layout").add(rule, pos);
    }

    /**
     * Breadth-first columns from the start rule; unreached rules go one column past the deepest.
     * Keeps existing positions untouched.
     */
    void autoLayout() {
        // Positions already in layout are never moved; only rules without one are placed.
        Map<String, int[]> layout = layout();
        Map<String, Integer> depth = new LinkedHashMap<>();
        List<String> queue = new ArrayList<>();
        depth.put(start(), 0);
        queue.add(start());
        List<Ref> refs = refs();
        while (!queue.isEmpty()) {
            // Taking from the front makes this a breadth-first walk, so each rule gets the
            // shortest edge count from start.
            String rule = queue.remove(0);
            for (Ref ref : refs) {
                // The first discovery fixes a rule's depth, and references to names that are not
                // defined rules are ignored.
                if (ref.from().equals(rule) && !depth.containsKey(ref.to()) && rules().has(ref.to())) {
                    depth.put(ref.to(), depth.get(rule) + 1);
                    queue.add(ref.to());
                }
            }
        }
        Map<Integer, Integer> rowsPerColumn = new LinkedHashMap<>();
        for (String rule : ruleNames()) {
            if (layout.containsKey(rule)) {
                continue;
            }
            // Unreached rules go one column past the deepest reached one; the depth map is no
            // longer changed at this point, so they all share that column.
            int column = depth.getOrDefault(rule, depth.values().stream().max(Integer::compare).orElse(0) + 1);
            // Rows are counted per column among the rules placed in this call only; for example,
            // two new depth-1 rules land at (170, 0) and (170, 110).
            int row = rowsPerColumn.merge(column, 1, Integer::sum) - 1;
            setPosition(rule, column * 170, row * 110);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing or non-primitive value reads as an empty string.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static void set(JsonObject o, String key, String value) {
        // A null value removes the key instead of storing a JSON null.
        if (value == null) {
            o.remove(key);
        } else {
            o.add(key, new JsonPrimitive(value));
        }
    }
}
