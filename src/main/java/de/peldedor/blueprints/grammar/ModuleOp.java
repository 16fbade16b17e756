package de.peldedor.blueprints.grammar;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Op mode {@code "module"}: calls a Java-registered building module on the
 * current scope. Arguments are expressions evaluated per application; material
 * arguments are taken as slot names and recorded as material references.
 */
final class ModuleOp {

	static final int PRIORITY = 20;

	private ModuleOp() {
	}

	static void register() {
		Ops.register("module", ModuleOp::parse);
	}

	private static Op parse(JsonObject json, String path, ParseContext ctx) {
		String name = ctx.string(json, "name", path, true);
		// With a missing or unknown name, module stays null; errors are collected and the op
		// becomes a no-op at run time.
		GrammarModule module = name == null ? null : GrammarModules.get(name);
		if (name != null && module == null) {
			ctx.error(path + ".name", "unknown module '" + name
				+ "' (known: " + GrammarModules.names() + ")");
		}
		Map<String, Expr> args = new LinkedHashMap<>();
		if (json.has("args")) {
			JsonObject obj = ctx.object(json.get("args"), path + ".args");
			if (obj != null) {
				for (String key : obj.keySet()) {
					if (module != null && !module.args().contains(key)) {
						ctx.error(path + ".args." + key, "module '" + name
							+ "' has no argument '" + key + "' (known: " + module.args() + ")");
					}
					// Material args are taken literally as slot names, not parsed as expressions.
					if (key.equals("material") || key.endsWith("Material")) {
						String slot = ctx.string(obj, key, path + ".args", false);
						if (slot != null) {
							// An empty slot string is still passed on as an argument but is not
							// recorded as a material reference.
							if (!slot.isEmpty()) {
								ctx.materialRefs.putIfAbsent(slot, path + ".args." + key);
							}
							args.put(key, Expr.constant(slot));
						}
					} else {
						args.put(key, ctx.expr(obj.get(key), path + ".args." + key));
					}
				}
			}
		}
		if (module != null) {
			// record the default slots of material arguments the rule leaves out,
			// so validation counts them as referenced
			module.slotDefaults().forEach((arg, defaultSlot) -> {
				if (!args.containsKey(arg)) {
					ctx.materialRefs.putIfAbsent(defaultSlot,
						path + ".args." + arg + " (default '" + defaultSlot + "')");
				}
			});
		}
		// explicit priority from the JSON, otherwise the module default
		Expr priority = Ops.priority(json, path, ctx, PRIORITY);
		// The returned op never changes the step; modules only write blocks.
		return (step, run) -> {
			if (module != null) {
				// evaluate the fixed argument expressions once per invocation;
				// args with a default but no JSON entry arrive as raw slot refs
				Map<String, Object> values = new LinkedHashMap<>();
				// Defaults go in first so explicit args overwrite them, keeping the default slot
				// only when the rule omits that argument.
				module.slotDefaults().forEach(values::put);
				args.forEach((argName, argExpr) -> values.put(argName, argExpr.eval(step.env())));
				module.apply(new ModuleCall(step.scope(), step.env(), values,
					priority.evalInt(step.env()), run));
			}
			return step;
		};
	}
}
