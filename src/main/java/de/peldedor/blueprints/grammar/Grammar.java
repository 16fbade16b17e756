package de.peldedor.blueprints.grammar;

import de.peldedor.blueprints.grammar.building.BuildingModules;
import de.peldedor.blueprints.grammar.path.FenceRuleSets;
import de.peldedor.blueprints.grammar.path.PathOps;

/**
 * Single initialisation entry for the whole grammar subsystem: registers all
 * built-in op types and modules, exactly once. Safe to call any number of times.
 */
public final class Grammar {

	private static boolean initialised;

	private Grammar() {
	}

	/** Registers all built-in grammar ops, modules and rule-set kinds once. */
	public static synchronized void init() {
		// The flag is set before registration, so a registration that throws is not retried on the
		// next call.
		if (initialised) {
			return;
		}
		initialised = true;
		BuildingModules.registerAll();
		PathOps.register();
		FenceRuleSets.register();
	}
}
