/*
 * A block with a facing and a stored redstone state that acts as a lock's control point. Using it
 * on the client opens the controller screen. On the server, neighbour changes are compared with
 * the stored POWERED value, and only a rising edge sends NEXT to the lock found by
 * LockControl.forController, with no player, as a REDSTONE request. message turns a request Result
 * into a translatable chat text.
 */
package de.peldedor.blueprints.terraform.lock;

import de.peldedor.blueprints.client.lock.LockScreens;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** Steuer-Block einer Schleuse: öffnet das Bedienfeld, eine steigende Redstone-Flanke schaltet die Schleuse weiter. */
public class LockControllerBlock extends HorizontalDirectionalBlock {
    /**
     * Holds the last seen redstone state so that only changes are acted on.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    public LockControllerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state faces north and is unpowered.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH).m_61124_(POWERED, false));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_, POWERED);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        return m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) {
            // DistExecutor keeps the client screen code from running on a server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LockScreens.openController(pos));
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        // Redstone is handled only on the server side.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        boolean powered = level.m_276867_(pos);
        // Neighbour updates happen for many reasons; an unchanged signal is not an edge, so
        // nothing happens.
        if (powered == state.m_61143_(POWERED)) {
            return;
        }
        // The new state is stored before the request, so further updates while the signal stays on
        // do not trigger again.
        level.m_7731_(pos, state.m_61124_(POWERED, powered), 2);
        // A falling edge only records the unpowered state.
        if (powered) {
            LockRegistry.Lock lock = LockControl.forController(server, pos);
            if (lock != null) {
                LockControl.request(null, server, lock.id, LockAction.NEXT,
                        LockControl.Source.REDSTONE, null);
            }
        }
    }

    public static Component message(LockControl.Result result) {
        // Example: OUT_OF_RANGE gives the key
        // message.architectblueprints.lock.result.out_of_range.
        return Component.m_237115_("message.architectblueprints.lock.result."
                + result.name().toLowerCase(Locale.ROOT));
    }
}
