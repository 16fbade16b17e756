/*
 * Carries one job's display status between server and client. write serialises every field in a
 * fixed order, and read must consume the fields in that same order; both sides cap the
 * missing-item list at MAX_NEEDS. idle and rejected build the two zero-progress statuses, and
 * lackingKinds counts how many needed items are still short.
 */
package de.peldedor.blueprints.job;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * One job's shared display status, written to and read from the network.
 */
public record JobStatus(
    String type,
    Component label, State state, int percent, int placed, int blocked,
    int waitingChunks, int unplannedChunks, List<Need> missing, Component message) {
    public enum State {
        IDLE,
        WORKING,
        PLANNING,
        WAITING_CHUNKS,
        MISSING_ITEMS,
        BLOCKED,
        DONE,
        CANCELLED,
        /** The command was refused before anything ran. */
        REJECTED;

        /**
         * Five states count as running; IDLE, DONE, CANCELLED and REJECTED do not.
         */
        public boolean running() {
            return this == WORKING || this == PLANNING || this == WAITING_CHUNKS
                || this == MISSING_ITEMS || this == BLOCKED;
        }
    }

    /** One sought item: how many the plan shows in total versus how many are at hand. */
    public record Need(Item item, int need, int have) {
        /**
         * The shortfall is clamped at zero: need 10 with have 3 gives 7, and have 12 gives 0.
         */
        public int lacking() {
            return Math.max(0, need - have);
        }
    }

    /** The idle placeholder before any job of a type ran. */
    public static JobStatus idle(String type) {
        return new JobStatus(type, Component.m_237119_(), State.IDLE, 0, 0, 0, 0, 0,
            List.of(), Component.m_237119_());
    }

    /** An up-front failure: nothing ran, the message carries the reason. */
    public static JobStatus rejected(String type, Component label, Component reason) {
        return new JobStatus(type, label, State.REJECTED, 0, 0, 0, 0, 0,
            List.of(), reason);
    }

    /** Cap on the missing list written to the network. */
    public static final int MAX_NEEDS = 24;

    /**
     * Counts entries that are still short, not item totals: needs (10, 3) and (5, 8) give 1.
     */
    public int lackingKinds() {
        int n = 0;
        for (Need need : missing) {
            if (need.lacking() > 0) {
                n++;
            }
        }
        return n;
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130070_(type);
        buf.m_130083_(label);
        buf.m_130068_(state);
        buf.m_130130_(percent);
        buf.m_130130_(placed);
        buf.m_130130_(blocked);
        buf.m_130130_(waitingChunks);
        buf.m_130130_(unplannedChunks);
        // The count and the loop share the cap: with 30 needs, 24 are written and the rest are
        // dropped.
        buf.m_130130_(Math.min(MAX_NEEDS, missing.size()));
        for (int i = 0; i < missing.size() && i < MAX_NEEDS; i++) {
            Need n = missing.get(i);
            // Each item is sent as its registry id.
            buf.m_130085_(BuiltInRegistries.f_257033_.m_7981_(n.item()));
            buf.m_130130_(n.need());
            buf.m_130130_(n.have());
        }
        buf.m_130083_(message);
    }

    public static JobStatus read(FriendlyByteBuf buf) {
        String type = buf.m_130277_();
        Component label = buf.m_130238_();
        State state = buf.m_130066_(State.class);
        int percent = buf.m_130242_();
        int placed = buf.m_130242_();
        int blocked = buf.m_130242_();
        int waiting = buf.m_130242_();
        int unplanned = buf.m_130242_();
        // The read side applies the same cap as write.
        int n = Math.min(MAX_NEEDS, buf.m_130242_());
        List<Need> missing = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            ResourceLocation id = buf.m_130281_();
            // An id the registry does not know becomes Items.f_42127_ instead of causing a
            // failure.
            Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElse(Items.f_42127_);
            // Java evaluates arguments left to right, so the first number read is need and the
            // second is have, matching the order in write.
            missing.add(new Need(item, buf.m_130242_(), buf.m_130242_()));
        }
        return new JobStatus(type, label, state, percent, placed, blocked,
            waiting, unplanned, missing, buf.m_130238_());
    }
}
