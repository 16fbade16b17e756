package de.peldedor.blueprints.client.table;

import com.mojang.blaze3d.vertex.PoseStack;

import de.peldedor.blueprints.BlueprintsConfig;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The terrain view: the surrounding world drawn through the shared map cache, with the
 * design's block overrides applied.
 */
final class WorldMesh implements AutoCloseable {
    private double centerX;
    private double centerZ;
    private Map<Long, BlockState> overrides = Map.of();

    void follow(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    /**
     * The overrides are remembered here and also pushed to the shared cache, so hasOverrides()
     * reflects the last value set.
     */
    void setOverrides(Map<Long, BlockState> next) {
        overrides = next;
        MapCache.get().setOverrides(next);
    }

    /** True when design overrides are set. */
    boolean hasOverrides() {
        return !overrides.isEmpty();
    }

    void update(ClientLevel level) {
        MapCache cache = MapCache.get();
        cache.follow(level);
        cache.tick();
    }

    void render(PoseStack pose, float zoom, int[] visible, boolean detail,
                Predicate<int[]> chunkOnScreen) {
        MapCache cache = MapCache.get();
        int radius = BlueprintsConfig.MAP_DETAIL_RADIUS.get();
        // With detail off, the LOD pass draws every visible chunk.
        Set<Long> drawn = detail
                ? cache.drawDetail(pose, centerX, centerZ, radius, visible, chunkOnScreen)
                : Set.<Long>of();
        // The LOD pass gets the chunks already drawn in detail so they are not drawn twice.
        cache.drawLod(pose, centerX, centerZ, zoom, visible, drawn, radius);
    }

    /** True when the map cache has no pending work. */
    boolean ready() {
        return MapCache.get().idle();
    }

    /** The map cache's build state for diagnostics. */
    String stats() {
        return MapCache.get().stats();
    }

    @Override
    public void close() {
        // The cache is shared, so closing clears its overrides for every user, not just this view.
        MapCache.get().setOverrides(Map.of());
    }
}
