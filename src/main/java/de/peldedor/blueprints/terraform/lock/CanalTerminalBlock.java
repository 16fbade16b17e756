/*
 * A block that faces one of the four horizontal directions and, when used, opens the terminal
 * screen for its own position on the client. The server side opens nothing and only reports the
 * interaction back. The constructor's default state and the placement state both rely on the
 * facing property that the state definition declares.
 */
package de.peldedor.blueprints.terraform.lock;

import de.peldedor.blueprints.client.lock.LockScreens;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/** Kanal-Terminal: öffnet das Bedienfeld der Schleusen des nächsten Kanals. */
public class CanalTerminalBlock extends HorizontalDirectionalBlock {

    public CanalTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state faces north; canal jobs set the facing towards the water.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The facing property must be declared here; otherwise setting it on the default state in
        // the constructor would fail, because the property would not be part of the state.
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces the opposite of the placer's horizontal look direction, so the front points back
        // at the player who placed it.
        return m_49966_().m_61124_(f_54117_, ctx.m_8125_().m_122424_());
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) {
            // The screen call is reached only through the client-side executor, so a dedicated
            // server never has to load the client screen class.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LockScreens.openTerminal(pos));
        }
        // Gives a sided success: SUCCESS on the client and CONSUME on the server.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
