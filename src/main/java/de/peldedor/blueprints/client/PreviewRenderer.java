package de.peldedor.blueprints.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.client.render.GhostBlocks;
import de.peldedor.blueprints.client.table.WorldHolograms;
import de.peldedor.blueprints.library.BlueprintTransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/** Outline boxes, block ghosts, holograms and the measuring selection, drawn in
 *  the after-translucent-blocks render stage. */
final class PreviewRenderer {
    private static final int MAX_GHOSTS = 6000;  // safety net for huge previews

    private PreviewRenderer() {}

    static void onRenderLevel(RenderLevelStageEvent event) {
        // Holograms draw whenever this stage runs, even when no blueprint is held.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        PlanHologram.render(event);
        WorldHolograms.render(event);
        if (!BlueprintsClient.holdingBlueprint()) return;

        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        pose.m_85836_();
        // Shift into camera-relative space so world coordinates can be drawn directly; popped
        // again below.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        if (ClientBlueprints.onMeasurePage()) {
            renderMeasure(pose, buffers.m_6299_(RenderType.m_110504_()));
        } else if (!ClientBlueprints.onToolPage() && BlueprintsConfig.SHOW_PREVIEW.get()) {
            renderBlueprint(mc, pose, buffers);
        }

        pose.m_85849_();
        // Flush the line buffer.
        buffers.m_109912_(RenderType.m_110504_());
    }

    // ---- blueprint preview ----

    private static void renderBlueprint(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers) {
        ClientBlueprints.PreviewData data = ClientBlueprints.selectedData();
        BlockPos origin = BlueprintsClient.previewOrigin();
        if (data == null || origin == null) return;
        Rotation rot = BlueprintTransform.rotation(ClientBlueprints.quarterTurns);

        VertexConsumer ghosts = buffers.m_6299_(RenderType.m_110466_());
        List<BlockPos> blocked = new ArrayList<>();  // cells the blueprint wants and can't have
        int count = 0;
        for (ClientBlueprints.PreviewBlock pb : data.blocks()) {
            BlockPos place = BlueprintTransform.toWorld(pb.pos(), data.size(), origin, rot);
            BlockState have = mc.f_91073_.m_8055_(place);
            BlockState want = pb.state().m_60717_(rot);
            // Identity comparison of block states; a built cell is skipped and does not count
            // toward the outline cap.
            if (have == want) continue;  // built already
            // Replaceable cells are drawn white, occupied ones red.
            boolean open = have.m_247087_();
            pose.m_85836_();
            pose.m_252880_(place.m_123341_(), place.m_123342_(), place.m_123343_());
            GhostBlocks.render(pose, ghosts, want,
                    open ? 0xFFFFFF : 0xFF5050, open ? 0.5f : 0.7f, 0xF000F0);
            pose.m_85849_();
            if (!open) blocked.add(place);

            // The cap counts drawn cells, both open and occupied, so at most MAX_GHOSTS ghosts
            // are drawn per frame.
            if (++count >= MAX_GHOSTS) break;
        }
        // Ghosts are flushed before the line buffer is requested so the two render types are not
        // interleaved.
        buffers.m_109912_(RenderType.m_110466_());

        VertexConsumer lines = buffers.m_6299_(RenderType.m_110504_());
        for (BlockPos place : blocked)  // outline the occupied cells
            LevelRenderer.m_109646_(pose, lines, new AABB(place).m_82400_(0.02), 1f, 0.25f, 0.25f, 0.9f);

        // Extent of the whole preview; amber while pinned.
        BlockPos min = BlueprintTransform.toWorld(BlockPos.f_121853_, data.size(), origin, rot);
        BlockPos max = BlueprintTransform.toWorld(new BlockPos(data.size().m_123341_() - 1,
                data.size().m_123342_() - 1, data.size().m_123343_() - 1), data.size(), origin, rot);
        boolean pinned = ClientBlueprints.pinned != null;
        LevelRenderer.m_109646_(pose, lines, box(min, max),
                pinned ? 1f : 0.85f, pinned ? 0.85f : 0.95f, pinned ? 0.2f : 1f, 1f);
    }

    // ---- measuring: selection outlines ----

    private static void renderMeasure(PoseStack pose, VertexConsumer lines) {
        List<BlockPos> pts = ClientBlueprints.heldTable().points;
        BlockPos tip = BlueprintsClient.targetedBlock();

        // Outlines for manual points; a fainter frame for the targeted block.
        for (BlockPos pt : pts)
            LevelRenderer.m_109646_(pose, lines, new AABB(pt).m_82400_(0.02), 1f, 0.3f, 0.9f, 1f);
        if (tip != null)
            LevelRenderer.m_109646_(pose, lines, new AABB(tip).m_82400_(0.01), 1f, 1f, 1f, 0.6f);

        // Prospective box: first point to the second point or the targeted block;
        // with two points the targeted block still extends the height.
        if (pts.isEmpty() || (tip == null && pts.size() < 2)) return;
        BlockPos a = pts.get(0), b = pts.size() >= 2 ? pts.get(1) : tip;
        int minY = Math.min(a.m_123342_(), b.m_123342_()), maxY = Math.max(a.m_123342_(), b.m_123342_());
        // With both points set, the targeted block only widens the vertical range; X and Z stay
        // fixed by the two points.
        if (pts.size() >= 2 && tip != null) {
            minY = Math.min(minY, tip.m_123342_());
            maxY = Math.max(maxY, tip.m_123342_());
        }
        BlockPos min = new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), minY, Math.min(a.m_123343_(), b.m_123343_()));
        BlockPos max = new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), maxY, Math.max(a.m_123343_(), b.m_123343_()));
        LevelRenderer.m_109646_(pose, lines, box(min, max), 0.17f, 0.83f, 0.77f, 1f);
    }

    /** Inclusive block bounds -> exclusive line-box bounds, nudged to draw on the faces. */
    private static AABB box(BlockPos a, BlockPos b) {
        // Adds one to the max corner so a single block at (3,4,5) gives the box from (3,4,5) to
        // (4,5,6), then grows by 0.02.
        return new AABB(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()) + 1, Math.max(a.m_123342_(), b.m_123342_()) + 1,
                Math.max(a.m_123343_(), b.m_123343_()) + 1).m_82400_(0.02);
    }
}
