// Stand-in for Minecraft 1.20.1: SnowGolem (saved Pumpkin, worn by default).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class SnowGolem extends Mob {
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) {
        super(type, level);
        fields.define("Pumpkin", true);
    }
}
