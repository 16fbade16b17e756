/*
 * Defines the server settings for structure kits and answers two questions from them: whether a
 * kit, pool or template id is on the deny list, and whether a NEVER/CREATIVE/ALWAYS setting lets a
 * given opener spawn entities or loot. The static option fields stay null until register assigns
 * them. denied reads a per-thread snapshot list in place of the live config when one is set, then
 * matches the id by exact id, path prefix or namespace.
 */
package de.peldedor.blueprints.kit;

import de.peldedor.core.config.ConfigOption;
import de.peldedor.core.config.PeldedorConfig;

import java.util.List;
import java.util.Locale;

/**
 * Structure-blueprint rules for player-built assemblies under {@code structures.kit.*}.
 */
public final class KitConfig {

	/** What a structure may spawn. */
	public enum Permit { NEVER, CREATIVE, ALWAYS }

	/** What building an assembly costs a player. */
	public enum Cost { INVENTORY, FREE }

	/** When code-generated structures become kits. */
	public enum CaptureMode { LAZY, BACKGROUND }

	/**
	 * Each option is assigned only by register; reading one through get() before that call fails
	 * on null.
	 */
	public static ConfigOption<Boolean> ENABLED;
	public static ConfigOption<List<String>> DENY;
	public static ConfigOption<Permit> ENTITIES;
	public static ConfigOption<Permit> LOOT;
	public static ConfigOption<Cost> COST;
	public static ConfigOption<Integer> MAX_PIECES;
	public static ConfigOption<Integer> MAX_BLOCKS;
	public static ConfigOption<Integer> BLOCKS_PER_TICK;
	public static ConfigOption<Integer> UNDO_LIMIT;
	public static ConfigOption<Integer> MAX_DISTANCE;
	public static ConfigOption<Boolean> CAPTURE;
	public static ConfigOption<CaptureMode> CAPTURE_MODE;
	public static ConfigOption<Integer> CAPTURE_TIMEOUT;

	/**
	 * Holds only static state, so it is never instantiated.
	 */
	private KitConfig() {}

	public static void register(PeldedorConfig cfg) {
		ENABLED = cfg.serverBool("structures.kit.enabled", true,
				"Whether players may plan and build structures from structure kits (pieces with connectors).");
		DENY = cfg.serverStringList("structures.kit.deny", List.of(),
				"Kits, structures, pools or templates that may not be used: ids "
						+ "(minecraft:end_city, minecraft:village/plains/houses) or whole namespaces (somemod).");
		ENTITIES = cfg.serverEnum("structures.kit.entities", Permit.CREATIVE,
				"Spawn structure entities (villagers, shulkers, the end ship's elytra frame, ...): "
						+ "NEVER, CREATIVE (creative players and operators) or ALWAYS.");
		LOOT = cfg.serverEnum("structures.kit.loot", Permit.CREATIVE,
				"Fill containers from the structures' loot tables: "
						+ "NEVER, CREATIVE (creative players and operators) or ALWAYS.");
		COST = cfg.serverEnum("structures.kit.cost", Cost.INVENTORY,
				"INVENTORY: building uses blocks from the inventory (free in creative). "
						+ "FREE: building structures costs nothing.");
		MAX_PIECES = cfg.serverInt("structures.kit.maxPieces", 256, 1, 1024,
				"Most pieces one structure assembly may have.");
		MAX_BLOCKS = cfg.serverInt("structures.kit.maxBlocks", 400_000, 1_000, 4_000_000,
				"Most block changes of one structure build.");
		BLOCKS_PER_TICK = cfg.serverInt("structures.kit.blocksPerTick", 256, 8, 16_384,
				"Blocks a structure under construction gets per server tick.");
		UNDO_LIMIT = cfg.serverInt("structures.kit.undoLimit", 400_000, 0, 4_000_000,
				"Original blocks kept per player for undoing the last structure build (0 = no undo).");
		MAX_DISTANCE = cfg.serverInt("structures.kit.maxDistance", 256, 16, 2048,
				"How far away from the player a structure may be built or previewed.");
		CAPTURE = cfg.serverBool("structures.kit.capture", true,
				"Record code-generated structures (fortress, stronghold, monument, temples, "
						+ "mod structures without jigsaw) once as pieces. Off: not offered.");
		CAPTURE_MODE = cfg.serverEnum("structures.kit.captureMode", CaptureMode.LAZY,
				"LAZY: record a structure when a player first opens its kit. BACKGROUND: record all "
						+ "after the first player joined. Recording always runs on a background thread and "
						+ "is cached in the world folder.");
		CAPTURE_TIMEOUT = cfg.serverInt("structures.kit.captureTimeout", 30, 5, 600,
				"Seconds one structure may take to record; slower ones are skipped (and not tried again "
						+ "with the same mods).");
	}

	/** Is this kit/pool id denied by the config (exact id, id prefix or namespace). */
	public static boolean denied(String id) {
		// Before register, DENY is null, so nothing counts as denied; a null id is never denied
		// either.
		if (DENY == null || id == null) return false;
		// A per-thread snapshot, when set, takes the place of the live list.
		List<String> snapshot = DENY_SNAPSHOT.get();
		return denied(id, snapshot != null ? snapshot : DENY.get());
	}

	/** Per-thread rule-list pin (see {@link #denied}); unset = use the live config. */
	static final ThreadLocal<List<String>> DENY_SNAPSHOT = new ThreadLocal<>();

	/**
	 * Example: id "Minecraft:Village/Plains" becomes full "minecraft:village/plains" with ns
	 * "minecraft". The rule "minecraft:village" hits because full starts with
	 * "minecraft:village/". The rule "minecraft:vill" misses, since a prefix must end at a slash.
	 * The rule "minecraft" hits through the namespace.
	 */
	static boolean denied(String id, List<String> deny) {
		String lower = id.toLowerCase(Locale.ROOT);
		// An id without a colon is read as being in the minecraft namespace, so "end_city" and
		// "minecraft:end_city" match the same rules.
		String ns = lower.contains(":") ? lower.substring(0, lower.indexOf(':')) : "minecraft";
		String full = lower.contains(":") ? lower : "minecraft:" + lower;
		for (String rule : deny) {
			String norm = rule.trim().toLowerCase(Locale.ROOT);
			// Rules are trimmed and lower-cased; blank entries are skipped.
			if (norm.isEmpty()) continue;
			// A rule ending in "/" is used as the prefix as written, so "a:b/" and "a:b" cover the
			// same subpaths. Only "a:b" also matches the exact id.
			boolean hit = norm.contains(":")
					? (norm.equals(full) || full.startsWith(norm.endsWith("/") ? norm : norm + "/"))
					: norm.equals(ns);
			if (hit) return true;
		}
		return false;
	}

	/** NEVER / CREATIVE / ALWAYS against the opener (creative players and operators count). */
	public static boolean permits(Permit p, boolean creativeOrOp) {
		// CREATIVE passes only when creativeOrOp is set. NEVER and a null setting always give
		// false.
		return p == Permit.ALWAYS || (p == Permit.CREATIVE && creativeOrOp);
	}
}
