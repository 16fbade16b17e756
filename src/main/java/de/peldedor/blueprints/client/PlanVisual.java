package de.peldedor.blueprints.client;

import de.peldedor.blueprints.shape.Materials;
import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.shape.PlannedBlock;
import de.peldedor.blueprints.shape.ShapeGenerator;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cached block placements for a plan, keyed by its serialised form.
 * A plan without usable materials is shown with fixed preview materials.
 */
public final class PlanVisual {

    /**
     * One drawing cell to a block. offset() measures from the drawing origin.
     */
    public record Block(BlockPos offset, BlockState state, PlannedBlock planned) {}

    /** Fixed materials for a plan without usable materials of its own. */
    private static final ResourceLocation PREVIEW_A = new ResourceLocation("minecraft", "smooth_quartz");
    private static final ResourceLocation PREVIEW_B = new ResourceLocation("minecraft", "cut_copper");

    @Nullable
    private CompoundTag cachedPlan;
    private List<Block> cached = List.of();

    /**
     * Recomputes only when the serialised plan differs from the last call; the returned list is
     * shared between calls with an equal plan.
     */
    public List<Block> blocks(Plan plan) {
        CompoundTag key = plan.save();
        if (!key.equals(cachedPlan)) {
            cachedPlan = key;
            cached = resolve(plan);
        }
        return cached;
    }

    private static List<Block> resolve(Plan plan) {
        // Substitute preview materials on a copy so the caller's plan keeps its own fields; a
        // usable materialB of its own is kept.
        Plan visual = plan;
        if (Materials.of(plan) == null) {
            visual = plan.copy();
            visual.materialA = PREVIEW_A;
            visual.materialB = plan.materialB != null ? plan.materialB : PREVIEW_B;
        }
        Materials materials = Materials.of(visual);
        // Shape comes from the original plan; only materials come from the substituted copy.
        List<PlannedBlock> planned = ShapeGenerator.generate(plan);
        List<Block> out = new ArrayList<>(planned.size());
        for (PlannedBlock p : planned) {
            // Cells with no resolvable state are dropped, so the list can be shorter than the
            // shape.
            BlockState state = materials != null ? Materials.stateFor(p, materials.itemFor(p)) : null;
            if (state != null)
                out.add(new Block(new BlockPos(p.dx(), p.dy(), p.dz()), state, p));
        }
        return out;
    }
}
