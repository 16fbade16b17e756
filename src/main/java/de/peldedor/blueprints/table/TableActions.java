package de.peldedor.blueprints.table;

import de.peldedor.blueprints.library.Blueprint;
import de.peldedor.blueprints.library.BlueprintCapture;
import de.peldedor.blueprints.library.BlueprintFormat;
import de.peldedor.blueprints.library.BlueprintLibrary;
import de.peldedor.blueprints.network.TableActionMessage;
import de.peldedor.blueprints.path.PathNetwork;
import de.peldedor.blueprints.shape.Materials;
import de.peldedor.blueprints.shape.Plan;
import de.peldedor.blueprints.shape.PlanBuilder;
import de.peldedor.blueprints.shape.PlannedBlock;
import de.peldedor.blueprints.shape.RoofDetector;
import de.peldedor.blueprints.shape.ShapeGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side operations of a {@link TableActionMessage}.
 */
public final class TableActions {
    private TableActions() {}

    /**
     * Applies {@code action} to {@code state} and the held {@code stack}.
     *
     * @param player acting player (recipient of any feedback)
     * @param stack the held planning tool, re-saved here where the action changes it
     * @param state live table state, mutated in place
     * @param action requested operation
     * @param arg free-form argument: a comma-joined kind list for {@code CLEAR_NETWORKS}, a name
     *            for the library actions
     * @param clicked block clicked for {@code DETECT_WALL}
     */
    public static void run(ServerPlayer player, ItemStack stack, TableState state, TableActionMessage.Action action, String arg, BlockPos clicked) {
        switch (action) {
            case BUILD -> PlanBuilder.build(player, state.plan, state.anchor);
            case CANCEL_BUILD -> PlanBuilder.cancel(player);
            case DETECT_WALL -> detectWall(player, stack, state, clicked);
            case CAPTURE -> capture(player, state, arg);
            case SAVE_AS_BLUEPRINT -> saveAsBlueprint(player, state.plan, arg);
            case RESET_ALL -> resetAll(stack, state);
            case CLEAR_NETWORKS -> PathNetwork.remove(stack, kinds(arg));
            default -> {
            }
        }
    }

    /** Wipes the planning terminal back to a new-tool state: paths, plan, anchor and points. */
    public static void resetAll(ItemStack stack, TableState state) {
        // Every path kind is removed before the draft is reset, so the tool holds no network
        // afterwards.
        PathNetwork.remove(stack, EnumSet.allOf(PathNetwork.Kind.class));
        // The cleared draft keeps only the hologram setting; it is written back so the reset
        // persists on the stack.
        state.cleared().writeTo(stack);
    }

    /** Parses a comma-separated list of {@link PathNetwork.Kind} names, ignoring unknown ones. */
    public static Set<PathNetwork.Kind> kinds(String names) {
        Set<PathNetwork.Kind> kinds = EnumSet.noneOf(PathNetwork.Kind.class);
        // An empty string yields one empty name, which valueOf rejects, so the result is an empty
        // set.
        for (String n : names.split(",")) {
            try {
                kinds.add(PathNetwork.Kind.valueOf(n.trim()));
            } catch (IllegalArgumentException ignored) {}
        }
        return kinds;
    }

    /** Detects the roof from the clicked wall and writes it into the draft. */
    static void detectWall(ServerPlayer player, ItemStack stack, TableState state, BlockPos hit) {
        BlockPos anchor = RoofDetector.detectAndApply(player, player.m_9236_(), hit, state.plan);
        // A null anchor means no roof was detected, so the draft and the tool stay unchanged.
        if (anchor != null) {
            state.anchor = GlobalPos.m_122643_(player.m_9236_().m_46472_(), anchor);
            // Marking the source as WALL stops applyPoints from overwriting this anchor with one
            // computed from the points.
            state.source = TableState.Source.WALL;
            state.writeTo(stack);
        }
    }

    /** Hands the selected point corners to the {@link BlueprintCapture} scan. */
    static void capture(ServerPlayer player, TableState state, String name) {
        // Capture needs all three corners; fewer only shows the hint on the action bar.
        if (state.points.size() < 3) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.capture_points"), true);
            return;
        }
        BlueprintCapture.capture(player, name, state.points.get(0), state.points.get(1), state.points.get(2));
    }

    /** Generates {@code plan} and saves the result as a new blueprint. */
    static void saveAsBlueprint(ServerPlayer player, Plan plan, String name) {
        // Without materials the plan cannot be turned into block states, so the player is told and
        // nothing is written.
        Materials materials = Materials.of(plan);
        if (materials == null) {
            player.m_5661_(Component.m_237115_("message.architectblueprints.build.no_material"), true);
            return;
        }
        // A null result means the shape produced no blocks; no message is sent in that case.
        var converted = toBlueprint(plan, materials);
        if (converted == null) {
            return;
        }
        try {
            BlueprintLibrary.save(player.f_8924_, name, BlueprintFormat.write(converted.size(), converted.entries()));
            player.m_5661_(Component.m_237110_("message.architectblueprints.plan_saved", name, converted.entries().size()), false);
        } catch (IOException e) {
            player.m_5661_(Component.m_237110_("message.architectblueprints.save_failed", e.getMessage()), false);
        }
    }

    /**
     * A generated plan in placeable form.
     *
     * @param size the plan's local bounding box
     * @param entries blocks relative to their low corner, ready to place at the origin
     */
    public record Converted(Vec3i size, List<Blueprint.Entry> entries) {}

    /**
     * Generates {@code plan} and normalises it to a 0-based origin. Block entity data is dropped:
     * a generated shape has none.
     *
     * @return the converted plan, or {@code null} if generation produced nothing
     */
    @Nullable
    public static Converted toBlueprint(Plan plan, Materials materials) {
        List<PlannedBlock> blocks = ShapeGenerator.generate(plan);
        // An empty generation returns null rather than a zero-sized blueprint; callers treat null
        // as nothing to save.
        if (blocks.isEmpty()) {
            return null;
        }
        // Start the bounds at the opposite extremes so the first block always replaces them; the
        // list is known to be non-empty here.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (PlannedBlock b : blocks) {
            minX = Math.min(minX, b.dx()); minY = Math.min(minY, b.dy()); minZ = Math.min(minZ, b.dz());
            maxX = Math.max(maxX, b.dx()); maxY = Math.max(maxY, b.dy()); maxZ = Math.max(maxZ, b.dz());
        }
        List<Blueprint.Entry> entries = new ArrayList<>(blocks.size());
        for (PlannedBlock b : blocks) {
            BlockItem item = materials.itemFor(b);
            // Subtracting the minimum on every axis moves the lowest corner to 0,0,0, so every
            // entry position lies within the returned size.
            entries.add(new Blueprint.Entry(new BlockPos(b.dx() - minX, b.dy() - minY, b.dz() - minZ),
                    Materials.stateFor(b, item), null));
        }
        // Size is the inclusive extent on each axis: blocks spanning dx from -2 to 3 give width 3
        // - (-2) + 1 = 6.
        return new Converted(new Vec3i(maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1), entries);
    }
}
