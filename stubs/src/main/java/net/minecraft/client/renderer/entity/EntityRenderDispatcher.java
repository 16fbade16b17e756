// Stand-in for Minecraft 1.20.1: picks the renderer of each entity and draws entities. Plain here: one renderer for all, nothing drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>(new ResourceLocation("textures/entity/entity.png"));

    public EntityRenderDispatcher() {
    }

    /** getRenderer */
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return renderer;
    }

    /** render: the entity at the camera-relative position with yaw, partial tick and packed light. */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int light) {
    }

    /** overrideCameraOrientation */
    public void m_252923_(Quaternionf orientation) {
    }

    /** setRenderShadow */
    public void m_114468_(boolean shadow) {
    }
}
