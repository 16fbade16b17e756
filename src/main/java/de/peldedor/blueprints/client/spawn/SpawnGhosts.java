/*
 * Keeps the current spawn plan in static state, a list of designs and a list of spots that point
 * at them by index, and draws it each frame after translucent blocks. set replaces the plan and
 * restarts a ten-minute clock; clear or expiry empties it. Each spot gets a wireframe box, and up
 * to MAX_MODELS spots also get a faded model of a dummy entity built once per design and cached.
 * That model goes through a buffer source that sends the entity's texture layers into one
 * translucent type and drops every other layer.
 */
package de.peldedor.blueprints.client.spawn;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.peldedor.blueprints.spawn.EntityDesign;
import de.peldedor.blueprints.spawn.SpawnPlanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/** Client ghost overlay for the spawn planner: one spot = one dummy entity. */
public final class SpawnGhosts {

    /** Per-frame model cap (wireframes go on for all spots); the rest of
     *  the spots show as boxes only. */
    public static final int MAX_MODELS = 48;
    /**
     * 600,000 ms, counted from the last set call.
     */
    private static final long LIFETIME_MS = 10 * 60 * 1000;

    private static List<EntityDesign> designs = List.of();
    private static List<SpawnPlanner.Spot> spots = List.of();
    /**
     * Keyed by design index, so spots sharing a design share one entity, whose rotation is
     * rewritten before each spot draws.
     */
    private static final Map<Integer, Entity> DUMMIES = new HashMap<>();
    /**
     * Only set resets this; clear leaves it as is, and with no spots the render handler returns
     * before reading it.
     */
    private static long since;

    private SpawnGhosts() {}

    public static void set(List<EntityDesign> newDesigns, List<SpawnPlanner.Spot> newSpots) {
        designs = new ArrayList<>();
        for (EntityDesign d : newDesigns) designs.add(d.copy());
        spots = List.copyOf(newSpots);
        // Cached dummies belong to the old design indices, so they are dropped with the plan.
        DUMMIES.clear();
        since = System.currentTimeMillis();
    }

    public static void clear() {
        designs = List.of();
        spots = List.of();
        DUMMIES.clear();
    }

    public static boolean active() {
        return !spots.isEmpty();
    }

    public static List<SpawnPlanner.Spot> spots() {
        return spots;
    }

    public static List<EntityDesign> designs() {
        return designs;
    }

    static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || spots.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // Dummies are created in the client level, so nothing draws until one exists.
        if (mc.f_91073_ == null) return;
        if (System.currentTimeMillis() - since > LIFETIME_MS) {
            clear();
            return;
        }
        Camera camera = event.getCamera();
        Vec3 cam = camera.m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Alpha factor swinging between 0.30 and 0.60, a full cycle taking 600π ≈ 1885 ms.
        float pulse = 0.45f + 0.15f * (float) Math.sin(System.currentTimeMillis() / 300.0);
        int models = 0;
        for (SpawnPlanner.Spot spot : spots) {
            Entity e = dummy(spot.design());
            if (e == null) continue;
            // The model and the box are both placed relative to the camera position.
            double dx = spot.x() - cam.f_82479_, dy = spot.y() - cam.f_82480_, dz = spot.z() - cam.f_82481_;
            // The type's box at the spot, moved by minus the camera position into the same space
            // as the offsets.
            AABB box = e.m_6095_().m_20585_(spot.x(), spot.y(), spot.z())
                    .m_82386_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
            LevelRenderer.m_109646_(pose, buffers.m_6299_(RenderType.m_110504_()), box, 1f, 0.83f, 0.3f, 0.9f);
            // The counter rises before the test for every spot reaching here, hanging ones
            // included, so with a cap of 48 the first 48 such spots use up the model budget and
            // later ones draw only their box; spots with a hang value never get a model.
            if (models++ >= MAX_MODELS || spot.hang() != null) continue; // wireframe only
            // Current and previous rotations are set alike, so interpolation between them cannot
            // turn the ghost away from the spot's yaw.
            e.m_146922_(spot.yaw());
            e.f_19859_ = spot.yaw();
            if (e instanceof LivingEntity living) {
                living.f_20883_ = living.f_20884_ = spot.yaw();
                living.f_20885_ = living.f_20886_ = spot.yaw();
            }
            // The renderer's texture for this entity decides which layers GhostSource keeps.
            ResourceLocation tex = mc.m_91290_().m_114382_(e).m_5478_(e);
            MultiBufferSource ghost = new GhostSource(buffers, tex, pulse);
            try {
                // A fixed packed light value is used rather than the light at the spot.
                mc.m_91290_().m_114384_(e, dx, dy, dz, spot.yaw(), 0f, pose, ghost, 0xF000F0);
            } catch (RuntimeException ignored) {
                // a failing renderer only skips this ghost
            }
        }
        // Ends the buffer source's batches once all spots are queued, emitting the boxes and
        // ghosts of this frame.
        buffers.m_109911_();
    }

    private static Entity dummy(int design) {
        // An index outside the design list yields null and the spot is skipped.
        if (design < 0 || design >= designs.size()) return null;
        // When the factory returns null nothing is stored, so a design whose entity cannot be made
        // is tried again next frame.
        return DUMMIES.computeIfAbsent(design, i -> {
            EntityDesign d = designs.get(i);
            EntityType<?> type = d.entityType();
            Minecraft mc = Minecraft.m_91087_();
            Entity e = type == null ? null : type.m_20615_(mc.f_91073_);
            if (e != null) {
                try {
                    // apply the design, then mirror its gear onto the preview
                    EntityDesign.applyTo(e, d.overlay, mc.f_91074_ == null ? null : mc.f_91074_.m_20148_());
                    // The entity's own saved data, written into a fresh tag after the design is
                    // applied, is what the gear sync reads.
                    PreviewSync.sync(e, e.m_20240_(new CompoundTag()));
                } catch (RuntimeException ignored) {
                    // best effort; the entity still renders
                }
            }
            return e;
        });
    }

    /** Routes the entity's own texture render types into one translucent type
     *  with a tint and faded alpha; all other layers are dropped. */
    private static final class GhostSource implements MultiBufferSource {
        private final MultiBufferSource.BufferSource inner;
        private final Set<RenderType> main;
        private final RenderType target;
        private final float alpha;

        GhostSource(MultiBufferSource.BufferSource inner, ResourceLocation tex, float alpha) {
            this.inner = inner;
            // Eight render types built from the same texture; equality with a requested type
            // decides whether a layer is kept.
            this.main = Set.of(RenderType.m_110458_(tex), RenderType.m_110452_(tex),
                    RenderType.m_110446_(tex), RenderType.m_110473_(tex),
                    RenderType.m_110470_(tex), RenderType.m_110464_(tex),
                    RenderType.m_110476_(tex), RenderType.m_110467_(tex));
            // Every kept layer is redrawn in this single type built from the same texture.
            this.target = RenderType.m_110473_(tex);
            this.alpha = alpha;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Each matching request gets a fresh Tinted wrapper; anything else goes to NOOP and is
            // discarded.
            return main.contains(type) ? new Tinted(inner.m_6299_(target), alpha) : NOOP;
        }
    }

    /** Cools the colour slightly and scales alpha. */
    private static final class Tinted implements VertexConsumer {
        private final VertexConsumer delegate;
        private final float alpha;

        Tinted(VertexConsumer delegate, float alpha) {
            this.delegate = delegate;
            this.alpha = alpha;
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                           float u, float v, int overlay, int light, float nx, float ny, float nz) {
            // White input r 1, g 1, b 1, a 1 with pulse 0.45 leaves 0.75, 0.88, 1.0 and 0.45.
            delegate.m_5954_(x, y, z, r * 0.75f, g * 0.88f, b, a * alpha, u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            delegate.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // The integer path truncates: 255 channels give 191, 224, 255 and, at pulse 0.45,
            // alpha 114.
            delegate.m_6122_((int) (r * 0.75f), (int) (g * 0.88f), b, (int) (a * alpha));
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            delegate.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            delegate.m_7122_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            delegate.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            delegate.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            delegate.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            // The default colour keeps its red, green and blue but still has its alpha faded.
            delegate.m_7404_(r, g, b, (int) (a * alpha));
        }

        @Override
        public void m_141991_() {
            delegate.m_141991_();
        }
    }

    /**
     * Accepts and drops every call, returning itself so chained calls keep going.
     */
    private static final VertexConsumer NOOP = new VertexConsumer() {
        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5954_(float x, float y, float z, float r, float g, float b, float a,
                           float u, float v, int overlay, int light, float nx, float ny, float nz) {
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    };
}
