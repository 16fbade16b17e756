/*
 * Opens the lock screen by building a LockScreen in the requested mode and handing it to the
 * client as the current screen; controller and terminal anchor on their block, the remote on the
 * player's block.
 */
package de.peldedor.blueprints.client.lock;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Entry points for opening the lock screen in its different modes.
 */
public final class LockScreens {

    private LockScreens() {}

    public static void openController(BlockPos controller) {
        Minecraft.m_91087_().m_91152_(new LockScreen(LockScreen.Mode.CONTROLLER, controller));
    }

    public static void openTerminal(BlockPos terminal) {
        Minecraft.m_91087_().m_91152_(new LockScreen(LockScreen.Mode.TERMINAL, terminal));
    }

    public static void openRemote() {
        Minecraft mc = Minecraft.m_91087_();
        // Without a local player, the remote falls back to the fixed BlockPos constant, so the
        // sent position is never null.
        mc.m_91152_(new LockScreen(LockScreen.Mode.REMOTE,
                mc.f_91074_ != null ? mc.f_91074_.m_20183_() : BlockPos.f_121853_));
    }
}
