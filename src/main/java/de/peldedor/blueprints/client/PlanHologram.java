/*
 * Draws the active table's plan in the world relative to the camera. The plan is only drawn when
 * the table has an anchor in the current dimension and its hologram flag is set. Each plan block
 * from PlanVisual is offset by the anchor and skipped when out of the configured range or when the
 * world block there can't be replaced. Near blocks become translucent ghosts, and the rest are
 * queued as outline boxes. The translucent batch is ended before the line buffer is fetched and
 * filled, so the two render types don't mix.
 */
package de.peldedor.blueprints.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.client.render.GhostBlocks;
import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.shape.PlannedBlock;
import de.peldedor.blueprints.table.TableState;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/**
 * the plan drawn in the world at its anchor: near blocks as ghosts, farther ones as wireframe
 * boxes, only where the world block can still be replaced
 */
final class PlanHologram {

    /**
     * One PlanVisual instance serves every frame.
     */
    private static final PlanVisual VISUAL = new PlanVisual();

    /** within 40 blocks ghosts are drawn, farther out the wireframe carries it */
    private static final double GHOST_DISTANCE_SQR = 40 * 40.0;

    /**
     * Once this cap is hit, further near blocks are not dropped but fall back to outline boxes.
     */
    private static final int MAX_GHOSTS = 6000;

    /**
     * The packed light value given to every ghost, so ghost brightness does not follow the world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private PlanHologram() {}

    static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;
        TableState table = activeTable(player);
        // The anchor carries a dimension, so a plan anchored in another dimension is not drawn
        // here.
        if (table == null || table.anchor == null || !table.hologram
                || !table.anchor.m_122640_().equals(mc.f_91073_.m_46472_())) return;

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer ghosts = buffers.m_6299_(RenderType.m_110466_());
        List<AABB> outlines = new ArrayList<>();
        List<Boolean> outlineIsA = new ArrayList<>();

        pose.m_85836_();
        // Shifting by the negative camera position lets boxes and ghosts be placed at plain world
        // coordinates.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        BlockPos anchor = table.anchor.m_122646_();
        double maxDistance = BlueprintsConfig.HOLOGRAM_DISTANCE.get();
        double maxDistanceSqr = maxDistance * maxDistance;
        // This limit counts ghosts and outlines together. Blocks after it in iteration order are
        // not drawn at all.
        int maxDrawn = BlueprintsConfig.HOLOGRAM_MAX_BLOCKS.get();
        int drawn = 0;
        int ghostsDrawn = 0;
        for (PlanVisual.Block b : VISUAL.blocks(table.plan)) {
            BlockPos pos = anchor.m_121955_(b.offset());
            double distSqr = pos.m_203193_(cam);
            // Distances stay squared to avoid a root. Skipped blocks do not count toward maxDrawn.
            if (distSqr > maxDistanceSqr || !mc.f_91073_.m_8055_(pos).m_247087_()) continue;
            boolean isA = b.planned().role() == "a";
            // A block 30 away gives 900, which is at most 1600, so it becomes a ghost. At 50 away
            // it gives 2500 and becomes a wireframe box.
            if (distSqr <= GHOST_DISTANCE_SQR && ghostsDrawn < MAX_GHOSTS) {
                pose.m_85836_();
                pose.m_252880_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
                GhostBlocks.render(pose, ghosts, b.state(), isA ? 0xFFFFFF : 0xFFE08A, 0.55f, FULL_BRIGHT);
                pose.m_85849_();
                ghostsDrawn++;
            } else {
                // The box is grown by 0.05 so its lines sit just outside the block faces.
                AABB box = new AABB(pos).m_82406_(0.05);
                // slabs frame only their half of the cube
                if (b.planned().kind() == PlannedBlock.Kind.SLAB) {
                    // The box is split at pos y + 0.5. Top slabs keep the upper half, other slabs
                    // the lower half.
                    box = b.planned().top() ? box.m_165887_(pos.m_123342_() + 0.5) : box.m_165893_(pos.m_123342_() + 0.5);
                }
                outlines.add(box);
                outlineIsA.add(isA);
            }
            if (++drawn >= maxDrawn) break;
        }
        // two passes, the ghost colours and the wireframe lines have separate buffers
        buffers.m_109912_(RenderType.m_110466_());
        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        for (int i = 0; i < outlines.size(); i++) {
            // outlineIsA is indexed in step with outlines, since both are added in the same
            // branch.
            boolean a = outlineIsA.get(i);
            LevelRenderer.m_109646_(pose, lines, outlines.get(i),
                    a ? 0.95f : 1f, a ? 0.97f : 0.83f, a ? 1f : 0.3f, 0.9f);
        }
        // Matches the push before the camera shift, leaving the caller's pose stack balanced.
        pose.m_85849_();
        buffers.m_109912_(RenderType.m_110504_());
    }

    /** a blueprint in either hand wins, else the first hotbar blueprint whose plan has an anchor */
    @Nullable
    private static TableState activeTable(Player player) {
        // The hands are checked first, and a held blueprint is returned even without an anchor.
        // render then returns early, so that blueprint hides any anchored one in the hotbar.
        for (ItemStack stack : new ItemStack[] {player.m_21205_(), player.m_21206_()}) {
            if (stack.m_41720_() instanceof BlueprintItem) {
                return TableState.of(stack);
            }
        }
        // Only the hotbar slots are scanned, and the first blueprint with an anchor is used.
        for (int i = 0; i < Inventory.m_36059_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_41720_() instanceof BlueprintItem) {
                TableState table = TableState.of(stack);
                if (table.anchor != null) {
                    return table;
                }
            }
        }
        // With no blueprint found, render draws nothing.
        return null;
    }
}
