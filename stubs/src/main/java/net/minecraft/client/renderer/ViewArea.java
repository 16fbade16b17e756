// Stand-in for Minecraft 1.20.1: the grid of render chunks around the camera. Plain here: an empty grid.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;

public class ViewArea {
    /** The render chunks of the grid. */
    public ChunkRenderDispatcher.RenderChunk[] f_110843_ = new ChunkRenderDispatcher.RenderChunk[0];

    public ViewArea() {
    }
}
