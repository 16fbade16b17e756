package de.peldedor.blueprints.job;

import java.util.Collection;
import java.util.List;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The only thing that differs between architect jobs: *what* they build.
 * Each source owns its progress, its NBT persistence and its block stream.
 */
public interface JobSource {
    /** Identifies the source. */
    String type();

    /** The job state to persist into NBT. */
    CompoundTag save();

    /** The chunks this source works on. */
    Collection<Long> chunks();

    /** Optional preparation before generating, limited by {@code budget}. */
    default void prepare(ServerLevel level, LongPredicate available, int budget) {
    }

    /**
     * The next changes of one chunk's portion, in order — place and remove alike. Returns
     * {@code null} when this chunk must not be touched now.
     */
    @Nullable
    List<BlockChange> generate(ServerLevel level, long chunk, LongPredicate available);

    /** The source's display label. */
    Component label();

    /** Per-tick block budget. */
    default int blocksPerTick() {
        return 64;
    }

    /** Whether the source is cost-free. Defaults 'no'. */
    default boolean free() {
        return false;
    }

    /** Whether removed blocks are kept. Defaults 'no'. */
    default boolean keepRemoved() {
        return false;
    }

    /** The inventory item a target state is paid with: block items as themselves. */
    default Item costItem(BlockState target) {
        // Blocks without an item map to whatever their item lookup yields.
        return target.m_60734_().m_5456_();
    }

    /**
     * One-time hook when the source is finished; {@code cancelled} distinguishes an explicit stop.
     */
    default void finished(WorldJob job, ServerLevel level, boolean cancelled) {
    }

    /** Undo limit for this source — 0 (the default) opts out. */
    default int undoLimit() {
        // Zero or less means no undo history is kept for this source.
        return 0;
    }
}
