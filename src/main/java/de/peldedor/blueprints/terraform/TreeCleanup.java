package de.peldedor.blueprints.terraform;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * After a run replaces tree logs, the remaining natural logs of those trees
 * and their orphaned leaves would be left floating. Walks outward from the
 * replaced logs through connected tree logs, removes them, and then removes
 * nearby non-persistent leaves no longer held by any planned log. All such
 * removals are marked {@link TerrainChange.Zone#BLEND}.
 */
public final class TreeCleanup {
    /** Cap on the number of logs walked. */
    private static final int MAX_LOGS = 600;

    private TreeCleanup() {}

    public static void run(ChangeSet out) {
        // Seed with positions where a log is planned to be replaced by a non-log.
        List<BlockPos> seeds = new ArrayList<>();
        for (TerrainChange c : out.all()) {
            if (c.previous().m_204336_(BlockTags.f_13106_)
                    && !c.state().m_204336_(BlockTags.f_13106_)) seeds.add(c.pos());
        }
        if (seeds.isEmpty()) return;

        BlockState air = Blocks.f_50016_.m_49966_();
        Set<Long> logs = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(seeds);
        for (BlockPos p : seeds) logs.add(p.m_121878_());
        // The walk stops once MAX_LOGS logs are recorded, and the seeds count toward that limit,
        // so very large trees may be only partly removed.
        while (!queue.isEmpty() && logs.size() < MAX_LOGS) {
            BlockPos p = queue.poll();
            // full 3x3x3 neighbourhood: branches also grow diagonally
            for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos n = p.m_7918_(dx, dy, dz);
                if (logs.contains(n.m_121878_()) || !out.sampler().loaded(n.m_123341_(), n.m_123343_())) continue;
                BlockState s = out.planned(n);
                TerrainSampler.Column col = out.sampler().column(n.m_123341_(), n.m_123343_());
                // A log counts as part of a tree only between the surface and the column's
                // vegetation top in a non-structure column, so logs used in buildings are left
                // alone.
                boolean treeLog = !col.structure()
                        && col.vegTop() != TerrainSampler.NONE
                        && n.m_123342_() <= col.vegTop() && n.m_123342_() > col.surface();
                // only tree logs that are logs both in the plan and in the world
                if (s.m_204336_(BlockTags.f_13106_) && out.sampler().state(n).m_204336_(BlockTags.f_13106_)
                        && treeLog) {
                    logs.add(n.m_121878_());
                    queue.add(n);
                    // Each removal goes into the change set right away, so later planned() reads
                    // see air here, and heldByLog no longer counts this log.
                    out.put(n, air, TerrainChange.Kind.REMOVE, TerrainChange.Zone.BLEND);
                }
            }
        }

        // Leaves around the walked logs. Persistent leaves are kept, as are
        // leaves still near a planned log.
        Set<Long> candidates = new HashSet<>();
        for (long l : logs) {
            BlockPos p = BlockPos.m_122022_(l);
            for (int dx = -5; dx <= 5; dx++)
            for (int dz = -5; dz <= 5; dz++)
            for (int dy = -2; dy <= 5; dy++)
                candidates.add(p.m_7918_(dx, dy, dz).m_121878_());
        }
        for (long c : candidates) {
            BlockPos p = BlockPos.m_122022_(c);
            if (!out.sampler().loaded(p.m_123341_(), p.m_123343_())) continue;
            BlockState s = out.planned(p);
            if (!s.m_204336_(BlockTags.f_13035_)
                    || s.m_61138_(LeavesBlock.f_54419_) && s.m_61143_(LeavesBlock.f_54419_)
                    || heldByLog(out, p)) continue;
            out.put(p, air, TerrainChange.Kind.REMOVE, TerrainChange.Zone.BLEND);
        }
    }

    /** True when a planned log lies within Manhattan distance 5 of the
     *  position (dy from -4 to 2) in a loaded column. */
    private static boolean heldByLog(ChangeSet out, BlockPos p) {
        for (int dx = -4; dx <= 4; dx++)
        for (int dz = -4; dz <= 4; dz++)
        for (int dy = -4; dy <= 2; dy++) {
            // Offsets beyond Manhattan distance 5 are skipped, so the search is a diamond cut to
            // dy from -4 to 2.
            if (Math.abs(dx) + Math.abs(dz) + Math.abs(dy) > 5) continue;
            BlockPos n = p.m_7918_(dx, dy, dz);
            if (out.sampler().loaded(n.m_123341_(), n.m_123343_())
                    && out.planned(n).m_204336_(BlockTags.f_13106_)) {
                return true;
            }
        }
        return false;
    }
}
