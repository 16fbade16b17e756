package de.peldedor.blueprints.shape;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.job.WorldJob;
import de.peldedor.blueprints.job.WorldJobs;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.ForgeEventFactory;

/**
 * Applies a {@link Plan} server-side: the generated shape is queued as a {@code "plan"}
 * {@link WorldJob} around the anchor.
 */
public final class PlanBuilder {

    private PlanBuilder() {}

    /** The outcome of {@link #place}. */
    public record Result(int placed, int missingItems, int protectedBlocks, int remaining) {}

    /** The limits {@link #place} places against. */
    public record Rules(int maxBlocks, boolean free) {
        public static Rules fromConfig() {
            return new Rules(BlueprintsConfig.SHAPES_MAX_BLOCKS.get(), BlueprintsConfig.SHAPES_BUILD_FREE.get());
        }
    }

    /** Builds the plan onto the world around the anchor. */
    public static void build(ServerPlayer player, Plan plan, @Nullable GlobalPos anchor) {
        Component label = Component.m_237115_(plan.shape == Plan.Shape.BUILDING
                ? "message.architectblueprints.job.label_building" : "message.architectblueprints.job.label_shape");
        Component problem = buildProblem(player, plan, anchor);
        if (problem != null) {
            WorldJobs.reject(player, PlanJobSource.TYPE, label, problem);
            return;
        }
        // The anchor is non-null here because buildProblem returns a problem for a null anchor.
        PlanJobSource source = PlanJobSource.of(ShapeGenerator.generate(plan), Materials.of(plan),
                anchor.m_122646_(), plan.shape == Plan.Shape.BUILDING);
        // A plan whose every cell resolves to air or no state yields no changes and is rejected
        // instead of starting an empty job.
        if (source.allChanges().isEmpty()) {
            WorldJobs.reject(player, PlanJobSource.TYPE, label,
                    Component.m_237115_("message.architectblueprints.build.nothing"));
            return;
        }
        WorldJobs.get(player.f_8924_).start(new WorldJob(player.m_20148_(), anchor.m_122640_(), source));
        player.m_5661_(Component.m_237110_("message.architectblueprints.build.started", label), true);
    }

    /** Why the plan can not be built right now, or null when it can. */
    @Nullable
    public static Component buildProblem(ServerPlayer player, Plan plan, @Nullable GlobalPos anchor) {
        if (!BlueprintsConfig.SHAPES_BUILD_ENABLED.get()) {
            return Component.m_237115_("message.architectblueprints.build.disabled");
        }
        if (anchor == null) return Component.m_237115_("message.architectblueprints.build.no_anchor");
        double maxDistance = BlueprintsConfig.SHAPES_MAX_DISTANCE.get();
        // Rejects an anchor in another dimension before comparing distance; squared distances
        // avoid a square root.
        if (!anchor.m_122640_().equals(player.m_9236_().m_46472_())
                || player.m_20238_(anchor.m_122646_().m_252807_()) > maxDistance * maxDistance) {
            return Component.m_237115_("message.architectblueprints.build.too_far");
        }
        if (Materials.of(plan) == null) return Component.m_237115_("message.architectblueprints.build.no_material");
        return null;
    }

    /** Cancels the running plan build for the player. */
    public static void cancel(ServerPlayer player) {
        WorldJobs.get(player.f_8924_).cancel(player.m_20148_(), PlanJobSource.TYPE);
    }

    // --- live placement ---------------------------------------------------------------------

    /** Places a whole plan in one go — the rules are decided at the start. */
    public static Result place(ServerPlayer player, ServerLevel level, BlockPos anchor, List<PlannedBlock> blocks,
            Materials materials, Rules rules) {
        // Creative-style build permission of the player also makes placement free, whatever the
        // rules say.
        boolean free = rules.free() || player.m_150110_().f_35937_;
        int placed = 0;
        int missing = 0;
        int blocked = 0;
        int remaining = 0;
        // Everything else first, the decoration last.
        List<PlannedBlock> ordered = new ArrayList<>(blocks.size());
        // Two stable passes keep each group in generator order while putting decoration after
        // structure, so it lands on already-placed blocks.
        blocks.stream().filter(b -> !b.isDeco()).forEach(ordered::add);
        blocks.stream().filter(PlannedBlock::isDeco).forEach(ordered::add);
        for (PlannedBlock planned : ordered) {
            BlockPos pos = anchor.m_7918_(planned.dx(), planned.dy(), planned.dz());
            // A door's top half is placed together with its bottom half.
            if (planned.kind() == PlannedBlock.Kind.DOOR && planned.top()) continue;
            // Only loaded, replaceable cells; doors also need the cell above free.
            boolean door = planned.kind() == PlannedBlock.Kind.DOOR;
            if (!level.m_46749_(pos) || !replaceable(level, pos, planned)
                    || (door && !level.m_8055_(pos.m_7494_()).m_247087_())) {
                continue;
            }
            // Once the cap is hit, still-valid cells are only counted as remaining, not placed.
            if (placed >= rules.maxBlocks()) {
                remaining++;
                continue;
            }
            BlockItem item = materials.itemFor(planned);
            // A slot of -1 stands for free placement; the slot is looked up before placing so
            // nothing is consumed on failure.
            int slot = free ? -1 : findSlot(player.m_150109_(), item);
            if (!free && slot < 0) {
                missing++;
                remaining++;
                continue;
            }
            BlockState state = Materials.stateFor(planned, item);
            // Doors and decoration keep their computed state; everything else takes its shape
            // from the neighbours like a hand placement.
            if (!door && !planned.isDeco()) state = Block.m_49931_(state, level, pos);
            if (!level.m_7966_(player, pos) || !tryPlace(player, level, pos, state)) {
                blocked++;
                remaining++;
                continue;
            }
            // A door also places its upper half on the cell above.
            if (door && state.m_61138_(DoorBlock.f_52730_)) {
                // Flag 3 notifies neighbours and clients; the upper half bypasses the permission
                // and event checks run for the lower cell.
                level.m_7731_(pos.m_7494_(), state.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);
            }
            // Only one item is taken per door, paid for by the lower half.
            if (!free) player.m_150109_().m_8020_(slot).m_41774_(1);
            placed++;
        }
        // Marks the inventory changed once after the loop instead of per placed block.
        player.m_150109_().m_6596_();
        return new Result(placed, missing, blocked, remaining);
    }

    /**
     * Whether a cell may be placed on: any replaceable block, and dirt-tagged ground for decoration
     * cells below the anchor.
     */
    private static boolean replaceable(ServerLevel level, BlockPos pos, PlannedBlock planned) {
        BlockState current = level.m_8055_(pos);
        return current.m_247087_()
                || planned.isDeco() && planned.dy() < 0
                        && current.m_204336_(BlockTags.f_144274_);
    }

    /**
     * Places the state and fires Forge's block place event for the player; a cancelled place is
     * rolled back from the snapshot and reports false.
     */
    private static boolean tryPlace(ServerPlayer player, ServerLevel level, BlockPos pos,
                                    BlockState state) {
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, pos);
        level.m_7731_(pos, state, 3);
        if (ForgeEventFactory.onBlockPlace(player, snapshot, Direction.UP)) {
            snapshot.restore(true, false);
            return false;
        }
        return true;
    }

    /** The first untagged stack of the item in the main inventory or the offhand, or -1. */
    private static int findSlot(Inventory inventory, Item item) {
        // Slots 0 to 35 are the main inventory including the hotbar; armor slots follow, so the
        // offhand index comes after them.
        for (int i = 0; i < 36; i++) {
            if (isPlain(inventory.m_8020_(i), item)) return i;
        }
        int offhand = 36 + Inventory.f_150068_.length;
        return isPlain(inventory.m_8020_(offhand), item) ? offhand : -1;
    }

    private static boolean isPlain(ItemStack stack, Item item) {
        // Stacks with tag data are skipped so named or otherwise tagged items are never spent.
        return stack.m_150930_(item) && !stack.m_41782_();
    }
}
