// Stand-in for Minecraft 1.20.1: a cat variant (its texture); the vanilla ones are registered by the entity content.
package net.minecraft.world.entity.animal;

import net.minecraft.resources.ResourceLocation;

public class CatVariant {
    private final ResourceLocation texture;

    public CatVariant(ResourceLocation texture) {
        this.texture = texture;
    }

    public ResourceLocation texture() { return texture; }
}
