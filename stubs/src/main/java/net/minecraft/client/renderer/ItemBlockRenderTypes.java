// Stand-in for Minecraft 1.20.1: which render layer blocks and fluids draw in. Here water is translucent, other fluids solid.
package net.minecraft.client.renderer;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

public class ItemBlockRenderTypes {
    /** getRenderLayer of a fluid */
    public static RenderType m_109287_(FluidState fluid) {
        return fluid.m_205070_(FluidTags.f_13131_) ? RenderType.m_110466_() : RenderType.m_110451_();
    }
}
