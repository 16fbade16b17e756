// Stand-in for Minecraft 1.20.1: compiles the level's render chunks. Plain here: only the render chunk and compiled-chunk types.
package net.minecraft.client.renderer.chunk;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;

public class ChunkRenderDispatcher {
    /** One 16x16x16 render section of the view area. */
    public static class RenderChunk {
        /** The compiled result, replaced when a rebuild lands. */
        public final AtomicReference<CompiledChunk> f_112784_ = new AtomicReference<>(CompiledChunk.f_112748_);
        private final BlockPos origin;

        public RenderChunk(BlockPos origin) {
            this.origin = origin;
        }

        /** getOrigin: the section's minimum corner. */
        public BlockPos m_112839_() {
            return origin;
        }

        /** isDirty: a rebuild is pending. */
        public boolean m_112841_() {
            // Always false here; the real section reports a pending rebuild.
            return false;
        }
    }

    /** The compiled geometry of a render chunk. */
    public static class CompiledChunk {
        /** The shared value of a chunk not compiled yet. */
        public static final CompiledChunk f_112748_ = new CompiledChunk();

        public CompiledChunk() {
        }
    }
}
