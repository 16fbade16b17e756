// Stand-in for Minecraft 1.20.1: draws one kind of entity. Plain here: it names a texture and draws nothing.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity> {
    private final ResourceLocation texture;

    public EntityRenderer(ResourceLocation texture) {
        this.texture = texture;
    }

    /** getTextureLocation: the entity's main texture. */
    public ResourceLocation m_5478_(T entity) {
        return texture;
    }
}
