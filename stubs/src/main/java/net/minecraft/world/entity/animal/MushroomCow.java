// Stand-in for Minecraft 1.20.1: MushroomCow, the mooshroom (saved Type "red" or "brown").
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MushroomCow extends AgeableMob {
    public MushroomCow(EntityType<? extends MushroomCow> type, Level level) {
        super(type, level);
        fields.define("Type", "red");
    }
}
