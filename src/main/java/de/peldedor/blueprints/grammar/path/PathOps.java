/*
 * Parses each path op's JSON fields into expressions and returns an op whose lambda later writes
 * the evaluated, clamped values into a shared PathRules object. Most ops overwrite scalar fields,
 * so a later passing op replaces what an earlier one set. Band and interval append to lists
 * instead. Every op leaves grammar steps untouched and acts only through contribute, and
 * register() binds eight op names to these parsers.
 */
package de.peldedor.blueprints.grammar.path;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.peldedor.blueprints.grammar.Expr;
import de.peldedor.blueprints.grammar.GrammarEngine;
import de.peldedor.blueprints.grammar.Op;
import de.peldedor.blueprints.grammar.Ops;
import de.peldedor.blueprints.grammar.ParseContext;
import de.peldedor.blueprints.path.PathRules;
import de.peldedor.blueprints.path.PathStyle;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Vocabulary for {@link PathRules}: primary rules choose what to give a route
 * ({@code walkway}, {@code band}, {@code slope}, {@code bridge}, {@code tunnel})
 * and append ornament ({@code interval}, {@code junction}, {@code verge}).
 */
public final class PathOps {

    private PathOps() {
    }

    /** Structural path op: only contributes to {@link PathRules}. */
    public interface PathOp extends Op {
        /**
         * Parsed from the optional 'if' field, defaulting to true.
         */
        Expr condition();

        /**
         * Writes into a PathRules instance that several ops share: scalar fields are overwritten,
         * while bands and intervals are appended.
         */
        void contribute(PathRules rules, Expr.Vars vars);

        @Override
        default Step apply(Step step, GrammarEngine.Run run) {
            return step;
        }
    }

    /**
     * Pairs the parsed condition with a lambda that captures the parsed expressions; every parser
     * below returns one.
     */
    private record Simple(Expr condition, BiConsumer<PathRules, Expr.Vars> body) implements PathOp {
        @Override
        public void contribute(PathRules rules, Expr.Vars vars) {
            body.accept(rules, vars);
        }
    }

    /**
     * Each op name maps to the parser method of the same name in this class.
     */
    public static void register() {
        Ops.register("walkway", PathOps::walkway);
        Ops.register("band", PathOps::band);
        Ops.register("slope", PathOps::slope);
        Ops.register("bridge", PathOps::bridge);
        Ops.register("tunnel", PathOps::tunnel);
        Ops.register("interval", PathOps::interval);
        Ops.register("junction", PathOps::junction);
        Ops.register("verge", PathOps::verge);
    }

    // ---------------------------------------------------------------- parsing

    private static Expr cond(JsonObject json, String path, ParseContext ctx) {
        // An op without 'if' gets a true condition.
        return ctx.expr(json, "if", path, true);
    }

    /** Optional slot read: an absent field yields the caller's fallback. */
    private static @Nullable String slot(JsonObject json, String field, String path, ParseContext ctx,
                                         @Nullable String fallback) {
        if (!json.has(field)) return fallback;
        // A present field's result goes back as is, even when null; this is why several lambdas
        // repeat their default with a null check.
        return ctx.string(json, field, path, false);
    }

    private static Op walkway(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr width = ctx.expr(json, "width", path, 3.0);
        String surface = slot(json, "material", path, ctx, "surface");
        String surface2 = slot(json, "material2", path, ctx, null);
        Expr mix = ctx.expr(json, "mix", path, 0.0);
        return new Simple(cond, (r, v) -> {
            // Width is kept between 1 and PathStyle.MAX_WIDTH.
            r.walkWidth = clamp(width.evalInt(v), 1, PathStyle.MAX_WIDTH);
            r.walkSlot = surface == null ? "surface" : surface;
            // The second surface stays null unless 'material2' is given, and mix is its share as a
            // percentage from 0 to 100.
            r.walkSlot2 = surface2;
            r.walkPercent = clamp(mix.evalInt(v), 0, 100);
        });
    }

    private static Op band(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr width = ctx.expr(json, "width", path, 1.0);
        String surface = slot(json, "material", path, ctx, null);
        String surface2 = slot(json, "material2", path, ctx, null);
        Expr mix = ctx.expr(json, "mix", path, 0.0);
        Expr raise = ctx.expr(json, "raise", path, 0.0);
        String raiseMat = slot(json, "raiseMaterial", path, ctx, null);
        Expr plants = ctx.expr(json, "plants", path, 0.0);
        String plant = slot(json, "plant", path, ctx, null);
        return new Simple(cond, (r, v) -> {
            // A width of 0 or below skips the band entirely, and at most six bands are kept. For
            // example, width 7 clamps to 4 and is added only while fewer than six bands exist.
            int w = clamp(width.evalInt(v), 0, 4);
            if (w > 0 && r.bands.size() < 6) {
                // raise is kept within 0 to 2 and plants within 0 to 100; slot names without a
                // field stay null.
                r.bands.add(new PathRules.Band(
                        surface, surface2, clamp(mix.evalInt(v), 0, 100), w,
                        clamp(raise.evalInt(v), 0, 2), clamp(plants.evalInt(v), 0, 100), raiseMat, plant));
            }
        });
    }

    private static Op slope(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr mode = ctx.expr(json, "mode", path, "smooth");
        Expr maxSlope = ctx.expr(json, "maxSlope", path, 2.0);
        Expr stairs = ctx.expr(json, "stairs", path, true);
        Expr clearance = ctx.expr(json, "clearance", path, 3.0);
        Expr fill = ctx.expr(json, "fill", path, true);
        String support = slot(json, "fillMaterial", path, ctx, "support");
        Expr fillDepth = ctx.expr(json, "fillDepth", path, 6.0);
        Expr blend = ctx.expr(json, "blend", path, 4.0);
        Expr curve = ctx.expr(json, "curve", path, 50.0);
        return new Simple(cond, (r, v) -> {
            // Lower-cased first; anything other than 'follow' or 'level', including 'smooth' and
            // misspellings, gives SMOOTH.
            String m = mode.evalStr(v).toLowerCase(Locale.ROOT);
            r.terrain = switch (m) {
                case "follow" -> PathStyle.Terrain.FOLLOW;
                case "level" -> PathStyle.Terrain.LEVEL;
                default -> PathStyle.Terrain.SMOOTH;
            };
            // Clamp ranges: maxSlope 1 to 4, clearance 0 to 6, fillDepth 0 to 12, blend 0 to 24
            // and curve 0 to 100.
            r.maxSlope = clamp(maxSlope.evalInt(v), 1, 4);
            r.slopeBlocks = stairs.evalBool(v);
            r.clearance = clamp(clearance.evalInt(v), 0, 6);
            r.fillBelow = fill.evalBool(v);
            r.supportSlot = support == null ? "support" : support;
            r.fillDepth = clamp(fillDepth.evalInt(v), 0, 12);
            r.blend = clamp(blend.evalInt(v), 0, 24);
            r.curveSmoothing = clamp(curve.evalInt(v), 0, 100);
        });
    }

    private static Op bridge(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr enabled = ctx.expr(json, "enabled", path, true);
        String deck = slot(json, "deck", path, ctx, "deck");
        String rail = slot(json, "railing", path, ctx, "railing");
        String pillar = slot(json, "pillar", path, ctx, "pillar");
        // Read from the JSON field 'spacing' and stored as pillarSpacing, kept between 2 and 16.
        Expr pillarEvery = ctx.expr(json, "spacing", path, 6.0);
        Expr minGap = ctx.expr(json, "minGap", path, 2.0);
        return new Simple(cond, (r, v) -> {
            r.bridges = enabled.evalBool(v);
            r.deckSlot = deck == null ? "deck" : deck;
            // Unlike deck and pillar, a null railing read stays null.
            r.railingSlot = rail;
            r.pillarSlot = pillar == null ? "pillar" : pillar;
            r.pillarSpacing = clamp(pillarEvery.evalInt(v), 2, 16);
            r.bridgeMinGap = clamp(minGap.evalInt(v), 1, 8);
        });
    }

    private static Op tunnel(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr enabled = ctx.expr(json, "enabled", path, true);
        String lining = slot(json, "lining", path, ctx, "lining");
        return new Simple(cond, (r, v) -> {
            // The lining slot falls back to 'lining' only after a null read; an absent field
            // already gave it.
            r.tunnels = enabled.evalBool(v);
            r.liningSlot = lining == null ? "lining" : lining;
        });
    }

    private static Op interval(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        // The module is read as required. An unknown name is reported through ctx.error, but
        // parsing continues and the op is still built.
        String module = ctx.string(json, "module", path, true);
        if (module != null && !PathRules.MODULES.contains(module)) {
            ctx.error(path + ".module", "unknown path module '" + module + "' (known: " + PathRules.MODULES + ")");
        }
        Expr every = ctx.expr(json, "every", path, 12.0);
        // Without 'offset', the lambda uses half the interval instead.
        Expr offset = json.has("offset") ? ctx.expr(json.get("offset"), path + ".offset") : null;
        Expr side = ctx.expr(json, "side", path, "alternate");
        Map<String, Expr> args = new LinkedHashMap<>();
        if (json.has("args")) {
            // Each args entry becomes an expression, kept in JSON order. When ctx.object yields
            // null, no args are added.
            JsonObject object = ctx.object(json.get("args"), path + ".args");
            if (object != null)
                for (Map.Entry<String, JsonElement> entry : object.entrySet())
                    args.put(entry.getKey(), ctx.expr(entry.getValue(), path + ".args." + entry.getKey()));
        }
        return new Simple(cond, (r, v) -> {
            // A null module or an every of 0 or below makes this op add nothing. Positive values
            // clamp to 2 to 256, so every 1 becomes 2. The default offset is n / 2, e.g. every 12
            // gives offset 6, and an explicit negative offset becomes 0.
            int n = every.evalInt(v);
            if (module == null || n <= 0) return;
            n = clamp(n, 2, 256);
            int off = offset == null ? n / 2 : Math.max(0, offset.evalInt(v));
            Map<String, Object> values = new LinkedHashMap<>();
            // Args are evaluated on each contribute; e.g. 3.0 is stored as Integer 3, while 2.5
            // stays a Double and non-numbers pass through.
            args.forEach((k, expr) -> {
                Object value = expr.eval(v);
                // integral doubles are stored as Integer
                values.put(k, value instanceof Double d && d == Math.rint(d) ? (int) (double) d : value);
            });
            // Each passing interval op appends one entry, with no cap on the count.
            r.intervals.add(new PathRules.Interval(module, n, off, sides(side.evalStr(v)), values));
        });
    }

    private static Op junction(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr plaza = ctx.expr(json, "plaza", path, true);
        Expr radius = ctx.expr(json, "radius", path, 3.0);
        String border = slot(json, "border", path, ctx, null);
        Expr signposts = ctx.expr(json, "signposts", path, true);
        String post = slot(json, "post", path, ctx, "post");
        String wood = slot(json, "wood", path, ctx, null);
        return new Simple(cond, (r, v) -> {
            r.plazas = plaza.evalBool(v);
            // Plaza radius is kept between 2 and 8. The border and wood slots stay null when
            // absent, while the post slot defaults to 'post'.
            r.plazaRadius = clamp(radius.evalInt(v), 2, 8);
            r.plazaBorderSlot = border;
            r.signposts = signposts.evalBool(v);
            r.postSlot = post == null ? "post" : post;
            r.wood = wood;
        });
    }

    private static Op verge(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr flowers = ctx.expr(json, "flowers", path, true);
        // Only sets whether flower borders are placed; the default is true.
        return new Simple(cond, (r, v) -> r.flowerBorders = flowers.evalBool(v));
    }

    static PathStyle.Sides sides(String text) {
        // Matching ignores case, and any other text, including 'alternate', gives ALTERNATE.
        return switch (text.toLowerCase(Locale.ROOT)) {
            case "left" -> PathStyle.Sides.LEFT;
            case "right" -> PathStyle.Sides.RIGHT;
            case "both" -> PathStyle.Sides.BOTH;
            default -> PathStyle.Sides.ALTERNATE;
        };
    }

    private static int clamp(int value, int min, int max) {
        // Bounds value to min..max, e.g. clamp(300, 2, 256) = 256.
        return Math.max(min, Math.min(max, value));
    }
}
