// Stand-in for Minecraft 1.20.1: Parrot (saved Variant 0 red-blue, 1 blue, 2 green, 3 yellow-blue, 4 gray).
package net.minecraft.world.entity.animal;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Parrot extends TamableAnimal {
    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
        fields.define("Variant", 0);
    }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) { fields.set("Variant", random.m_188503_(5)); }
}
