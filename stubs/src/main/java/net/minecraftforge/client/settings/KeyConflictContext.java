// Stand-in for Forge 47: KeyConflictContext, when a key mapping is in effect. IN_GAME: while no screen is open.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext {
    IN_GAME;

    /** Internal: whether mappings of this context react now. */
    public boolean isActive() {
        return Minecraft.m_91087_().f_91080_ == null;
    }
}
