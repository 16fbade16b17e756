/*
 * Held item that, when used on the client side, opens the remote lock screen; the server side only
 * hands back the held stack.
 */
package de.peldedor.blueprints.terraform.lock;

import de.peldedor.blueprints.client.lock.LockScreens;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Drives locks from anywhere: using it opens the remote lock screen on the client.
 */
public class LockRemoteItem extends Item {
    public LockRemoteItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (level.f_46443_) {
            // The nested supplier keeps the client-only screen class from being loaded on a
            // dedicated server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LockScreens.openRemote());
        }
        // The held stack comes back unchanged, with the client-side flag letting the result differ
        // by side.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
