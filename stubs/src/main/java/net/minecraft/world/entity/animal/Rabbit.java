// Stand-in for Minecraft 1.20.1: Rabbit (saved RabbitType 0-5, 99 the killer bunny).
package net.minecraft.world.entity.animal;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Rabbit extends AgeableMob {
    public Rabbit(EntityType<? extends Rabbit> type, Level level) {
        super(type, level);
        fields.define("RabbitType", 0);
    }

    /**
     * Uniform 0-5 ignoring biome; Minecraft picks the type by biome.
     */
    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) { fields.set("RabbitType", random.m_188503_(6)); }
}
