package de.peldedor.blueprints.client;

import de.peldedor.blueprints.client.table.PlanningTableScreen;
import de.peldedor.blueprints.table.TableState;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;

/**
 * the measure page: right click on a block adds a point, the third point opens the table at its
 * output. right click on nothing opens the table, sneak + right click clears the points
 */
final class MeasureTool {

    private MeasureTool() {}

    /** {@code target} is the aimed block, null when none is in reach */
    static void click(boolean sneaking, @Nullable BlockPos target) {
        Minecraft mc = Minecraft.m_91087_();
        // Clicking on no block opens the table and leaves the points untouched.
        if (target == null) {
            mc.m_91152_(new PlanningTableScreen(InteractionHand.MAIN_HAND));
            return;
        }
        TableState state = ClientBlueprints.heldTable();
        if (sneaking) {
            state.points.clear();
            // The points are applied even when empty, so the table output follows the reset.
            state.applyPoints(mc.f_91073_.m_46472_());
            ClientBlueprints.saveHeldTable(state);
            mc.f_91074_.m_5661_(
                    Component.m_237115_("message.architectblueprints.measure_reset"), true);
            return;
        }
        // A fourth click starts a new set with this point as its first.
        if (state.points.size() >= TableState.MAX_POINTS) {
            state.points.clear(); // measuring again starts a fresh mark
        }
        state.source = TableState.Source.POINTS;
        // The point is stored as an immutable copy, since the hit position could be mutable.
        state.points.add(target.m_7949_());
        state.applyPoints(mc.f_91073_.m_46472_());
        ClientBlueprints.saveHeldTable(state);
        int count = state.points.size();
        mc.f_91074_.m_5661_(
                Component.m_237110_("message.architectblueprints.measure_point", count), true);
        // The table opens only when the third point is reached, and the next click starts over.
        if (count == TableState.MAX_POINTS) {
            // the third point opens the table at its output
            mc.m_91152_(PlanningTableScreen.atOutput(InteractionHand.MAIN_HAND));
        }
    }
}
