package de.peldedor.blueprints.grammar.path;

import de.peldedor.blueprints.grammar.Expr;
import de.peldedor.blueprints.grammar.Op;
import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.grammar.RuleSetLibrary;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.path.PathRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Compiles path rule sets into the {@link PathRules} the execution system expects:
 * parameter
 * defaults bind the values, {@code style(...)} supplies defaults for named materials (the network's
 * material override wins), and each path op of the start rule whose condition holds
 * contributes its directives in source order.
 */
public final class PathRuleSets {
    /**
     * Must equal the kind a library set declares; any other kind makes rulesFor fall back to the
     * network's plain style.
     */
    public static final String KIND = "path";

    private PathRuleSets() {
    }

    /** Resolve a network to rules: its rule set (+ overrides) when usable, else the plain style. */
    public static PathRules rulesFor(PathNetwork network) {
        // A missing set, an unknown id or a set of another kind all fall back to the plain style
        // rather than failing.
        if (network.ruleSet != null) {
            RuleSet set = RuleSetLibrary.get(network.ruleSet);
            if (set != null && KIND.equals(set.kind())) {
                // An unresolved style id yields null, so compile then binds without a palette.
                RuleSet style = network.styleSet != null ? RuleSetLibrary.get(network.styleSet) : null;
                return compile(set, network.params, network.materialOverrides, style);
            }
        }
        return network.style.toRules();
    }

    /**
     * Compile one set. Material slots bind, in order: the network's override, the
     * {@code style(...)} palette entry for the id, then the slot's declared default; the first
     * two only when they name a registered block.
     */
    public static PathRules compile(RuleSet set, Map<String, Object> params,
                                    Map<String, ResourceLocation> overrides, @Nullable RuleSet style) {
        // Parameter defaults fill whatever the network leaves unset; every condition and directive
        // reads these values.
        Map<String, Object> values = set.resolveParams(params);
        Expr.Vars vars = values::get;

        PathRules rules = new PathRules();
        // Compiled sets start without flower borders.
        rules.flowerBorders = false;

        Map<String, ResourceLocation> palette = style != null && style.style() != null
                ? style.style().palette() : Map.of();
        for (RuleSet.MaterialSlot slot : set.materials().values()) {
            ResourceLocation ov = overrides.get(slot.id());
            ResourceLocation block = null;
            // An override naming an unregistered block is skipped, not bound, so a stale id falls
            // through to the palette.
            if (isBlock(ov)) {
                block = ov;
            }
            if (block == null) {
                ResourceLocation fromStyle = palette.get(slot.id());
                if (isBlock(fromStyle)) {
                    block = fromStyle;
                }
            }
            // The declared default is bound even when it is not registered, so every declared slot
            // always gets an entry.
            if (block == null) {
                block = slot.defaultBlock();
            }
            rules.materials.put(slot.id(), block);
        }

        // Ops run in source order; a later directive writing the same field overwrites an earlier
        // one.
        for (Op op : ops(set)) {
            // Ops other than path ops are ignored, as are path ops whose condition evaluates
            // false.
            if (op instanceof PathOps.PathOp p && p.condition().evalBool(vars)) {
                p.contribute(rules, vars);
            }
        }
        return rules;
    }

    private static List<Op> ops(RuleSet set) {
        // A set without a start rule, or whose start names no rule, compiles to materials only.
        List<Op> ops = set.start() == null ? null : set.rule(set.start());
        return ops == null ? List.of() : ops;
    }

    private static boolean isBlock(@Nullable ResourceLocation id) {
        return id != null && ForgeRegistries.BLOCKS.containsKey(id);
    }

    /**
     * Static check for authoring and tests: every material slot the compiled rules reference —
     * matrix materials, derived fixtures, module substitutions, and decoration slots — must be
     * declared in the set. Returns the problems (empty = consistent).
     */
    public static List<String> problems(RuleSet set) {
        List<String> problems = new ArrayList<>();
        // Compiled with no parameters, overrides or style, so only the ops enabled by default
        // parameter values are checked.
        PathRules rules = compile(set, Map.of(), Map.of(), null);
        java.util.List<String> used = new java.util.ArrayList<>();
        used.add(rules.walkSlot);
        used.add(rules.walkSlot2);
        rules.bands.forEach(b -> {
            used.add(b.slot());
            used.add(b.slot2());
            used.add(b.raiseSlot());
            used.add(b.plantSlot());
        });
        used.add(rules.supportSlot);
        if (rules.bridges) {
            used.add(rules.deckSlot);
            used.add(rules.railingSlot);
            used.add(rules.pillarSlot);
        }
        if (rules.tunnels) {
            used.add(rules.liningSlot);
        }
        used.add(rules.plazaBorderSlot);
        if (rules.signposts) {
            used.add(rules.postSlot);
        }
        for (PathRules.Interval iv : rules.intervals) {
            Object material = iv.args().get("material");
            // An interval with no string "material" argument uses its module's implicit slot, e.g.
            // a bench reads slot "bench".
            used.add(material instanceof String m ? m : switch (iv.module()) {
                case "lampPost" -> "post";
                case "bench" -> "bench";
                case "inlay" -> "light";
                case "stepStone" -> "stone";
                case "flowerBed" -> "bed";
                default -> "decoration";
            });
            // Only pagoda lamp posts need a cap slot; the type is compared case-insensitively.
            if (iv.module().equals("lampPost") && "PAGODA".equalsIgnoreCase(String.valueOf(iv.args().get("type")))) {
                Object cap = iv.args().get("cap");
                used.add(cap instanceof String c ? c : "cap");
            }
        }
        for (String id : used) {
            // Null ids are unset slot fields, not undeclared slots, so they are skipped.
            if (id != null && !rules.materials.containsKey(id)) {
                problems.add(set.id() + ": material slot '" + id + "' is used but not declared");
            }
        }
        return problems;
    }
}
