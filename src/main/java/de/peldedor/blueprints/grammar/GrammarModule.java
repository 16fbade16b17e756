package de.peldedor.blueprints.grammar;

import java.util.Map;
import java.util.Set;

/**
 * One reusable high-level building part. Modules are registered in Java under a
 * name and addressed from rules through op mode {@code "module"} - content never
 * contains Java, it names a module and fills its arguments with expressions.
 */
public interface GrammarModule {

	/** Argument names this module understands; others are rejected at load time. */
	Set<String> args();

	/** Default binding for material arguments, e.g. {@code Map.of("material", "wall")}. */
	default Map<String, String> slotDefaults() {
		// Modules without material arguments contribute no implicit slot references.
		return Map.of();
	}

	/** Writes blocks for the call's scope into the call's run. */
	void apply(ModuleCall call);
}
