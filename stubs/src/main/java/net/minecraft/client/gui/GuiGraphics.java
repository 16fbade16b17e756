// Stand-in for Minecraft 1.20.1: the GUI drawing context (fills, text, items, textures, scissor) with its pose stack. Plain here: draws nothing, but the pose stack is real and text calls return the x after the text.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public GuiGraphics() {
        this(new MultiBufferSource.BufferSource());
    }

    /** pose: the GUI pose stack. */
    public PoseStack m_280168_() {
        return pose;
    }

    /** bufferSource */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** flush: draws what is batched. */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** enableScissor: clips to the rectangle (x0, y0)-(x1, y1). */
    public void m_280588_(int x0, int y0, int x1, int y1) {
        scissors.push(new int[] {x0, y0, x1, y1});
    }

    /** disableScissor: back to the previous clip. */
    public void m_280618_() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }

    /** fill: the rectangle (x0, y0)-(x1, y1) in ARGB. */
    public void m_280509_(int x0, int y0, int x1, int y1, int argb) {
    }

    /** renderOutline: a one-pixel frame of the rectangle at (x, y) with width and height. */
    public void m_280637_(int x, int y, int width, int height, int argb) {
    }

    /** drawString with optional shadow; returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        // A null text gives x here but 0 in Minecraft, and a shadow adds nothing here where
        // Minecraft returns one pixel more.
        return text == null ? x : x + font.m_92895_(text);
    }

    /** drawString of a component; returns the x after the text. */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text);
    }

    /** drawString of a component with shadow; returns the x after the text. */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    /** drawString of a laid-out line; returns the x after the text. */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.m_92724_(text);
    }

    /** drawCenteredString: centred on x, with shadow. */
    public void m_280137_(Font font, String text, int x, int y, int color) {
    }

    /** drawCenteredString of a component: centred on x, with shadow. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }

    /** renderItem: the stack's icon at (x, y), 16x16. */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** renderTooltip of one component at the mouse. */
    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
    }

    /** blit: a region (u, v, uWidth x vHeight) of a texture (textureWidth x textureHeight) stretched to (x, y, width x height). */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }
}
