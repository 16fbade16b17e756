package de.peldedor.blueprints.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side cache of {@link JobStatus} entries, one per job type.
 */
public final class JobClientState {
    private static final Map<String, JobStatus> STATUS = new ConcurrentHashMap<>();
    /**
     * Volatile so readers on other threads see the bump. The increment itself is not atomic, so
     * concurrent accepts can lose a count.
     */
    private static volatile int version;

    private JobClientState() {
    }

    /** The server rules as known to the client — defaults until replaced. */
    public record Rules(boolean shapesFree, boolean terraformFree, boolean kitFree,
                        boolean keepDug, boolean blueprintsFree) {
        /**
         * Only keepDug defaults to true; every cost-free flag starts off.
         */
        public static final Rules DEFAULT = new Rules(false, false, false, true, false);
    }

    public static volatile Rules rules = Rules.DEFAULT;

    public static JobStatus get(String type) {
        JobStatus s = STATUS.get(type);
        // Unknown types get a fresh idle status; it is not cached.
        return s != null ? s : JobStatus.idle(type);
    }

    public static void accept(JobStatus status) {
        STATUS.put(status.type(), status);
        // Bumped on every accept, even when the status is unchanged, so version compares only
        // detect possible change.
        version++;
    }

    /** Change counter — bumped whenever the cached statuses change. */
    public static int version() {
        return version;
    }

    public static void clear() {
        STATUS.clear();
        version++;
    }
}
