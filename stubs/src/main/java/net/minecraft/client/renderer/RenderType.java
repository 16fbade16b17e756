// Stand-in for Minecraft 1.20.1: a render layer (shader plus GL state) that geometry is batched by. Plain here: named, shared instances whose setup selects a shader.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final Map<String, RenderType> TEXTURED = new ConcurrentHashMap<>();
    private static final ShaderInstance SHADER = new ShaderInstance();

    private static final RenderType SOLID = new RenderType("solid", null);
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped", null);
    private static final RenderType CUTOUT = new RenderType("cutout", null);
    private static final RenderType TRANSLUCENT = new RenderType("translucent", null);
    private static final RenderType LINES = new RenderType("lines", null);

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Opaque block layer (first in the chunk layer order). */
    public static RenderType m_110451_() {
        return SOLID;
    }

    /** Cut-out block layer with mipmaps (second). */
    public static RenderType m_110457_() {
        return CUTOUT_MIPPED;
    }

    /** Cut-out block layer (third). */
    public static RenderType m_110463_() {
        return CUTOUT;
    }

    /** Translucent block layer (last). */
    public static RenderType m_110466_() {
        return TRANSLUCENT;
    }

    /** Line layer for box outlines. */
    public static RenderType m_110504_() {
        return LINES;
    }

    // Entity layers for one texture; the same texture gives the same instance.
    public static RenderType m_110446_(ResourceLocation texture) {
        return textured("m_110446_", texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return textured("m_110452_", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return textured("m_110458_", texture);
    }

    public static RenderType m_110464_(ResourceLocation texture) {
        return textured("m_110464_", texture);
    }

    public static RenderType m_110467_(ResourceLocation texture) {
        return textured("m_110467_", texture);
    }

    public static RenderType m_110470_(ResourceLocation texture) {
        return textured("m_110470_", texture);
    }

    /** Translucent entity layer for a texture. */
    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("m_110473_", texture);
    }

    public static RenderType m_110476_(ResourceLocation texture) {
        return textured("m_110476_", texture);
    }

    private static RenderType textured(String kind, ResourceLocation texture) {
        Objects.requireNonNull(texture, "texture");
        return TEXTURED.computeIfAbsent(kind + "(" + texture + ")", k -> new RenderType(kind, texture));
    }

    /** setupRenderState: selects this layer's shader. */
    public void m_110185_() {
        // Only the shader is set, and clearing does nothing; real layers also set texture,
        // blending and depth state.
        RenderSystem.setShader(() -> SHADER);
    }

    /** clearRenderState */
    public void m_110188_() {
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "(" + texture + ")";
    }
}
