package de.peldedor.blueprints.grammar;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Registry of building modules by name.
 */
public final class GrammarModules {

	private static final Map<String, GrammarModule> MODULES = new ConcurrentHashMap<>();

	private GrammarModules() {
	}

	/** Registers a module, replacing any module of the same name. */
	public static void register(String name, GrammarModule module) {
		// Backed by a ConcurrentHashMap, so registration and lookup may happen on different
		// threads.
		MODULES.put(name, module);
	}

	@Nullable
	public static GrammarModule get(String name) {
		return MODULES.get(name);
	}

	public static Set<String> names() {
		// Copies into a TreeMap to return a sorted snapshot for error messages; later
		// registrations are not reflected.
		return new TreeMap<>(MODULES).keySet();
	}
}
