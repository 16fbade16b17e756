/*
 * Caches offscreen thumbnail textures of block meshes under string keys and fills them in lazily.
 * get() registers a queued source and returns whatever texture exists so far. tick(), run on the
 * main thread, starts queued sources, collects finished futures, hands non-empty results to
 * BlockMesh.bake and renders the baked mesh into a SIZE by SIZE texture. Each Thumb moves from
 * waiting to future to baking, and ends with a texture or marked failed or empty. busy(),
 * failed(), stats() and retryFailed() only read or reset those fields, and the access-ordered map
 * lets trim() evict the least recently requested idle entries.
 */
package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Small offscreen thumbnails of building meshes: baked once, rendered once into a texture. */
final class Thumbnails {
    /**
     * Pixel edge of both the offscreen render target and the image read back from it.
     */
    static final int SIZE = 192;
    /**
     * trim() removes only idle entries, so while many jobs run the cache can stay above this
     * limit.
     */
    private static final int MAX_CACHED = 256;

    /**
     * Counted in tick() over plain-supplier futures and every baking entry, including baking Async
     * thumbnails whose future is already cleared.
     */
    private static final int MAX_IN_FLIGHT = 2;
    /** Async sources are capped separately from the generic background jobs. */
    private static final int MAX_ASYNC = 6;
    /**
     * Measured from startedAt and applied only to Async sources; plain suppliers never time out.
     */
    private static final long ASYNC_TIMEOUT_MS = 90_000;
    /**
     * Only entries marked failed are re-queued automatically after this delay; empty results come
     * back only through retryFailed().
     */
    private static final long RETRY_MS = 30_000;

    /** Async-capable thumbnail source; start() begins the work and returns its future. */
    interface Async extends Supplier<List<BlockMesh.Entry>> {
        /**
         * If start() throws, tick() wraps the exception in a failed future, so it is handled like
         * any other failure.
         */
        CompletableFuture<List<BlockMesh.Entry>> start();
        @Override default List<BlockMesh.Entry> get() { return start().join(); }
    }

    /**
     * source is kept for retries, while waiting is cleared as soon as the job starts.
     */
    private static final class Thumb {
        @Nullable Supplier<List<BlockMesh.Entry>> source;
        long startedAt;
        long failedAt;
        @Nullable ResourceLocation texture;
        @Nullable DynamicTexture dynamic;
        @Nullable CompletableFuture<List<BlockMesh.Entry>> future;
        boolean baking;
        boolean failed;
        boolean empty;
        /** Source queued but not started yet. */
        @Nullable Supplier<List<BlockMesh.Entry>> waiting;
    }

    /**
     * Access order is on, so every CACHE.get, including the one in failed(), moves an entry to the
     * end, and trim() sees the least recently requested entries first.
     */
    private static final Map<String, Thumb> CACHE = new LinkedHashMap<>(64, 0.75f, true);

    private Thumbnails() {}

    /** Requests a thumbnail; the texture shows up once the background job and bake are done. */
    @Nullable
    static ResourceLocation get(String key, Supplier<List<BlockMesh.Entry>> blocks) {
        Thumb thumb = CACHE.get(key);
        if (thumb == null) {
            thumb = new Thumb();
            // A later call with the same key ignores its supplier, because the existing Thumb is
            // reused.
            thumb.waiting = blocks;
            thumb.source = blocks;
            CACHE.put(key, thumb);
            // If every older entry is busy, trim() can evict this new idle entry at once; the next
            // get() creates it again.
            trim();
        }
        // Stays null until render() has registered the texture.
        return thumb.texture;
    }

    /** True while any thumbnail job is still queued or running; poll so new ones actually start. */
    static boolean busy() {
        for (Thumb t : CACHE.values()) {
            if (t.waiting != null || t.future != null || t.baking) return true;
        }
        return false;
    }

    /** True when this thumbnail has failed or came out empty; the caller may show a hint. */
    static boolean failed(String key) {
        Thumb thumb = CACHE.get(key);
        return thumb != null && (thumb.failed || thumb.empty);
    }

    /** Slot counts for diagnostics. */
    static String stats() {
        int loaded = 0;
        int failed = 0;
        int loading = 0;
        int waiting = 0;
        for (Thumb t : CACHE.values()) {
            // The branches are checked in priority order, so each entry is counted once; an entry
            // matching none of them is not counted.
            if (t.texture != null) {
                loaded++;
            } else if (t.failed || t.empty) {
                failed++;
            } else if (t.future != null || t.baking) {
                loading++;
            } else if (t.waiting != null) {
                waiting++;
            }
        }
        return "thumbnails loaded=" + loaded + " failed=" + failed + " loading=" + loading
                + " waiting=" + waiting;
    }

    /** Re-queues every failed or empty thumbnail that has a source and is not currently running. */
    static void retryFailed() {
        for (Thumb t : CACHE.values()) {
            if (!(t.failed || t.empty) || t.texture != null || t.source == null) continue;
            // A running future is left alone so the finished result is not overwritten by a second
            // start.
            if (t.future != null) continue;
            t.failed = false;
            t.empty = false;
            // Re-queued only; tick() starts it under the usual caps.
            t.waiting = t.source;
        }
    }

    /** Main thread: starts waiting jobs up to the cap and renders finished ones. */
    static void tick() {
        // A single timestamp drives every start, timeout and retry decision in this tick.
        long now = System.currentTimeMillis();
        int inFlight = 0;
        int async = 0;
        for (Thumb t : CACHE.values()) {
            if (t.future != null && t.source instanceof Async) async++;
            else if (t.future != null || t.baking) inFlight++;
            // Expired failure: re-queue and try again.
            if (t.failed && t.texture == null && t.source != null && t.future == null
                    && now - t.failedAt > RETRY_MS) {
                // Example: an entry that failed at time T is re-queued on the first tick after T
                // plus 30 000 ms.
                t.failed = false;
                t.waiting = t.source;
            }
        }

        for (Thumb t : CACHE.values()) {
            // Async sources are started directly on this thread through start(), not on the
            // background executor.
            if (t.waiting instanceof Async source && async < MAX_ASYNC) {
                try {
                    t.future = source.start();
                } catch (RuntimeException e) {
                    // The failed future is already done, so the completion check below marks it
                    // failed in this same tick.
                    t.future = CompletableFuture.failedFuture(e);
                }
                t.startedAt = now;
                t.waiting = null;
                async++;
            } else if (t.waiting != null && !(t.waiting instanceof Async) && inFlight < MAX_IN_FLIGHT) {
                // Plain suppliers run on LiveMesh.BACKGROUND.
                t.future = CompletableFuture.supplyAsync(t.waiting, LiveMesh.BACKGROUND);
                t.startedAt = now;
                t.waiting = null;
                inFlight++;
            }
            if (t.future != null && !t.future.isDone() && t.source instanceof Async
                    && now - t.startedAt > ASYNC_TIMEOUT_MS) {
                // cancel(false) does not interrupt the work, and the continue skips the completion
                // check for this entry.
                t.future.cancel(false);
                t.future = null;
                t.failed = true;
                t.failedAt = now;
                continue;
            }
            if (t.future != null && t.future.isDone()) {
                List<BlockMesh.Entry> entries;
                // Exceptional or cancelled futures throw from join(); they become null here, just
                // like a source that returns null, and both are marked failed.
                try { entries = t.future.join(); } catch (RuntimeException e) { entries = null; }
                t.future = null;
                if (entries == null) { t.failed = true; t.failedAt = now; }
                else if (entries.isEmpty()) t.empty = true;
                else {
                    t.baking = true;
                    Thumb target = t;
                    // The callback clears baking and always closes the mesh, even if render()
                    // throws.
                    BlockMesh.bake(entries, mesh -> {
                        target.baking = false;
                        try { render(target, mesh); } finally { mesh.close(); }
                    });
                }
            }
        }
    }

    /**
     * Draws the mesh into a temporary target and reads the pixels back into a registered
     * DynamicTexture. The global projection, vertex sorting and model-view stack are restored in
     * finally blocks, and any RuntimeException marks the thumbnail failed.
     */
    private static void render(Thumb thumb, BlockMesh mesh) {
        Minecraft mc = Minecraft.m_91087_();
        TextureTarget target = new TextureTarget(SIZE, SIZE, true, Minecraft.f_91002_);
        try {
            target.m_83931_(0F, 0F, 0F, 0F);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);

            // Orthographic projection around the mesh and an isometric view.
            Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
            // Saved so the projection and sorting that other rendering relies on can be put back
            // after the draw.
            VertexSorting oldSorting = RenderSystem.getVertexSorting();
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(-1f, 1f, -1f, 1f, -100f, 100f),
                    VertexSorting.f_276633_);
            PoseStack modelView = RenderSystem.getModelViewStack();
            modelView.m_85836_();
            try {
                modelView.m_166856_();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.enableDepthTest();
                RenderSystem.depthMask(true);

                PoseStack pose = new PoseStack();
                // The orthographic box spans -1 to 1, so the mesh radius maps to 0.94 and leaves a
                // small margin. For example, a radius of 10 gives a scale of 0.094.
                float scale = (float) (0.94 / mesh.radius());
                pose.m_85841_(scale, scale, scale);
                pose.m_252781_(Axis.f_252529_.m_252977_(28));
                pose.m_252781_(Axis.f_252436_.m_252977_(-35));
                // This is applied last, so it acts first on the vertices: the mesh is centred at
                // the origin, then rotated by 28 and -35 degrees, then scaled.
                pose.m_85837_(-mesh.centerX(), -mesh.centerY(), -mesh.centerZ());
                mesh.draw(pose);
            } finally {
                // This runs even if draw throws, and the exception then reaches the outer catch.
                modelView.m_85849_();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            }

            // Read the color target back into an image and flip it vertically.
            NativeImage image = new NativeImage(SIZE, SIZE, false);
            target.m_83956_();
            image.m_85045_(0, false);
            image.m_85122_();
            target.m_83963_();

            DynamicTexture texture = new DynamicTexture(image);
            thumb.dynamic = texture;
            // The returned location is what get() hands to callers from then on.
            thumb.texture = mc.m_91097_().m_118490_("architectblueprints_thumb", texture);
        } catch (RuntimeException e) {
            thumb.failed = true;
        } finally {
            // Runs on both success and failure, so the temporary target is always released.
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }

    private static void trim() {
        Iterator<Map.Entry<String, Thumb>> it = CACHE.entrySet().iterator();
        // Stops once the size is back to MAX_CACHED or the end is reached; entries with a future
        // or a bake in progress are skipped.
        while (CACHE.size() > MAX_CACHED && it.hasNext()) {
            Thumb t = it.next().getValue();
            if (t.future == null && !t.baking) {
                if (t.texture != null) {
                    // The texture registration is released before the entry is removed.
                    Minecraft.m_91087_().m_91097_().m_118513_(t.texture);
                }
                it.remove();
            }
        }
    }
}
