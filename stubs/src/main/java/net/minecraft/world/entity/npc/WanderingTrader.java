// Stand-in for Minecraft 1.20.1: WanderingTrader.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Extends AgeableMob here; Minecraft's extends AbstractVillager.
 */
public class WanderingTrader extends AgeableMob {
    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6573_(@Nullable Player player) { return false; }
}
