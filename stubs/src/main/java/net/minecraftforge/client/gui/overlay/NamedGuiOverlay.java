// Stand-in for Forge 47: a HUD overlay with its id. Here a plain value compared by identity.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public final class NamedGuiOverlay {
    private final ResourceLocation id;

    public NamedGuiOverlay(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
