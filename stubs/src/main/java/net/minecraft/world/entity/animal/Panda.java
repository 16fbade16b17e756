// Stand-in for Minecraft 1.20.1: Panda (saved MainGene and HiddenGene by name). Natural pandas roll their genes.
package net.minecraft.world.entity.animal;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Panda extends AgeableMob {
    private static final String[] GENES = {"normal", "lazy", "worried", "playful", "brown", "weak", "aggressive"};
    /** How often each gene is rolled, in the order of GENES. */
    private static final int[] WEIGHTS = {5, 1, 1, 1, 1, 1, 1};

    public Panda(EntityType<? extends Panda> type, Level level) {
        super(type, level);
        fields.define("MainGene", "normal").define("HiddenGene", "normal");
    }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        fields.set("MainGene", gene(random));
        fields.set("HiddenGene", gene(random));
    }

    private static String gene(RandomSource random) {
        int r = random.m_188503_(11);
        for (int i = 0; i < GENES.length; i++) {
            r -= WEIGHTS[i];
            if (r < 0) return GENES[i];
        }
        return GENES[0];
    }
}
