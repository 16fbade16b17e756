/*
 * Compiles a path network's fence rule-set into a FenceRules object and parses the JSON fence ops
 * that rule-set contains. register() binds op names to the parsers here. Each parser reads its
 * JSON fields into expressions once and returns a Simple whose lambda evaluates them later.
 * compile() first fills the material slots, then runs the start rule's ops in order against one
 * shared FenceRules. A later op that passes its condition therefore overwrites the fields an
 * earlier op set. problems() reuses compile with empty inputs to find slots that are referenced
 * but never declared.
 */
package de.peldedor.blueprints.grammar.path;

import com.google.gson.JsonObject;

import de.peldedor.blueprints.grammar.Expr;
import de.peldedor.blueprints.grammar.GrammarEngine;
import de.peldedor.blueprints.grammar.Op;
import de.peldedor.blueprints.grammar.Ops;
import de.peldedor.blueprints.grammar.ParseContext;
import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.path.FenceRules;
import de.peldedor.blueprints.path.PathNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class FenceRuleSets {

    private FenceRuleSets() {
    }

    /** Structural fence op: only contributes to {@link FenceRules}. */
    public interface FenceOp extends Op {
        /**
         * Checked by compile before contribute; when it evaluates false the op leaves the rules
         * untouched.
         */
        Expr condition();

        /**
         * Writes this op's evaluated settings into a FenceRules instance that every op in the
         * start rule shares.
         */
        void contribute(FenceRules rules, Expr.Vars vars);

        @Override
        default Step apply(Step step, GrammarEngine.Run run) {
            return step;
        }
    }

    /**
     * Pairs the parsed condition with a lambda that captures the parsed expressions; every parser
     * below returns one.
     */
    private record Simple(Expr condition, BiConsumer<FenceRules, Expr.Vars> body) implements FenceOp {
        @Override
        public void contribute(FenceRules rules, Expr.Vars vars) {
            body.accept(rules, vars);
        }
    }

    /**
     * Compared against RuleSet.kind() in rulesFor to decide between compiling and the oak
     * fallback.
     */
    public static final String KIND = "fence";

    /**
     * Each op name maps to the parser method of the same name in this class.
     */
    public static void register() {
        Ops.register("fence", FenceRuleSets::fence);
        Ops.register("posts", FenceRuleSets::posts);
        Ops.register("towers", FenceRuleSets::towers);
        Ops.register("gates", FenceRuleSets::gates);
        Ops.register("steps", FenceRuleSets::steps);
        Ops.register("overgrowth", FenceRuleSets::overgrowth);
    }

    /**
     * Compile a {@link PathNetwork}'s fence rules into a {@link FenceRules}: the attached
     * rule-set's ops are evaluated against the network's own parameters, material
     * overrides and style palette; an absent, unknown or non-fence rule-set falls back
     * to plain oak fencing.
     */
    public static FenceRules rulesFor(PathNetwork network) {
        if (network.ruleSet != null) {
            RuleSet rs = RuleSetLibrary.get(network.ruleSet);
            if (rs != null && KIND.equals(rs.kind())) {
                RuleSet style = network.styleSet != null ? RuleSetLibrary.get(network.styleSet) : null;
                return compile(rs, network.params, network.materialOverrides, style);
            }
        }
        // Only materials and height are set here; every other field keeps whatever a fresh
        // FenceRules starts with.
        FenceRules fallback = new FenceRules();
        fallback.materials.put("body", new ResourceLocation("minecraft", "oak_fence"));
        fallback.materials.put("post", new ResourceLocation("minecraft", "oak_fence"));
        fallback.materials.put("gate", new ResourceLocation("minecraft", "oak_fence_gate"));
        fallback.height = 1;
        return fallback;
    }

    public static FenceRules compile(RuleSet ruleSet, Map<String, Object> params,
                                     Map<String, ResourceLocation> overrides, @Nullable RuleSet styleSet) {
        // The rule-set resolves the given parameters, and vars is a lookup into that resolved map,
        // so expressions never see the raw params.
        Map<String, Object> resolved = ruleSet.resolveParams(params);
        Expr.Vars vars = resolved::get;
        FenceRules rules = new FenceRules();

        // A missing style set, or one without a style, gives an empty palette, so lookups fall
        // through to the slot defaults.
        Map<String, ResourceLocation> palette = styleSet != null && styleSet.style() != null
                ? styleSet.style().palette() : Map.of();
        // Each declared slot takes the first registered block among override, palette entry and
        // slot default. The default is stored even when it is not a registered block. For example,
        // an override naming an unknown id with no palette entry leaves the default.
        for (RuleSet.MaterialSlot slot : ruleSet.materials().values()) {
            ResourceLocation mat = overrides.get(slot.id());
            if (!isBlock(mat)) mat = palette.get(slot.id());
            if (!isBlock(mat)) mat = slot.defaultBlock();
            rules.materials.put(slot.id(), mat);
        }

        // A missing start rule, or one with no body, yields rules that hold only the materials.
        List<Op> body = ruleSet.start() == null ? null : ruleSet.rule(ruleSet.start());
        for (Op op : body == null ? List.<Op>of() : body) {
            // Ops of other kinds are skipped. Fence ops run in list order, so if two passing fence
            // ops set the same field, the later value wins.
            if (op instanceof FenceOp fenceOp && fenceOp.condition().evalBool(vars)) {
                fenceOp.contribute(rules, vars);
            }
        }
        return rules;
    }

    /**
     * Lists the material slots the compiled rules use but the rule-set does not
     * declare.
     */
    public static List<String> problems(RuleSet ruleSet) {
        // Compiles with no parameters, overrides or style, so conditions see only what
        // resolveParams derives from an empty map.
        FenceRules rules = compile(ruleSet, Map.of(), Map.of(), null);
        // Body and gate slots are always checked, optional slots only when set, and the tower slot
        // only when towers ended up enabled.
        List<String> used = new ArrayList<>(List.of(rules.bodySlot, rules.gateSlot));
        for (String s : new String[] {rules.bodySlot2, rules.baseSlot, rules.capSlot, rules.postSlot, rules.postCapSlot}) {
            if (s != null) used.add(s);
        }
        if (rules.towers) {
            used.add(rules.towerSlot);
        }
        List<String> problems = new ArrayList<>();
        // A slot counts as declared only if compile put it into materials, which it does for each
        // of the rule-set's material slots. A slot used twice, such as body and post both named
        // 'body', is reported twice.
        for (String slot : used) {
            if (!rules.materials.containsKey(slot)) {
                problems.add(ruleSet.id() + ": material slot '" + slot + "' is used but not declared");
            }
        }
        return problems;
    }

    private static boolean isBlock(@Nullable ResourceLocation id) {
        // Null and ids missing from the Forge block registry both count as absent, so compile
        // moves on to its next candidate.
        return id != null && ForgeRegistries.BLOCKS.containsKey(id);
    }

    // ---------------------------------------------------------------- parsing

    private static Expr cond(JsonObject json, String path, ParseContext ctx) {
        // The optional 'if' field defaults to true, so an op without it contributes whenever its
        // rule runs.
        return ctx.expr(json, "if", path, true);
    }

    private static @Nullable String slot(JsonObject json, String field, String path, ParseContext ctx,
                                         @Nullable String fallback) {
        // The fallback applies only when the field is absent; a present field returns whatever
        // ctx.string yields, null included.
        return json.has(field) ? ctx.string(json, field, path, false) : fallback;
    }

    private static int clamp(int value, int min, int max) {
        // Bounds value to min..max, e.g. clamp(20, 1, 16) = 16 and clamp(-3, 0, 100) = 0.
        return Math.max(min, Math.min(max, value));
    }

    private static <E extends Enum<E>> E choice(Class<E> type, String text, E fallback) {
        try {
            // Matches the text case-insensitively against constant names, e.g. 'solid' gives
            // SOLID. A name with no matching constant returns the fallback instead of throwing.
            return Enum.valueOf(type, text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Expressions are parsed once here and evaluated on every compile. Numeric results are
     * clamped, e.g. height 20 becomes 16 and thickness 0 becomes 1.
     */
    private static Op fence(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr pattern = ctx.expr(json, "pattern", path, "solid");
        Expr height = ctx.expr(json, "height", path, 2.0);
        Expr thickness = ctx.expr(json, "thickness", path, 1.0);
        String body = slot(json, "material", path, ctx, "body");
        String body2 = slot(json, "material2", path, ctx, null);
        Expr mix = ctx.expr(json, "mix", path, 0.0);
        String base = slot(json, "base", path, ctx, null);
        Expr baseHeight = ctx.expr(json, "baseHeight", path, 1.0);
        String cap = slot(json, "cap", path, ctx, null);
        Expr crenellations = ctx.expr(json, "crenellations", path, false);
        Expr wallWalk = ctx.expr(json, "wallWalk", path, false);
        Expr curve = ctx.expr(json, "curve", path, 50.0);
        return new Simple(cond, (r, v) -> {
            r.pattern = choice(FenceRules.Pattern.class, pattern.evalStr(v), FenceRules.Pattern.SOLID);
            r.height = clamp(height.evalInt(v), 1, 16);
            r.thickness = clamp(thickness.evalInt(v), 1, 5);
            // Covers a present 'material' field whose read gave null; an absent field already fell
            // back to 'body'.
            r.bodySlot = body == null ? "body" : body;
            // The second material, base and cap slots stay null when their fields are absent, and
            // problems() then skips them.
            r.bodySlot2 = body2;
            // Share of the primary body material, as a percentage from 0 to 100.
            r.bodyPercent = clamp(mix.evalInt(v), 0, 100);
            r.baseSlot = base;
            r.baseHeight = clamp(baseHeight.evalInt(v), 1, 8);
            r.capSlot = cap;
            r.crenellations = crenellations.evalBool(v);
            r.wallWalk = wallWalk.evalBool(v);
            r.curveSmoothing = clamp(curve.evalInt(v), 0, 100);
        });
    }

    private static Op posts(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        String post = slot(json, "material", path, ctx, "post");
        Expr every = ctx.expr(json, "every", path, 4.0);
        Expr extra = ctx.expr(json, "extra", path, 0.0);
        Expr size = ctx.expr(json, "size", path, 1.0);
        Expr atNodes = ctx.expr(json, "atNodes", path, true);
        String cap = slot(json, "cap", path, ctx, null);
        Expr light = ctx.expr(json, "light", path, "none");
        Expr lightEvery = ctx.expr(json, "lightEvery", path, 8.0);
        return new Simple(cond, (r, v) -> {
            // Unlike the body, gate and tower slots, a null read here stays null, and problems()
            // then skips it.
            r.postSlot = post;
            r.postEvery = clamp(every.evalInt(v), 0, 64);
            r.postExtra = clamp(extra.evalInt(v), 0, 4);
            r.postSize = clamp(size.evalInt(v), 1, 3);
            r.postsAtNodes = atNodes.evalBool(v);
            r.postCapSlot = cap;
            // Unknown light names fall back to NONE.
            r.light = choice(FenceRules.Light.class, light.evalStr(v), FenceRules.Light.NONE);
            r.lightEvery = clamp(lightEvery.evalInt(v), 2, 64);
        });
    }

    private static Op towers(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr enabled = ctx.expr(json, "enabled", path, true);
        Expr radius = ctx.expr(json, "radius", path, 2.0);
        Expr extra = ctx.expr(json, "extra", path, 4.0);
        String tower = slot(json, "material", path, ctx, "tower");
        return new Simple(cond, (r, v) -> {
            // With enabled false the tower slot also drops out of the problems() check, even if
            // other tower fields are set.
            r.towers = enabled.evalBool(v);
            r.towerRadius = clamp(radius.evalInt(v), 1, 5);
            r.towerExtra = clamp(extra.evalInt(v), 1, 12);
            r.towerSlot = tower == null ? "tower" : tower;
        });
    }

    private static Op gates(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr type = ctx.expr(json, "type", path, "gate");
        String mat = slot(json, "material", path, ctx, "gate");
        Expr width = ctx.expr(json, "width", path, 1.0);
        Expr auto = ctx.expr(json, "auto", path, true);
        // Without an explicit autoType, the same expression as type is reused, so both evaluate to
        // the same text.
        Expr autoType = json.has("autoType") ? ctx.expr(json.get("autoType"), path + ".autoType") : type;
        return new Simple(cond, (r, v) -> {
            r.gateType = choice(FenceRules.GateType.class, type.evalStr(v), FenceRules.GateType.GATE);
            r.gateSlot = mat == null ? "gate" : mat;
            r.gateWidth = clamp(width.evalInt(v), 1, 5);
            r.autoGates = auto.evalBool(v);
            // An unrecognised autoType falls back to the gateType just resolved, not to GATE; this
            // is why gateType is assigned first.
            r.autoGateType = choice(FenceRules.GateType.class, autoType.evalStr(v), r.gateType);
        });
    }

    private static Op steps(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr segment = ctx.expr(json, "segment", path, 1.0);
        Expr maxStep = ctx.expr(json, "maxStep", path, 1.0);
        return new Simple(cond, (r, v) -> {
            // segment is kept within 1 to 16 and maxStep within 1 to 8.
            r.segment = clamp(segment.evalInt(v), 1, 16);
            r.maxStep = clamp(maxStep.evalInt(v), 1, 8);
        });
    }

    private static Op overgrowth(JsonObject json, String path, ParseContext ctx) {
        Expr cond = cond(json, path, ctx);
        Expr vines = ctx.expr(json, "vines", path, 0.0);
        Expr flowers = ctx.expr(json, "flowers", path, 0.0);
        return new Simple(cond, (r, v) -> {
            // Both values are kept within 0 to 100; the defaults of 0 leave no vines or flowers.
            r.vines = clamp(vines.evalInt(v), 0, 100);
            r.flowers = clamp(flowers.evalInt(v), 0, 100);
        });
    }
}
