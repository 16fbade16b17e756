// Stand-in for Minecraft 1.20.1: Monster, a hostile mob (cannot be leashed). Also the class of the hostile types that have
// no class of their own here (giant, illusioner, warden, elder guardian, wither, ender dragon).
package net.minecraft.world.entity.monster;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Monster extends Mob {
    public Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean m_6573_(@Nullable Player player) { return false; }
}
