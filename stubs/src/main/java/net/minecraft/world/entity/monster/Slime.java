// Stand-in for Minecraft 1.20.1: Slime (saved Size, 0 = smallest). Natural slimes are size 0, 1 or 3.
package net.minecraft.world.entity.monster;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Slime extends Monster {
    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        fields.define("Size", 0);
    }

    public int size() { return fields.getInt("Size"); }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        // Each of 0, 1 and 3 has a one-in-three chance here; Minecraft sometimes raises the roll a
        // step, more often at higher local difficulty.
        fields.set("Size", (1 << random.m_188503_(3)) - 1);
    }
}
