package de.peldedor.blueprints.client.table;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The planner's terrain backdrop: heights come from {@code LodStore}, level tracking from
 * {@code MapCache}.
 */
final class TerrainMap implements AutoCloseable {

    /**
     * Reserved value that no real height uses, so callers can tell that a column has no data.
     */
    static final short UNKNOWN = Short.MIN_VALUE; // height marker for unknown columns

    /** Does nothing. */
    void follow(double worldX, double worldZ) {
    }

    /** Lets the map cache follow the given client level. */
    void update(ClientLevel level) {
        // Only the map cache is told about the level; the heights still come from the LOD store.
        MapCache.get().follow(level);
    }

    /** Height at a world column, read from the LOD store. */
    short height(int wx, int wz) {
        return LodStore.get().height(wx, wz);
    }

    /** Whether the LOD store has settled. */
    boolean ready() {
        return LodStore.get().settled();
    }

    /** Does nothing. */
    void reopen() {
    }

    /**
     * The map holds no resources of its own; the stores it reads are shared singletons and stay
     * open.
     */
    @Override
    public void close() {
        // Nothing to release.
    }
}
