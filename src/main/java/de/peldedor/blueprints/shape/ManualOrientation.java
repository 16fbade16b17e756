/*
 * Re-orients a stair, slab, door or log-like block that a server player has just placed, so it
 * matches the block planned at that spot by one of the blueprints the player carries. onBlockPlace
 * narrows the event to a server player in a server level and passes the position to reorient.
 * reorient checks the config switch and moves from an upper door half to the lower one. It then
 * walks the carried blueprints in inventory order, followed by the m_21206_ stack. The first
 * blueprint that is anchored in the same level, allows manual orientation and plans a block of the
 * same kind there decides the state, which Materials.orient computes.
 */
package de.peldedor.blueprints.shape;

import de.peldedor.blueprints.BlueprintsConfig;
import de.peldedor.blueprints.item.BlueprintItem;
import de.peldedor.blueprints.table.TableState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.event.level.BlockEvent;

/**
 * Richtung von Hand: Richtet einen von Hand gesetzten Block (Treppe, Platte,
 * Tuer, Stamm) nach dem passenden Block eines mitgefuehrten Bauplans aus.
 * Der Plan ist die Wahrheit.
 */
public final class ManualOrientation {

    private ManualOrientation() {}

    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player
                && event.getLevel() instanceof ServerLevel level) {
            reorient(player, level, event.getPos());
        }
    }

    /**
     * Richtet den Block bei {@code pos} am Plan des ersten mitgefuehrten
     * Bauplans aus, der dort ein passendes Teil verlangt. Wahr, wenn ein
     * solcher Bauplan gefunden wurde.
     */
    public static boolean reorient(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!BlueprintsConfig.SHAPES_MANUAL_ORIENTATION.get()) return false;
        BlockState state = level.m_8055_(pos);
        // Bei einer oberen Tuerhaelfte zaehlt die untere
        if (state.m_60734_() instanceof DoorBlock
                && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) {
            // Both pos and state are replaced, so the plan lookup, the kind check and the two-half
            // write below all start from the lower half.
            pos = pos.m_7495_();
            state = level.m_8055_(pos);
        }
        // Quick gate before the inventory is scanned; any block with the f_61365_ property counts
        // as log-like, both here and in matches.
        if (!orientable(state)) return false;
        for (ItemStack stack : blueprints(player)) {
            TableState table = TableState.of(stack);
            GlobalPos anchor = table.anchor;
            // A blueprint with no anchor, or one anchored in another dimension, is skipped rather
            // than ending the search, so a later blueprint can still apply.
            if (anchor == null || !anchor.m_122640_().equals(level.m_46472_())) continue;
            Plan plan = table.plan;
            if (!plan.manualOrientation) continue;
            // Plan keys are relative to the anchor: anchor (100, 64, 200) and a block at (103, 65,
            // 198) give rel (3, 1, -2).
            BlockPos rel = pos.m_121996_(anchor.m_122646_());
            var planned = PlanCache.blocks(plan)
                    .get(PlannedBlock.key(rel.m_123341_(), rel.m_123342_(), rel.m_123343_()));
            if (planned == null || !matches(planned.kind(), state)) continue;
            // orient hands back its input when nothing applies, and the identity check on the next
            // line relies on that.
            BlockState wanted = Materials.orient(planned, state);
            if (wanted == state) return true; // schon richtig: gewertet, nichts zu tun
            // Tueren: beide Haelften setzen
            if (state.m_60734_() instanceof DoorBlock) {
                // The upper position gets the same oriented state with its half forced to UPPER,
                // so both halves agree on facing and hinge.
                level.m_7731_(pos, wanted, 3);
                level.m_7731_(pos.m_7494_(), wanted.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER),
                        3);
            } else {
                level.m_7731_(pos, Block.m_49931_(wanted, level, pos),
                        3);
            }
            return true;
        }
        return false;
    }

    private static boolean orientable(BlockState state) {
        return state.m_60734_() instanceof StairBlock
                || state.m_60734_() instanceof SlabBlock
                || state.m_60734_() instanceof DoorBlock
                || state.m_61138_(BlockStateProperties.f_61365_);
    }

    private static boolean matches(PlannedBlock.Kind kind, BlockState state) {
        return switch (kind) {
            case STAIR -> state.m_60734_() instanceof StairBlock;
            case SLAB -> state.m_60734_() instanceof SlabBlock;
            case DOOR -> state.m_60734_() instanceof DoorBlock;
            case LOG -> state.m_61138_(BlockStateProperties.f_61365_);
            default -> false;
        };
    }

    /**
     * Inventory slots come first by index, then the m_21206_ stack; this order decides which
     * blueprint reorient tries first.
     */
    private static List<ItemStack> blueprints(ServerPlayer player) {
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            addIfBlueprint(result, player.m_150109_().m_8020_(i));
        }
        addIfBlueprint(result, player.m_21206_());
        return result;
    }

    private static void addIfBlueprint(List<ItemStack> result, ItemStack stack) {
        if (stack.m_41720_() instanceof BlueprintItem) result.add(stack);
    }
}
