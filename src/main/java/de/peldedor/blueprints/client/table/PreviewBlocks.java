package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.grammar.GenerationContext;
import de.peldedor.blueprints.grammar.GrammarEngine;
import de.peldedor.blueprints.grammar.RuleSet;
import de.peldedor.blueprints.path.PathBlock;
import de.peldedor.blueprints.shape.Materials;
import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.shape.PlannedBlock;
import de.peldedor.blueprints.shape.ShapeGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * {@link BlockMesh.Entry} sources for the three kinds of thing the table
 * renders: a generated plan, a rule set, and a painted path. Each resolves
 * to plain world blocks.
 */
final class PreviewBlocks {
    private PreviewBlocks() {}

    /** Used when the plan carries no materials, so the shapes read the same every time. */
    private static final ResourceLocation PREVIEW_A =
        new ResourceLocation("minecraft", "smooth_quartz");
    private static final ResourceLocation PREVIEW_B =
        new ResourceLocation("minecraft", "cut_copper");

    /**
     * Preview blocks for a plan. A non-building shape without materials gets the
     * preview materials, and non-building shapes tint their blocks that are not of
     * role "a".
     */
    static List<BlockMesh.Entry> plan(Plan plan) {
        Plan visual = plan;
        // Materials are only filled in for non-building shapes; a building without materials
        // resolves to nothing.
        if (plan.shape != Plan.Shape.BUILDING && Materials.of(plan) == null) {
            // Copied so the caller's plan keeps its own material fields.
            visual = plan.copy();
            visual.materialA = PREVIEW_A;
            // Keep the plan's own B material when it has one.
            visual.materialB = plan.materialB != null ? plan.materialB : PREVIEW_B;
        }
        Materials materials = Materials.of(visual);
        if (materials == null) {
            return List.of();
        }
        // The plan itself is generated; visual only supplies the materials.
        return resolve(ShapeGenerator.generate(plan), materials, plan.shape != Plan.Shape.BUILDING);
    }

    static List<BlockMesh.Entry> ruleSet(RuleSet set, Map<String, Object> params,
            Map<String, ResourceLocation> overrides, @Nullable RuleSet style) {
        List<PlannedBlock> planned = GrammarEngine.generate(set, params, GenerationContext.preview());
        return resolve(planned, Materials.of(set, overrides, style), false);
    }

    private static List<BlockMesh.Entry> resolve(List<PlannedBlock> planned,
            Materials materials, boolean tintB) {
        List<BlockMesh.Entry> result = new ArrayList<>(planned.size());
        for (PlannedBlock p : planned) {
            BlockState state = Materials.stateFor(p, materials.itemFor(p));
            // Air and unresolved states are dropped, so the mesh holds only solid blocks.
            if (state == null || state.m_60795_()) {
                continue;
            }
            // Compares by reference, so a role string equal to "a" but a different instance is
            // still tinted.
            int tint = tintB && p.role() != "a" ? 0xFFE6A0 : 0xFFFFFF;
            result.add(new BlockMesh.Entry(new BlockPos(p.dx(), p.dy(), p.dz()), state, tint));
        }
        return result;
    }

    static List<BlockMesh.Entry> path(List<PathBlock> blocks) {
        List<BlockMesh.Entry> result = new ArrayList<>(blocks.size());
        for (PathBlock b : blocks) {
            // CLEAR blocks remove terrain and have nothing to draw.
            if (b.kind() != PathBlock.Kind.CLEAR && !b.state().m_60795_()) {
                result.add(new BlockMesh.Entry(b.pos(), b.state()));
            }
        }
        return result;
    }

}
