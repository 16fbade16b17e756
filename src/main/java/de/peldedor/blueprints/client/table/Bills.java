/*
 * Works out the material bill shown on the planning table screen for the current table mode. Each
 * mode turns its editor's latest output into a list of block changes and passes it to
 * MaterialBill.of with a per-block cost function. get caches the bill under a key built from the
 * mode's inputs and recounts after two seconds. For BUILD, the plan's blocks are generated on a
 * background executor. Later get calls poll that job and bump planRevision when it finishes, which
 * changes the cache key.
 */
package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.job.JobClientState;
import de.peldedor.blueprints.path.PathBlock;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.shape.Materials;
import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.shape.PlannedBlock;
import de.peldedor.blueprints.shape.ShapeGenerator;
import de.peldedor.blueprints.table.TableState;
import de.peldedor.blueprints.terraform.TerrainChange;
import de.peldedor.blueprints.terraform.job.TerraformJobSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

final class Bills {
    /**
     * A bill with unchanged inputs is reused for at most 2000 ms, then recounted anyway.
     */
    private static final long RECOUNT_MS = 2000;

    private final PlanningTableScreen screen;
    /**
     * Inputs key of the last computed bill, compared with Objects.equals; null forces a recount.
     */
    private @Nullable Object key;
    private long countedAt;
    private MaterialBill bill = MaterialBill.EMPTY;

    /**
     * Saved plan tag with the anchor added, used to notice plan or anchor edits.
     */
    private @Nullable CompoundTag planKey;
    private @Nullable CompletableFuture<List<MaterialBill.Change>> planFuture;
    private List<MaterialBill.Change> planChanges = List.of();
    /**
     * Raised whenever planChanges is replaced or the state is reset, so the BUILD key "plan"+n
     * differs and the cached bill is dropped.
     */
    private int planRevision;

    Bills(PlanningTableScreen screen) {
        this.screen = screen;
    }

    /**
     * The running plan job is only dereferenced, so its result is never read.
     */
    void reset() {
        key = null;
        countedAt = 0;
        bill = MaterialBill.EMPTY;
        planKey = null;
        planFuture = null;
        planChanges = List.of();
        planRevision++;
    }

    /**
     * The string is what MaterialBill.serverFree is asked about; PATHS splits on the network kind.
     */
    static String type(TableMode mode, PathEditor paths) {
        return switch (mode) {
            case BUILD -> "plan";
            case PATHS -> paths.network().kind == PathNetwork.Kind.FENCE ? "fence" : "path";
            case TERRAFORM -> "terraform";
            case STRUCTURES -> "structure_kit";
        };
    }

    /**
     * False both when no job was started and when a finished job has not yet been collected by
     * get.
     */
    boolean pending() {
        return planFuture != null && !planFuture.isDone();
    }

    /**
     * For example, with key "plan3" counted 500 ms ago, a repeat call returns the cached bill. At
     * 2100 ms it recounts even though the key matches.
     */
    MaterialBill get(TableMode mode) {
        String type = type(mode, this.screen.paths());
        Object inputs = switch (mode) {
            case BUILD -> {
                updatePlan(this.screen.state());
                yield "plan" + planRevision;
            }
            case PATHS -> "path" + this.screen.paths().lastBlocksRevision() + this.screen.paths().network().kind;
            case TERRAFORM -> "tf" + this.screen.terra().lastChangesRevision();
            // Uses the hash of the saved assembly plus the options text, so an unchanged assembly
            // gives the same key.
            case STRUCTURES -> "st" + Objects.hashCode(StructureEditor.assembly == null ? null : StructureEditor.assembly.save()) + StructureEditor.options;
        };
        long now = System.currentTimeMillis();
        if (Objects.equals(inputs, key) && now - countedAt < RECOUNT_MS) {
            return bill;
        }
        key = inputs;
        countedAt = now;
        bill = compute(mode, type);
        return bill;
    }

    private MaterialBill compute(TableMode mode, String type) {
        boolean serverFree = MaterialBill.serverFree(type);
        return switch (mode) {
            case BUILD -> MaterialBill.of(planChanges, MaterialBill.Fill.FREE_POSITIONS, serverFree, Bills::planCost, false);
            case PATHS -> {
                List<MaterialBill.Change> changes = new ArrayList<>();
                // With an ungenerated network the list stays empty, giving a bill with no changes.
                if (PathEditor.generated(this.screen.paths().network())) {
                    for (PathBlock b : this.screen.paths().lastBlocks()) {
                        // CLEAR blocks are left out of the count.
                        if (b.kind() != PathBlock.Kind.CLEAR) changes.add(new MaterialBill.Change(b.pos(), b.state(), null));
                    }
                }
                yield MaterialBill.of(changes, MaterialBill.Fill.REPLACE, serverFree, s -> s.m_60734_().m_5456_(), false);
            }
            case TERRAFORM -> {
                // Removals are counted as air in place of the previous block.
                var worldgen = this.screen.terra().worldGen() != null || this.screen.terra().isBiome();
                List<MaterialBill.Change> changes = new ArrayList<>();
                for (TerrainChange c : this.screen.terra().lastChanges())
                    changes.add(new MaterialBill.Change(c.pos(), c.isRemoval() ? Blocks.f_50016_.m_49966_() : c.state(), c.previous()));
                // The keepDug rule is passed through as the bill's final flag.
                yield MaterialBill.of(changes, MaterialBill.Fill.REPLACE, serverFree, s -> TerraformJobSource.costOf(s, worldgen), JobClientState.rules.keepDug());
            }
            case STRUCTURES -> {
                List<BlockMesh.Entry> blocks = StructureEditor.assemblyBlocks();
                List<MaterialBill.Change> changes = new ArrayList<>();
                if (blocks != null) {
                    for (BlockMesh.Entry e : blocks) changes.add(new MaterialBill.Change(e.pos(), e.state(), null));
                }
                yield MaterialBill.of(changes, MaterialBill.Fill.REPLACE, serverFree, s -> s.m_60734_().m_5456_(), false);
            }
            default -> MaterialBill.EMPTY;
        };
    }

    private void updatePlan(TableState state) {
        CompoundTag key = state.plan.save();
        // The anchor is packed as a long into the key, so moving the anchor alone also triggers
        // regeneration.
        if (state.anchor != null) key.m_128356_("_anchor", state.anchor.m_122646_().m_121878_());
        if (!key.equals(planKey)) {
            planKey = key;
            // The copy keeps the background job isolated from later edits to the live plan.
            Plan plan = state.plan.copy();
            BlockPos anchor = state.anchor == null ? null : state.anchor.m_122646_();
            planFuture = CompletableFuture.supplyAsync(() -> planBlocks(plan, anchor), LiveMesh.BACKGROUND);
        }
        if (planFuture != null && planFuture.isDone()) {
            try {
                // A failed job (join throws a RuntimeException) yields an empty list instead of
                // propagating the error.
                planChanges = planFuture.join();
            } catch (RuntimeException e) {
                planChanges = List.of();
            }
            planFuture = null;
            planRevision++;
        }
    }

    private static List<MaterialBill.Change> planBlocks(Plan plan, @Nullable BlockPos anchor) {
        Materials materials = Materials.of(plan);
        // Without an anchor or resolved materials, nothing can be placed, so the list is empty.
        if (anchor == null || materials == null) return List.of();
        List<MaterialBill.Change> out = new ArrayList<>();
        for (PlannedBlock p : ShapeGenerator.generate(plan)) {
            // Planned door tops are skipped; the upper half is added below from the lower half's
            // state.
            if (p.kind() == PlannedBlock.Kind.DOOR && p.top()) continue;
            BlockState s = Materials.stateFor(p, materials.itemFor(p));
            // Null states and states rejected by m_60795_ are not counted.
            if (s == null || s.m_60795_()) continue;
            BlockPos pos = anchor.m_7918_(p.dx(), p.dy(), p.dz());
            out.add(new MaterialBill.Change(pos, s, null));
            // Only door states that have the half property get a second change one block up, set
            // to UPPER.
            if (p.kind() == PlannedBlock.Kind.DOOR && s.m_61138_(DoorBlock.f_52730_))
                out.add(new MaterialBill.Change(pos.m_7494_(), s.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), null));
        }
        return out;
    }

    // The upper door half costs nothing; the lower half already counts the door.
    private static Item planCost(BlockState s) {
        // This matches the upper halves added in planBlocks, so each planned door is charged once.
        if (s.m_60734_() instanceof DoorBlock && s.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) return Items.f_41852_;
        return s.m_60734_().m_5456_();
    }
}
