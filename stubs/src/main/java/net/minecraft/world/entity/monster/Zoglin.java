// Stand-in for Minecraft 1.20.1: Zoglin (saved IsBaby).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Leashing is refused here through Monster; Minecraft lets zoglins be leashed.
 */
public class Zoglin extends Monster {
    public Zoglin(EntityType<? extends Zoglin> type, Level level) {
        super(type, level);
        fields.define("IsBaby", false);
    }
}
