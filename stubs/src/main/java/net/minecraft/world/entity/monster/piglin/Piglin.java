// Stand-in for Minecraft 1.20.1: Piglin (saved IsBaby).
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Minecraft's piglin also saves CannotHunt and an Inventory list.
 */
public class Piglin extends AbstractPiglin {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
        fields.define("IsBaby", false);
    }
}
