// Stand-in for Mojang's blaze3d: the global render state (matrices, shader, depth, blend, polygon offset). Plain here: it keeps the matrices and the shader and talks to no GPU.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * No render-thread checks here; the game's RenderSystem asserts, or defers calls made off the
 * render thread.
 */
public final class RenderSystem {
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.f_276633_;
    private static final PoseStack modelViewStack = new PoseStack();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static ShaderInstance shader;

    private RenderSystem() {
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return modelViewStack;
    }

    /** Takes the model-view matrix from the top of the model-view stack. */
    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(modelViewStack.m_85850_().m_252922_());
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static ShaderInstance getShader() {
        return shader;
    }

    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier.get();
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }

    /** Clears the buffers in the GL mask (256 = depth). Nothing to clear here. */
    public static void clear(int mask, boolean onOsx) {
    }

    public static void depthMask(boolean write) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enablePolygonOffset() {
    }

    public static void disablePolygonOffset() {
    }

    public static void polygonOffset(float factor, float units) {
    }

    /** Runs the task with fancy graphics on. */
    public static void runAsFancy(Runnable task) {
        task.run();
    }
}
