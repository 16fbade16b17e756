/*
 * Registers the built-in ops, and each one is built in two phases. A parse method reads its JSON
 * once through ParseContext, recording errors, rule names and introduced variables. It returns an
 * Op lambda that the engine later calls with an Op.Step (a scope plus an environment) and a Run.
 * Block-writing ops resolve a BlockSpec once per step and call run.put for each selected cell,
 * with frames defaulting to a higher priority than fills. Ops that change the scope or environment
 * return a new Step built with Env.in or withArgs. Component, fill, frame and control-flow ops
 * return the incoming step unchanged and pass sub-scopes or the same step to run.rule.
 */
package de.peldedor.blueprints.grammar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.peldedor.blueprints.shape.PlannedBlock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The core op library: box (scope entry), fill, frame, comp (component faces), alignment splits,
 * control flow (rule calls, if, case, stack), set, translate, inset, rotate. Parsed by
 * {@link #registerAll} into {@link Ops}'s registry.
 */
public final class CoreOps {
    private CoreOps() {}

    /** A no-op terminal rule body (a rule's recursion floor). */
    static final Op NIL = (step, run) -> step;

    /** Filler blocks write below frame so frames win on tied cells. */
    static final int FILL_PRIORITY = 0;
    /** Frame blocks win any spatial tie. */
    static final int FRAME_PRIORITY = 10;

    /** Variable name for the current comp face region. */
    public static final String FACE_SCOPE = "_face";
    /** Variable name for the full box of the current comp piece. */
    public static final String BOX_SCOPE = "_box";

    /**
     * The face keys that comp accepts; "side" expands into four faces at run time.
     */
    private static final Set<String> FACES =
            Set.of("front", "back", "left", "right", "side", "top", "bottom");

    /**
     * Two pairs share a parser, rule/call and translate/offset, and split is parsed by SplitOp.
     */
    static void registerAll() {
        Ops.register("nil", (json, path, ctx) -> NIL);
        Ops.register("box", CoreOps::box);
        Ops.register("comp", CoreOps::comp);
        Ops.register("split", SplitOp::parse);
        Ops.register("fill", CoreOps::fill);
        Ops.register("frame", CoreOps::frame);
        Ops.register("if", CoreOps::ifOp);
        Ops.register("case", CoreOps::caseOp);
        Ops.register("rule", CoreOps::call);
        Ops.register("call", CoreOps::call);
        Ops.register("stack", CoreOps::stack);
        Ops.register("set", CoreOps::set);
        Ops.register("translate", CoreOps::translate);
        Ops.register("offset", CoreOps::translate);
        Ops.register("inset", CoreOps::inset);
        Ops.register("rotate", CoreOps::rotate);
    }

    // ---- scope entry ----

    private static Op box(JsonObject json, String path, ParseContext ctx) {
        // size is required, while at is optional and shifts the box's minimum corner.
        Expr[] size = vector(json, "size", path, ctx, true);
        Expr[] at = json.has("at") ? vector(json, "at", path, ctx, false) : null;
        Expr front = ctx.expr(json, "front", path, "south");
        return (step, run) -> {
            Env env = step.env();
            int sx = size[0].evalInt(env);
            int sy = size[1].evalInt(env);
            int sz = size[2].evalInt(env);
            Direction f = Direction.m_122402_(front.evalStr(env));
            // An unknown name, UP or DOWN falls back to SOUTH, so the box always gets a horizontal
            // front.
            if (f == null || f.m_122434_() == Direction.Axis.Y) f = Direction.SOUTH;
            // size is given relative to the front, with sx across and sz deep, so an east or west
            // front swaps them in the world footprint. For example, size [5,3,7] with front east
            // gives wx 7 and wz 5.
            boolean along = f.m_122434_() == Direction.Axis.Z;
            int wx = along ? sx : sz;
            int wz = along ? sz : sx;
            // Centres the footprint on x=0 and z=0 before adding at. With wx 7, -(6)/2 is -3, so x
            // runs from -3 to 3; with an even wx of 4, -(3)/2 truncates to -1, so x runs from -1
            // to 2. Y starts at at[1], or at 0 without at.
            int minX = -(wx - 1) / 2 + (at != null ? at[0].evalInt(env) : 0);
            int minY = at != null ? at[1].evalInt(env) : 0;
            int minZ = -(wz - 1) / 2 + (at != null ? at[2].evalInt(env) : 0);
            Scope world = Scope.box(new BlockPos(minX, minY, minZ), wx, sy, wz);
            // Re-anchor so the scope's axes follow the front face.
            Scope faceScope = world.face(f, false);
            // Takes the origin and axes from face(f, false) but the sizes from the requested sx,
            // sy and sz, so later ops see front-relative dimensions.
            Scope scope = new Scope(faceScope.origin(), sx, sy, sz, faceScope.ax(), faceScope.az());
            // checkScope receives the op's JSON path, so any complaint points back to this box.
            run.checkScope(scope, path);
            return new Op.Step(scope, env.in(scope));
        };
    }

    // ---- component faces ----

    private static Op comp(JsonObject json, String path, ParseContext ctx) {
        // When ctx.object yields null, the rule map stays empty and the op runs no face rules.
        JsonObject faces = ctx.object(json.get("faces"), path + ".faces");
        // Insertion-ordered so faces run in a fixed order.
        Map<String, String> rules = new LinkedHashMap<>();
        if (faces != null) {
            for (String face : faces.keySet()) {
                // Unknown face keys are reported and skipped, while the others are kept.
                if (!FACES.contains(face)) {
                    ctx.error(path + ".faces." + face, "unknown face (known: " + FACES + ")");
                    continue;
                }
                // A null rule name is still stored in the map, and face() skips it at run time.
                rules.put(face, ctx.rule(faces, face, path + ".faces", true));
            }
        }
        // Only the exact value "all" changes behaviour, so any other corners string acts like the
        // default.
        String corners = json.has("corners") ? ctx.string(json, "corners", path, false) : "front";
        boolean allCorners = "all".equals(corners);
        Expr thickness = ctx.expr(json, "thickness", path, 1.0);

        return (step, run) -> {
            Scope s = step.scope();
            Direction front = s.normal();
            // Thickness is clamped to at least 1. trim is 0 with corners "all" and t otherwise, so
            // it follows the wall thickness: with thickness 2, the left and right faces get a trim
            // of 2.
            int t = Math.max(1, thickness.evalInt(step.env()));
            int trim = allCorners ? 0 : t;
            // Faces run in JSON key order, not in the order of FACES.
            for (Map.Entry<String, String> e : rules.entrySet()) {
                switch (e.getKey()) {
                    case "front" -> face(run, step, e.getValue(), "front", s.face(front, 0, t));
                    case "back" -> face(run, step, e.getValue(), "back", s.face(front.m_122424_(), 0, t));
                    case "left" -> face(run, step, e.getValue(), "left", s.face(s.ax().m_122424_(), trim, t));
                    case "right" -> face(run, step, e.getValue(), "right", s.face(s.ax(), trim, t));
                    case "side" -> {
                        // front/back full-width; left/right trimmed at the corners unless corners is "all".
                        face(run, step, e.getValue(), "front", s.face(front, 0, t));
                        face(run, step, e.getValue(), "right", s.face(s.ax(), trim, t));
                        face(run, step, e.getValue(), "back", s.face(front.m_122424_(), 0, t));
                        face(run, step, e.getValue(), "left", s.face(s.ax().m_122424_(), trim, t));
                    }
                    // Top and bottom use the whole top or bottom region and ignore both thickness
                    // and trim.
                    case "top" -> face(run, step, e.getValue(), "top", s.top());
                    case "bottom" -> face(run, step, e.getValue(), "bottom", s.bottom());
                    // Never reached, because only FACES keys enter the map and each of them has a
                    // case.
                    default -> {}
                }
            }
            // Returns the incoming step, so scope changes made inside the face rules do not reach
            // the caller.
            return step;
        };
    }

    private static void face(GrammarEngine.Run run, Op.Step step, @Nullable String rule,
            String name, Scope scope) {
        if (rule == null) return;
        // The face rule gets the face scope as its geometry, plus three bindings: face (the name,
        // which is "left" and so on even inside side), _face (the face scope) and _box (the whole
        // piece's scope).
        Env env = step.env().in(scope)
                .with("face", name)
                .with(FACE_SCOPE, scope)
                .with(BOX_SCOPE, step.scope());
        run.rule(rule, new Op.Step(scope, env));
    }

    // ---- fill / frame ----

    private static Op fill(JsonObject json, String path, ParseContext ctx) {
        // A clear spec resolves to null, so fill then writes null into every cell.
        BlockSpec spec = BlockSpec.parse(json, path, ctx);
        Expr priority = Ops.priority(json, path, ctx, FILL_PRIORITY);
        return (step, run) -> {
            Scope s = step.scope();
            int p = priority.evalInt(step.env());
            // Resolved once per step and reused for every cell.
            PlannedBlock block = spec.resolve(step);
            // Every cell of the scope gets one write, so a 5×4×3 scope makes 60 puts.
            for (int y = 0; y < s.sy(); y++) {
                for (int z = 0; z < s.sz(); z++) {
                    for (int x = 0; x < s.sx(); x++) {
                        run.put(s.at(x, y, z), block, p);
                    }
                }
            }
            return step;
        };
    }

    /** The outer shell ring of the scope; {@code sides} selects lrtb sides (default all four). */
    private static Op frame(JsonObject json, String path, ParseContext ctx) {
        BlockSpec spec = BlockSpec.parse(json, path, ctx);
        Expr priority = Ops.priority(json, path, ctx, FRAME_PRIORITY);
        Expr width = ctx.expr(json, "width", path, 1.0);
        // A missing sides key means all four sides, and a null from ctx.string also falls back to
        // lrtb. Letters are found anywhere in the string, so their order and any other characters
        // have no effect.
        String sides = json.has("sides") ? ctx.string(json, "sides", path, false) : "lrtb";
        String finalSides = sides == null ? "lrtb" : sides;
        return (step, run) -> {
            Scope s = step.scope();
            // Width is clamped to at least 1.
            int w = Math.max(1, width.evalInt(step.env()));
            int p = priority.evalInt(step.env());
            PlannedBlock block = spec.resolve(step);
            for (int y = 0; y < s.sy(); y++) {
                for (int x = 0; x < s.sx(); x++) {
                    // A column counts as border when it lies within w of a selected edge: l and r
                    // test x against the ends, and b and t test y. For example, sx 5, sy 4, w 1
                    // and sides lrtb select x 0 and 4 and y 0 and 3, leaving a 3×2 opening.
                    boolean border = (finalSides.indexOf('l') >= 0 && x < w)
                            || (finalSides.indexOf('r') >= 0 && x >= s.sx() - w)
                            || (finalSides.indexOf('b') >= 0 && y < w)
                            || (finalSides.indexOf('t') >= 0 && y >= s.sy() - w);
                    if (border) {
                        // Each border column is written through the full depth sz.
                        for (int z = 0; z < s.sz(); z++) {
                            run.put(s.at(x, y, z), block, p);
                        }
                    }
                }
            }
            return step;
        };
    }

    // ---- control flow ----

    private static Op ifOp(JsonObject json, String path, ParseContext ctx) {
        Expr cond = ctx.expr(json.get("cond"), path + ".cond");
        // Both branches are optional, and a null branch means nothing runs for that outcome.
        String then = ctx.rule(json, "then", path, false);
        String otherwise = ctx.rule(json, "else", path, false);
        return (step, run) -> {
            String rule = cond.evalBool(step.env()) ? then : otherwise;
            // The chosen rule runs on the same step, and the op returns the incoming step whatever
            // the rule does.
            if (rule != null) run.rule(rule, step);
            return step;
        };
    }

    private static Op caseOp(JsonObject json, String path, ParseContext ctx) {
        Expr value = ctx.expr(json.get("value"), path + ".value");
        JsonObject cases = ctx.object(json.get("cases"), path + ".cases");
        Map<String, String> rules = new LinkedHashMap<>();
        if (cases != null) {
            for (String key : cases.keySet()) {
                rules.put(key, ctx.rule(cases, key, path + ".cases", true));
            }
        }
        String fallback = ctx.rule(json, "default", path, false);
        return (step, run) -> {
            // The value is looked up as a string among the case keys. When nothing matches,
            // default runs, and with no default nothing runs.
            String rule = rules.getOrDefault(value.evalStr(step.env()), fallback);
            if (rule != null) run.rule(rule, step);
            return step;
        };
    }

    /** Invokes the named rule with optional args; registered as both "rule" and "call". */
    private static Op call(JsonObject json, String path, ParseContext ctx) {
        // name is required. The args are evaluated at run time against the caller's env and bound
        // in a child env, so the rule sees them as variables while keeping the caller's scope.
        String name = ctx.rule(json, "name", path, true);
        Map<String, Expr> args = args(json, path, ctx);
        return (step, run) -> {
            if (name != null) {
                run.rule(name, new Op.Step(step.scope(), withArgs(step.env(), args)));
            }
            return step;
        };
    }

    private static Op stack(JsonObject json, String path, ParseContext ctx) {
        // Each entry has to be a JSON primitive naming a rule, and ruleRefs keeps the first path
        // where each name appears. Any other entry is reported and left out.
        JsonArray list = ctx.array(json.get("rules"), path + ".rules");
        List<String> rules = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JsonElement e = list.get(i);
                if (e.isJsonPrimitive()) {
                    rules.add(e.getAsString());
                    ctx.ruleRefs.putIfAbsent(e.getAsString(), path + ".rules[" + i + "]");
                } else {
                    ctx.error(path + ".rules[" + i + "]", "expected a rule name");
                }
            }
        }
        return (step, run) -> {
            // Every rule receives the same incoming step, so the rules share one scope and env and
            // never see one another's scope changes.
            rules.forEach(r -> run.rule(r, step));
            return step;
        };
    }

    // ---- scope/env ops ----

    private static Op set(JsonObject json, String path, ParseContext ctx) {
        // vars keep JSON order, and each name is registered with ctx.introduce at parse time.
        Map<String, Expr> vars = new LinkedHashMap<>();
        JsonObject obj = ctx.object(json.get("vars"), path + ".vars");
        if (obj != null) {
            for (String key : obj.keySet()) {
                vars.put(key, ctx.expr(obj.get(key), path + ".vars." + key));
                ctx.introduce(key);
            }
        }
        // Keeps the scope and returns a child env holding the evaluated vars.
        return (step, run) -> new Op.Step(step.scope(), withArgs(step.env(), vars));
    }

    private static Op translate(JsonObject json, String path, ParseContext ctx) {
        // by is required. The new origin is s.at of the evaluated vector, so the offset is in
        // local coordinates, as in fill, while size and axes stay the same.
        Expr[] v = vector(json, "by", path, ctx, true);
        return (step, run) -> {
            Scope s = step.scope();
            Env env = step.env();
            Scope moved = new Scope(s.at(v[0].evalInt(env), v[1].evalInt(env), v[2].evalInt(env)),
                    s.sx(), s.sy(), s.sz(), s.ax(), s.az());
            return new Op.Step(moved, env.in(moved));
        };
    }

    /**
     * Each side defaults to 0. Left, bottom and front move the start, and each axis shrinks by
     * both of its sides. For example, sx 10 with left 2 and right 1 starts at local x 2 with a
     * width of 7.
     */
    private static Op inset(JsonObject json, String path, ParseContext ctx) {
        Expr left = ctx.expr(json, "left", path, 0.0);
        Expr right = ctx.expr(json, "right", path, 0.0);
        Expr bottom = ctx.expr(json, "bottom", path, 0.0);
        Expr top = ctx.expr(json, "top", path, 0.0);
        Expr front = ctx.expr(json, "front", path, 0.0);
        Expr back = ctx.expr(json, "back", path, 0.0);
        return (step, run) -> {
            Scope s = step.scope();
            Env env = step.env();
            int l = left.evalInt(env);
            int b = bottom.evalInt(env);
            int f = front.evalInt(env);
            Scope inner = s.sub(l, b, f,
                    s.sx() - l - right.evalInt(env),
                    s.sy() - b - top.evalInt(env),
                    s.sz() - f - back.evalInt(env));
            return new Op.Step(inner, env.in(inner));
        };
    }

    /** Turns the scope by quarter turns about the vertical axis. */
    private static Op rotate(JsonObject json, String path, ParseContext ctx) {
        // turns defaults to 1 and is reduced with floorMod, so -1 becomes 3 and 5 becomes 1.
        Expr turns = ctx.expr(json, "turns", path, 1.0);
        return (step, run) -> {
            Scope s = step.scope();
            int n = Math.floorMod(turns.evalInt(step.env()), 4);
            Scope r = s;
            for (int i = 0; i < n; i++) {
                // Each quarter turn takes the local corner (sx-1, 0, 0) as the new origin and
                // swaps sx with sz. The old az becomes the new ax and the m_122424_ of the old ax
                // becomes the new az, while sy is unchanged. For example, a 4×3×6 scope becomes
                // 6×3×4 after one turn.
                BlockPos origin = r.at(r.sx() - 1, 0, 0);
                r = new Scope(origin, r.sz(), r.sy(), r.sx(), r.az(), r.ax().m_122424_());
            }
            return new Op.Step(r, step.env().in(r));
        };
    }

    // ---- shared parse helpers ----

    static Map<String, Expr> args(JsonObject json, String path, ParseContext ctx) {
        // Without args the map stays empty, which lets withArgs return the env unchanged. Each arg
        // name is also registered with ctx.introduce.
        Map<String, Expr> args = new LinkedHashMap<>();
        if (json.has("args")) {
            JsonObject obj = ctx.object(json.get("args"), path + ".args");
            if (obj != null) {
                for (String key : obj.keySet()) {
                    args.put(key, ctx.expr(obj.get(key), path + ".args." + key));
                    ctx.introduce(key);
                }
            }
        }
        return args;
    }

    /** Evaluates arg expressions against {@code env}; returns {@code env} outright when empty. */
    static Env withArgs(Env env, Map<String, Expr> args) {
        if (args.isEmpty()) return env;
        Map<String, Object> values = new LinkedHashMap<>();
        // Every value is evaluated against the caller's env, so an arg that refers to another
        // arg's name sees the outer value, not the new one.
        args.forEach((k, e) -> values.put(k, e.eval(env)));
        return env.with(values);
    }

    /** A literal or expression [x, y, z] triple; {@code required} errors on its absence. */
    static Expr[] vector(JsonObject json, String key, String path, ParseContext ctx, boolean required) {
        // Three zero constants are returned on any error, so callers can always index 0 to 2.
        Expr[] v = {Expr.constant(0.0), Expr.constant(0.0), Expr.constant(0.0)};
        JsonElement e = json.get(key);
        if (e == null) {
            if (required) ctx.error(path + "." + key, "missing [x, y, z]");
            return v;
        }
        JsonArray arr = ctx.array(e, path + "." + key);
        // A non-array value or an array of the wrong length is reported and gives the zero vector.
        if (arr == null || arr.size() != 3) {
            ctx.error(path + "." + key, "expected [x, y, z]");
            return v;
        }
        for (int i = 0; i < 3; i++) {
            v[i] = ctx.expr(arr.get(i), path + "." + key + "[" + i + "]");
        }
        return v;
    }
}
