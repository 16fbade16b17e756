// Stand-in for Minecraft 1.20.1: Axolotl (saved Variant 0 lucy, 1 wild, 2 gold, 3 cyan, 4 blue). Blue is rare naturally.
package net.minecraft.world.entity.animal.axolotl;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Axolotl extends AgeableMob {
    public Axolotl(EntityType<? extends Axolotl> type, Level level) {
        super(type, level);
        fields.define("Variant", 0);
    }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) { fields.set("Variant", random.m_188503_(4)); }
}
