// Stand-in for Minecraft 1.20.1: Pufferfish (saved PuffState 0-2).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Pufferfish extends Mob {
    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
        fields.define("PuffState", 0);
    }

    @Override
    public boolean m_6573_(Player player) { return false; }
}
