package de.peldedor.blueprints.spawn;

import javax.annotation.Nullable;

/**
 * What the server last said to this client.
 */
public final class SpawnClientState {

    /** Null until the first reply. */
    @Nullable
    public static volatile SpawnStatusMessage status;

    /** Counts arrivals so a screen can tell that something changed without diffing fields. */
    public static volatile int updates;

    private SpawnClientState() {}
}
