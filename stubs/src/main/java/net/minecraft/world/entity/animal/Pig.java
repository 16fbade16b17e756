// Stand-in for Minecraft 1.20.1: Pig (saved Saddle).
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Pig extends AgeableMob {
    public Pig(EntityType<? extends Pig> type, Level level) {
        super(type, level);
        fields.define("Saddle", false);
    }

    public boolean isSaddled() { return fields.getBool("Saddle"); }
}
