/*
 * Turns a player's three chosen positions into a bounded cuboid and rejects it when capture is
 * disabled, too large or too far away. Otherwise it reads the blocks from the level, encodes them
 * in the structure format and hands them to the library for saving. Each check returns with a
 * status message before anything is read.
 */
package de.peldedor.blueprints.library;

import de.peldedor.blueprints.BlueprintsConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Captures a selection into the library, server-side. The player contributes
 * only the two corners and a third position whose height extends the
 * selection; size and contents are read here.
 */
public final class BlueprintCapture {
    /** Block-entity tags that must not ride along into blueprints. */
    private static final Set<String> INVENTORY_KEYS = Set.of(
            "Items", "Item", "RecordItem", "Book", "LootTable", "LootTableSeed");
    /**
     * Radius in blocks; it is squared below so it can be compared with the player's squared
     * distance without a root.
     */
    private static final double MAX_DISTANCE = 128;

    private BlueprintCapture() {}

    public static void capture(ServerPlayer player, String name, BlockPos a, BlockPos b, BlockPos c) {
        if (!BlueprintsConfig.ALLOW_CAPTURE.get()) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.capture_disabled"), true);
            return;
        }
        // X and Z span only corners a and b, while Y also takes c, so c can only stretch the
        // height: a=(0,64,0), b=(4,64,3), c=(2,70,9) give min (0,64,0) and max (4,70,3).
        BlockPos min = new BlockPos(Math.min(a.m_123341_(), b.m_123341_()),
                Math.min(Math.min(a.m_123342_(), b.m_123342_()), c.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()));
        BlockPos max = new BlockPos(Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(Math.max(a.m_123342_(), b.m_123342_()), c.m_123342_()),
                Math.max(a.m_123343_(), b.m_123343_()));
        // Bounds are inclusive, hence the +1; the example above yields a size of 5 × 7 × 4.
        Vec3i size = new Vec3i(max.m_123341_() - min.m_123341_() + 1,
                max.m_123342_() - min.m_123342_() + 1,
                max.m_123343_() - min.m_123343_() + 1);
        int limit = BlueprintsConfig.MAX_CAPTURE_SIZE.get();
        // Each axis is checked on its own, so a limit of 32 allows 32 × 32 × 32 but rejects 33 × 1
        // × 1.
        if (size.m_123341_() > limit || size.m_123342_() > limit || size.m_123343_() > limit) {
            player.m_5661_(Component.m_237110_("message.architectblueprints.too_big", limit), true);
            return;
        }
        // Distance is measured to the min corner only, not to the nearest point of the selection.
        if (player.m_20238_(min.m_252807_()) > MAX_DISTANCE * MAX_DISTANCE) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.too_far"), true);
            return;
        }
        List<Blueprint.Entry> entries = read(player.m_284548_(), min, size);
        try {
            BlueprintLibrary.save(player.f_8924_, name, BlueprintFormat.write(size, entries));
            player.m_5661_(Component.m_237110_("message.architectblueprints.captured", name, entries.size()), false);
        } catch (IOException e) {
            player.m_5661_(Component.m_237110_("message.architectblueprints.save_failed", e.getMessage()), false);
        }
    }

    /** Reads the selected cuboid into relative-position entries; block entity
     *  data loses its position and inventory keys. */
    public static List<Blueprint.Entry> read(ServerLevel level, BlockPos min, Vec3i size) {
        List<Blueprint.Entry> entries = new ArrayList<>();
        // Iterates the inclusive cuboid from min to min + size - 1 on every axis.
        for (BlockPos pos : BlockPos.m_121940_(min, min.m_7918_(
                size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60713_(Blocks.f_50454_)) continue;
            CompoundTag nbt = null;
            BlockEntity be = level.m_7702_(pos);
            if (be != null) {
                // Position keys are dropped so the data is no longer tied to the capture spot, and
                // inventory-like keys so contents are not copied into the blueprint.
                nbt = be.m_187481_();
                for (String key : List.of("x", "y", "z")) nbt.m_128473_(key);
                INVENTORY_KEYS.forEach(nbt::m_128473_);
            }
            // Stored positions are relative to min and made immutable, since the cuboid iteration
            // may reuse one mutable position.
            entries.add(new Blueprint.Entry(pos.m_121996_(min).m_7949_(), state, nbt));
        }
        return entries;
    }
}
