package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.job.WorldJob;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The bill a blueprint would cost: every block it would place, priced against what is
 * already standing, plus the blocks that clearing would give back.
 */
record MaterialBill(List<JobStatus.Need> lines,
                    List<JobStatus.Need> returned,
                    int blocks,
                    boolean free, Component costMode) {

    /**
     * Shared empty bill; counts as free, so short_ is false.
     */
    static final MaterialBill EMPTY = new MaterialBill(List.of(), List.of(), 0,
        true, Component.m_237119_());

    enum Fill {
        /** Only placed where the current block can be replaced, so your blocks survive. */
        FREE_POSITIONS,
        /** Replaces whatever is there, but never a block it already sets correctly. */
        REPLACE
    }

    /** A block the blueprint would put down where something else, or nothing, stands. */
    record Change(BlockPos pos, BlockState state, @Nullable BlockState previous) {}

    /**
     * Total blocks still missing over all lines.
     */
    int lacking() {
        int n = 0;
        for (JobStatus.Need line : lines) {
            n += line.lacking();
        }
        return n;
    }

    int lackingKinds() {
        int n = 0;
        for (JobStatus.Need line : lines) {
            if (line.lacking() > 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * A free bill is never short, whatever the inventory holds.
     */
    boolean short_() {
        return !free && lacking() > 0;
    }

    /**
     * Price a plan of intended block changes against the client's inventory. A cell
     * already set exactly as intended costs nothing.
     */
    static MaterialBill of(List<Change> changes, Fill fill,
                           boolean serverFree,
                           Function<BlockState, Item> cost, boolean keepDug) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Creative is read from the player's abilities; without a player it is not creative.
        boolean creative = mc.f_91074_ != null && mc.f_91074_.m_150110_().f_35937_;
        boolean free = creative || serverFree;

        Map<Item, Integer> need = new LinkedHashMap<>();
        Map<Item, Integer> back = new LinkedHashMap<>();
        int blocks = 0;
        for (Change c : changes) {
            // With no level loaded, current is null and every non-air change is counted.
            BlockState current = level == null ? null : level.m_8055_(c.pos());
            if (c.state().m_60795_()) {
                // Clearing: the removed block goes back to you. Nothing when
                // dig-and-return is off, building is free, or the old block is air,
                // holds a fluid, or has no cost item.
                BlockState was = c.previous() != null ? c.previous() : current;
                if (keepDug && !free && was != null && !was.m_60795_()
                        && was.m_60819_().m_76178_()
                        && cost.apply(was) != Items.f_41852_) {
                    back.merge(was.m_60734_().m_5456_(), 1, Integer::sum);
                }
                continue;
            }
            // Already right, or occupied while only free positions are filled.
            if (current != null && (current == c.state()
                    || fill == Fill.FREE_POSITIONS && !current.m_247087_())) {
                continue;
            }
            // Counted even when the state has no cost item, so blocks may exceed the sum of the
            // needs.
            blocks++;
            Item item = cost.apply(c.state());
            // Items.AIR stands for no cost and adds no line.
            if (item != Items.f_41852_) {
                need.merge(item, 1, Integer::sum);
            }
        }

        List<JobStatus.Need> lines = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : need.entrySet()) {
            lines.add(new JobStatus.Need(e.getKey(), e.getValue(),
                mc.f_91074_ == null ? 0 : WorldJob.count(mc.f_91074_.m_150109_(), e.getKey())));
        }
        // Most lacking first, ties broken by the larger need.
        lines.sort((a, b) -> b.lacking() != a.lacking()
            ? Integer.compare(b.lacking(), a.lacking())
            : Integer.compare(b.need(), a.need()));

        List<JobStatus.Need> returned = new ArrayList<>();
        // Returned blocks carry nothing held; only need matters for them.
        back.forEach((item, n) -> returned.add(new JobStatus.Need(item, n, 0)));
        returned.sort((a, b) -> Integer.compare(b.need(), a.need()));

        Component mode = Component.m_237115_(creative ? "table.architectblueprints.bill.free_creative"
            : serverFree ? "table.architectblueprints.bill.free_server"
            : "table.architectblueprints.bill.inventory");
        return new MaterialBill(lines, returned, blocks, free, mode);
    }

    /**
     * Whether the server gives this kind of blueprint away for free. Any type other
     * than terraform and structure kits is priced by the shape switch.
     */
    static boolean serverFree(String type) {
        JobClientState.Rules r = JobClientState.rules;
        return switch (type) {
            case "terraform" -> r.terraformFree();
            case "structure_kit" -> r.kitFree();
            default -> r.shapesFree();
        };
    }
}
