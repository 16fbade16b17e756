// Stand-in for Minecraft 1.20.1: renders the client level (chunks, entities, outlines). Plain here: it holds an empty view area and draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.AABB;

/**
 * renderLineBox writes no vertices here, unlike the real method.
 */
public class LevelRenderer {
    /** The view area of render chunks (read by reflection). */
    private ViewArea f_109469_ = new ViewArea();

    public LevelRenderer() {
    }

    /** renderLineBox: the twelve edges of the box in the colour. */
    public static void m_109646_(PoseStack pose, VertexConsumer consumer, AABB box, float r, float g, float b, float a) {
    }
}
