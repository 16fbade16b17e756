// Stand-in for Minecraft 1.20.1: Phantom (saved Size).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Phantom extends Monster {
    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
        // Minecraft also saves the phantom's anchor point as AX, AY and AZ.
        fields.define("Size", 0);
    }
}
