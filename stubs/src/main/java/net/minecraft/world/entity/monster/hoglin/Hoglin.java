// Stand-in for Minecraft 1.20.1: Hoglin (saved IsImmuneToZombification).
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Minecraft's hoglin also saves TimeInOverworld and CannotBeHunted.
 */
public class Hoglin extends AgeableMob {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) {
        super(type, level);
        fields.define("IsImmuneToZombification", false);
    }
}
