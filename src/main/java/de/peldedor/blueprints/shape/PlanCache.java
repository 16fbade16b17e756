package de.peldedor.blueprints.shape;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * The generated blocks of the most recently used plans, keyed by their saved state, so repeated
 * lookups do not regenerate a whole structure. Any edit to a plan yields a new key; old entries
 * fall out as the least recently used.
 */
public final class PlanCache {

    private PlanCache() {}

    private static final int SIZE = 8;

    /**
     * Access order makes this an LRU of at most eight plans. It is a plain static map, so callers
     * must stay on one thread.
     */
    private static final Map<CompoundTag, Map<Long, PlannedBlock>> CACHE =
            new LinkedHashMap<>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<CompoundTag, Map<Long, PlannedBlock>> eldest) {
                    return size() > SIZE;
                }
            };

    /** The plan's blocks, indexed by cell key, cached per plan state. */
    public static Map<Long, PlannedBlock> blocks(Plan plan) {
        // The saved tag is the key, so the plan's content, not its identity, selects the entry;
        // later edits to the plan do not alter the key.
        return CACHE.computeIfAbsent(plan.save(), tag -> {
            List<PlannedBlock> list = ShapeGenerator.generate(plan);
            // Later blocks with the same cell key replace earlier ones.
            Map<Long, PlannedBlock> byPos = new HashMap<>(list.size() * 2);
            list.forEach(b -> byPos.put(b.key(), b));
            return byPos;
        });
    }
}
