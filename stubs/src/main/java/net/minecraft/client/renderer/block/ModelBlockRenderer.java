// Stand-in for Minecraft 1.20.1: writes a baked model's quads to a vertex consumer. Plain here (nothing written).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    public ModelBlockRenderer() {
    }

    /** Writes every quad of the model with a colour multiplier, light and overlay. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float r, float g, float b, int light, int overlay, ModelData data, RenderType renderType) {
    }
}
