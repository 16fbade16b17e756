// Stand-in for Minecraft 1.20.1: Goat (saved HasLeftHorn, HasRightHorn, IsScreamingGoat).
package net.minecraft.world.entity.animal.goat;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Goat extends AgeableMob {
    public Goat(EntityType<? extends Goat> type, Level level) {
        super(type, level);
        fields.define("HasLeftHorn", true).define("HasRightHorn", true).define("IsScreamingGoat", false);
    }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        fields.set("IsScreamingGoat", random.m_188500_() < 0.02);
    }
}
