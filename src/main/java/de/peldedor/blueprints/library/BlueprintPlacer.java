package de.peldedor.blueprints.library;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.job.JobStatus;
import de.peldedor.blueprints.job.WorldJobs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Writes a {@link Blueprint} into the world (server-side): when paying, each block that is still
 * missing is consumed from the player's inventory, items that are not there are reported back,
 * obstructions are skipped instead of destroyed.
 */
public final class BlueprintPlacer {

    private BlueprintPlacer() {}

    /** Entry point for the common case: player already has origin and direction. */
    public static void place(ServerPlayer player, Blueprint blueprint, BlockPos origin, int quarterTurns) {
        double maxDist = BlueprintsConfig.MAX_PLACE_DISTANCE.get();
        // Squared distance is compared with the squared limit, so no square root is needed; a
        // limit of 16 allows up to 256.
        if (player.m_20238_(origin.m_252807_()) > maxDist * maxDist) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.too_far"), true);
            return;
        }
        // Creative-mode players never pay, even when the config asks for inventory cost.
        boolean pay = BlueprintsConfig.PLACEMENT_COST.get() == BlueprintsConfig.PlacementCost.INVENTORY
                && !player.m_150110_().f_35937_;
        Result result = place(player, player.m_284548_(), blueprint, origin,
                BlueprintTransform.rotation(quarterTurns), pay,
                BlueprintsConfig.MAX_BLOCKS_PER_PLACE.get());

        // The sound only plays when at least one block was actually set.
        if (result.placed() > 0) {
            player.m_284548_().m_5594_(null, origin, SoundEvents.f_12635_, SoundSource.BLOCKS, 1.0f, 0.8f);
        }
        player.m_5661_(Component.m_237110_("message.architectblueprints.placed",
                blueprint.name(), result.placed(), result.missingItems(),
                result.obstructed() + result.protectedBlocks(),
                result.unplaceable() + result.skippedLimit()), false);

        // List the missing items, most needed first.
        if (!result.lacking().isEmpty()) {
            List<JobStatus.Need> needs = new ArrayList<>();
            result.lacking().forEach((item, n) -> needs.add(new JobStatus.Need(item, n, 0)));
            // Sorted descending by count, so the most needed item comes first in the list, which
            // is capped at 12 entries.
            needs.sort((a, b) -> Integer.compare(b.need(), a.need()));
            JobStatus status = new JobStatus("blueprint", Component.m_237113_(blueprint.name()),
                    JobStatus.State.MISSING_ITEMS, 0, result.placed(), 0, 0, 0, needs, Component.m_237119_());
            player.m_5661_(Component.m_237110_("message.architectblueprints.placed_missing",
                    WorldJobs.missingList(status, 12)).m_130940_(ChatFormatting.GOLD), false);
        }
    }

    /** Outcome of a placement attempt, for the chat summary. */
    public record Result(int placed, int missingItems, int obstructed,
                         int protectedBlocks, int unplaceable, int skippedLimit, Map<Item, Integer> lacking) {}

    /**
     * Core placement. maxBlocks caps only blocks actually placed; already-correct, obstructed and
     * unpaid blocks do not count toward it.
     */
    public static Result place(ServerPlayer player, ServerLevel level, Blueprint blueprint, BlockPos origin,
                               Rotation extraRotation, boolean pay, int maxBlocks) {
        // The blueprint's own list is copied so that sorting does not reorder it.
        List<Blueprint.Entry> ordered = new ArrayList<>(blueprint.blocks());
        // Solid blocks before non-solid (signs, torches, floor details), lower layers first:
        // a sign will not be placed before its support block.
        ordered.sort(Comparator.comparing((Blueprint.Entry e) -> !e.state().m_60838_(level, BlockPos.f_121853_))
                .thenComparingInt(e -> e.pos().m_123342_()));

        int placed = 0;
        int missing = 0;
        int obstructed = 0;
        int protectedBlocks = 0;
        int unplaceable = 0;
        int skippedLimit = 0;
        List<BlockPos> changed = new ArrayList<>();
        Map<Item, Integer> lacking = new LinkedHashMap<>();

        // The checks run in a fixed order: already correct, then unloaded or not replaceable, then
        // the limit, then payment, then permission. Each block lands in exactly one counter.
        for (Blueprint.Entry entry : ordered) {
            BlockPos pos = BlueprintTransform.toWorld(entry.pos(), blueprint.size(), origin, extraRotation);
            BlockState state = entry.state().m_60717_(extraRotation);
            BlockState current = level.m_8055_(pos);
            if (current == state) {
                continue; // already correct (e.g. placing the same blueprint twice) — not an obstruction
            }
            // Unloaded chunks count as obstructed as well as non-replaceable blocks, so nothing is
            // broken to make room.
            if (!level.m_46749_(pos) || !current.m_247087_()) {
                obstructed++;
                continue;
            }
            if (placed >= maxBlocks) {
                skippedLimit++;
                continue;
            }

            int slot = -1;
            // Payment is only checked here; the item is taken after a successful place, so a
            // denied placement costs nothing.
            if (pay && !isFreeHalf(state)) {
                Item item = state.m_60734_().m_5456_();
                if (item == Items.f_41852_) {
                    unplaceable++; // blueprint contains a block without an item (moving piston etc.)
                    continue;
                }
                slot = findSlot(player.m_150109_(), item);
                if (slot < 0) {
                    missing++;
                    // Counts per item; insertion order is kept until the caller sorts by count.
                    lacking.merge(item, 1, Integer::sum);
                    continue;
                }
            }

            // A block refused by the build-permission check or by an event handler counts as
            // protected.
            if (!level.m_7966_(player, pos) || !tryPlace(player, level, pos, state)) {
                protectedBlocks++;
                continue;
            }
            applyBlockEntity(level, pos, entry.blockEntity());
            if (slot >= 0) {
                player.m_150109_().m_8020_(slot).m_41774_(1);
            }
            changed.add(pos);
            placed++;
        }

        // Update neighbours once everything stands.
        for (BlockPos pos : changed) {
            level.m_6289_(pos, level.m_8055_(pos).m_60734_());
        }
        // Marks the inventory changed once for all stack shrinks above.
        player.m_150109_().m_6596_();
        return new Result(placed, missing, obstructed, protectedBlocks, unplaceable, skippedLimit, lacking);
    }

    private static boolean tryPlace(ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        // The snapshot is taken before setting the block, so a veto can restore the previous
        // state.
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        // 2 = client update, 16 = no neighbour shape updates yet — neighbours are updated once at the end.
        level.m_7731_(pos, state, 18);
        if (ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP)) {
            snapshot.restore(true, false); // an event handler denied the placement — leave no trace
            return false;
        }
        return true;
    }

    private static void applyBlockEntity(ServerLevel level, BlockPos pos, CompoundTag data) {
        if (data == null) {
            return;
        }
        BlockEntity be = level.m_7702_(pos);
        // The block may have no block entity; in that case the stored data is dropped.
        if (be == null) {
            return;
        }
        // Works on a copy with the world position written in, so the stored blueprint data keeps
        // its relative form.
        CompoundTag tag = data.m_6426_();
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        be.m_142466_(tag);
        be.m_6596_();
    }

    /** Second halves of double blocks come free with the first — no item is consumed. */
    private static boolean isFreeHalf(BlockState state) {
        // Upper door or plant halves and bed heads cost nothing, so a two-part block costs one
        // item.
        return (state.m_61138_(BlockStateProperties.f_61401_)
                && state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.UPPER)
                || (state.m_61138_(BlockStateProperties.f_61391_)
                && state.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD);
    }

    /** Slot with a matching item — main inventory first, then offhand slot. */
    private static int findSlot(Inventory inventory, Item item) {
        // Slots 0..35 are hotbar plus main inventory; armour slots are skipped.
        for (int i = 0; i < 36; i++) {
            if (isPlain(inventory.m_8020_(i), item)) {
                return i;
            }
        }
        // The offhand index comes right after the 36 main slots and the armour slots.
        int offhand = 36 + Inventory.f_150068_.length;
        if (isPlain(inventory.m_8020_(offhand), item)) {
            return offhand;
        }
        return -1;
    }

    /** Items carrying data (honey level, banner patterns, named containers) are not building material. */
    private static boolean isPlain(ItemStack stack, Item item) {
        return stack.m_150930_(item) && !stack.m_41782_();
    }
}
