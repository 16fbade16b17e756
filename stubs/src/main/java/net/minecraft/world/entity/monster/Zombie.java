// Stand-in for Minecraft 1.20.1: Zombie (saved IsBaby). Some natural zombies are babies.
package net.minecraft.world.entity.monster;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Minecraft's zombie also saves CanBreakDoors, InWaterTime and DrownedConversionTime.
 */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        fields.define("IsBaby", false);
    }

    public boolean isBaby() { return fields.getBool("IsBaby"); }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        fields.set("IsBaby", random.m_188501_() < 0.05F);
    }
}
