// Stand-in for Minecraft 1.20.1: Frog (saved variant as a frog-variant id).
package net.minecraft.world.entity.animal.frog;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Frog extends AgeableMob {
    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
        // Always temperate here; Minecraft picks the frog variant by spawn biome.
        fields.define("variant", "minecraft:temperate");
    }
}
