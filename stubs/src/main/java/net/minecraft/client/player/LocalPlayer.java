// Stand-in for Minecraft 1.20.1: the player on the client. Here it mirrors its server player each client tick (inventory as copies, position, look, game mode, abilities) and keeps the messages it is sent, as any Player; its permission level is the integrated server's for its profile.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(null, level, profile);
        this.minecraft = minecraft;
    }

    @Override
    public int permissionLevel() {
        MinecraftServer server = minecraft.m_91092_();
        // Read from the integrated server, and 0 with none; the real client is told its level by
        // the server.
        return server == null ? 0 : server.permissionLevel(m_36316_());
    }

    /**
     * Takes over the server player's state, as the server's updates would: each inventory slot that differs (as a copy),
     * the selected slot, position, look, game mode and abilities. The sneak key goes the other way, from the client to the server.
     */
    public void syncFrom(ServerPlayer sp) {
        Inventory from = sp.m_150109_(), to = m_150109_();
        for (int i = 0; i < from.m_6643_(); i++) {
            ItemStack a = from.m_8020_(i), b = to.m_8020_(i);
            if (!(ItemStack.m_150942_(a, b) && a.m_41613_() == b.m_41613_())) to.setItem(i, a.m_41777_());
        }
        if (to.selected() != from.selected()) to.setSelected(from.selected());
        xo = m_20185_();
        yo = m_20186_();
        zo = m_20189_();
        f_19859_ = m_146908_();
        xRotO = m_146909_();
        m_6034_(sp.m_20185_(), sp.m_20186_(), sp.m_20189_());
        m_146922_(sp.m_146908_());
        m_146926_(sp.m_146909_());
        if (gameMode() != sp.gameMode()) setGameMode(sp.gameMode());
        m_150110_().f_35937_ = sp.m_150110_().f_35937_;
        sp.setShiftKeyDown(m_6144_());
    }

    @Override
    public String toString() { return "LocalPlayer[" + m_36316_().getName() + "]"; }
}
