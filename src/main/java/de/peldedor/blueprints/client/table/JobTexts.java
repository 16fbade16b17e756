/*
 * Turns a job status into a one-line translatable text and a colour. Each state picks its own key
 * under a shared prefix, plus the counters that key needs.
 */
package de.peldedor.blueprints.client.table;

import de.peldedor.blueprints.job.JobStatus;

import net.minecraft.network.chat.Component;

/** Status line and colour for a job. */
final class JobTexts {

    private JobTexts() {
    }

    static Component line(JobStatus s) {
        String k = "table.architectblueprints.job.";
        return switch (s.state()) {
            // An idle job shows an empty line.
            case IDLE -> Component.m_237119_();
            case PLANNING -> Component.m_237110_(k + "planning", s.percent());
            case WAITING_CHUNKS -> Component.m_237110_(k + "waiting_chunks", s.waitingChunks(), s.percent());
            case WORKING -> Component.m_237110_(k + "working", s.percent(), s.placed());
            case MISSING_ITEMS -> Component.m_237110_(k + "missing", s.lackingKinds(), s.percent());
            case BLOCKED -> Component.m_237110_(k + "blocked", s.blocked());
            case DONE -> Component.m_237110_(k + "done", s.placed());
            case CANCELLED -> Component.m_237110_(k + "cancelled", s.placed());
            // A rejected job shows the status's own message instead of a translation key.
            case REJECTED -> s.message();
        };
    }

    static int color(JobStatus s) {
        return switch (s.state()) {
            case PLANNING, WAITING_CHUNKS -> BlueprintStyle.ACCENT;
            case MISSING_ITEMS, BLOCKED, REJECTED -> BlueprintStyle.ALERT;
            // This default catches IDLE, WORKING, DONE and CANCELLED.
            default -> BlueprintStyle.GOOD;
        };
    }
}
