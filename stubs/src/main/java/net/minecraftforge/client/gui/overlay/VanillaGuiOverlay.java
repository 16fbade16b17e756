// Stand-in for Forge 47: the vanilla HUD overlays. Here the one the mod draws after.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public enum VanillaGuiOverlay {
    HOTBAR("hotbar");

    private final NamedGuiOverlay type;

    VanillaGuiOverlay(String id) {
        this.type = new NamedGuiOverlay(new ResourceLocation(id));
    }

    /** The overlay as posted in RenderGuiOverlayEvent. */
    public NamedGuiOverlay type() {
        return type;
    }
}
