// Stand-in for Minecraft 1.20.1: Fox (saved Type "red" or "snow", Sleeping).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Fox extends AgeableMob {
    public Fox(EntityType<? extends Fox> type, Level level) {
        super(type, level);
        fields.define("Type", "red").define("Sleeping", false);
    }
}
