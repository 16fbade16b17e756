// Stand-in for Minecraft 1.20.1: Strider, the lava walker (saved Saddle).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Strider extends AgeableMob {
    public Strider(EntityType<? extends Strider> type, Level level) {
        super(type, level);
        fields.define("Saddle", false);
    }
}
