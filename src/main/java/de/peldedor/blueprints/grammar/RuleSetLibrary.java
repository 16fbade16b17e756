package de.peldedor.blueprints.grammar;

import com.mojang.logging.LogUtils;

import de.peldedor.blueprints.terraform.TerrainRuleSets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * All rule sets by id: the built-ins and the sets saved on the server. Clients
 * receive the whole library and replace theirs with it ({@link #applySync}).
 */
public final class RuleSetLibrary {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** LinkedHashMap keeps the listing order stable. */
    private static final Map<String, RuleSet> SETS = new LinkedHashMap<>();
    private static final Set<String> BUILTIN_IDS = new LinkedHashSet<>();

    private RuleSetLibrary() {}

    public static synchronized @Nullable RuleSet get(String id) {
        return SETS.get(id);
    }

    /** The sets of one kind ("building", "style", "path", "fence", "terrain"), in library order. */
    public static synchronized List<RuleSet> ofKind(String kind) {
        return SETS.values().stream().filter(s -> kind.equals(s.kind())).toList();
    }

    public static synchronized boolean isBuiltin(String id) {
        return BUILTIN_IDS.contains(id);
    }

    /**
     * Replaces the library with the server's sets. A set that fails to parse is logged and
     * skipped, so one bad set does not block the others.
     */
    public static void applySync(List<String> jsons, List<String> builtinIds) {
        List<RuleSet> sets = new ArrayList<>();
        for (String json : jsons) {
            try {
                sets.add(RuleSet.parse(json));
            } catch (RuleSetException e) {
                LOGGER.warn("Rule set from the server not usable: {}", e.errors());
            }
        }
        replace(sets, builtinIds);
    }

    private static void replace(Collection<RuleSet> sets, Collection<String> builtinIds) {
        synchronized (RuleSetLibrary.class) {
            SETS.clear();
            for (RuleSet set : sets) SETS.put(set.id(), set);
            BUILTIN_IDS.clear();
            BUILTIN_IDS.addAll(builtinIds);
        }
        TerrainRuleSets.syncFrom(sets);
    }
}
