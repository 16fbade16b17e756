package de.peldedor.blueprints.client.spawn;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Paints a rotatable preview of an entity inside a screen rectangle. */
final class EntityPreview {

    private EntityPreview() {}

    /**
     * Fits the entity's bounding box into the rectangle, then applies zoom; the drawing is clipped
     * to the rectangle by the scissor that is enabled first and disabled last.
     */
    static void render(GuiGraphics g, Entity entity, int x0, int y0, int x1, int y1,
                       float yaw, float pitch, float zoom, boolean ground, float partialTick) {
        AABB box = entity.m_20191_();
        // Both extents are held at 0.3 or more, so a zero-sized box cannot divide the fit into
        // infinity.
        float height = (float) Math.max(0.3, box.m_82376_());
        // framed by the widest horizontal extent
        float size = (float) Math.max(0.3, Math.max(box.m_82362_(), box.m_82385_()));
        if (entity instanceof HangingEntity) { // hanging entities get at least one block of room
            height = Math.max(height, 1f);
            size = Math.max(size, 1f);
        }
        float groupWidth = size + (ground ? 1.3f : 0f); // the reference block widens the group
        // The height gets 50% margin and the width 45%. For example, a 1×2 box in a 100×100 panel
        // without ground gives min(100/3, 100/1.45) ≈ 33.3 px per block.
        float fit = Math.min((y1 - y0) / Math.max(height * 1.5f, ground ? 1.4f : 0.6f),
                (x1 - x0) / (groupWidth * 1.45f));
        float scale = fit * zoom;
        float originX = (x0 + x1) / 2f;
        float originY = (y0 + y1) / 2f;
        g.m_280588_(x0, y0, x1, y1);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(originX, originY, 400f);
        // The negative Z scale keeps faces the right way round once the Y-down flip below is
        // applied.
        pose.m_252931_(new Matrix4f().scaling(scale, scale, -scale)); // Y-down GUI
        Quaternionf view = Axis.f_252403_.m_252977_(180f);
        view.mul(Axis.f_252529_.m_252977_(-pitch)); // pitch tilts the framed model up or down
        pose.m_252781_(view);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        // Drops the model by half its height so it sits centred; with ground, the pair is shifted
        // left to make room for the grass block.
        pose.m_252880_(ground ? -0.65f : 0f, -Math.max(height, ground ? 1f : 0f) / 2f, 0f);
        RenderSystem.disableDepthTest(); // the floor grid draws without depth
        floor(g, pose, size, ground);
        RenderSystem.enableDepthTest();
        Lighting.m_166384_();
        if (ground) { // a grass block beside the mob for scale
            pose.m_85836_();
            pose.m_252880_(size / 2f + 0.3f, 0f, -0.5f);
            BlockState grass = Blocks.f_50440_.m_49966_();
            Minecraft.m_91087_().m_91289_().m_110912_(grass, pose, g.m_280091_(),
                    0xF000F0, OverlayTexture.f_118083_);
            pose.m_85849_();
            g.m_280262_();
        }
        EntityRenderDispatcher dispatcher = Minecraft.m_91087_().m_91290_();
        // The entity dispatcher gets the inverse of the view rotation so name tags and billboards
        // face the screen.
        Quaternionf camera = new Quaternionf(view);
        camera.mul(Axis.f_252436_.m_252977_(yaw));
        camera.conjugate();
        dispatcher.m_252923_(camera);
        // Shadows are turned off for the preview and turned back on afterwards; the flag is shared
        // with world rendering.
        dispatcher.m_114468_(false);
        try {
            RenderSystem.runAsFancy(() -> dispatcher.m_114384_(entity, 0.0, 0.0, 0.0, 0f, partialTick,
                    pose, g.m_280091_(), 0xF000F0));
        } catch (RuntimeException ignored) {
            // a failing renderer skips the entity, the rest of the panel still draws
        }
        // Flushes the buffer before the lighting and pose are restored, so the entity draws with
        // preview lighting.
        g.m_280262_();
        dispatcher.m_114468_(true);
        Lighting.m_84931_();
        pose.m_85849_();
        g.m_280618_();
    }

    /** A faint grid floor, 16 units per block, with lines every half block. */
    private static void floor(GuiGraphics g, PoseStack pose, float size, boolean ground) {
        pose.m_85836_();
        pose.m_252781_(Axis.f_252529_.m_252977_(90f)); // GUI Y-down -> flat floor plane
        pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f); // 16 GUI px = one world block
        // Rounds up to whole blocks and then converts to pixels. For example, size 1 with ground
        // gives ceil(3.0)*16 = 48.
        int extent = (int) Math.ceil(size / 2f + (ground ? 2.5f : 1.5f)) * 16;
        for (int px = -extent; px <= extent; px += 8) {
            int line = (px % 16 == 0) ? 0x70FFFFFF : 0x28FFFFFF; // block edges, then half steps
            g.m_280509_(px, -extent, px + 1, extent, line);
            g.m_280509_(-extent, px, extent, px + 1, line);
        }
        pose.m_85849_();
        g.m_280262_();
    }
}
