// Stand-in for Minecraft 1.20.1: AbstractChestedHorse, a horse kind that can carry a chest (saved ChestedHorse).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractChestedHorse extends AbstractHorse {
    protected AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) {
        super(type, level);
        fields.define("ChestedHorse", false);
    }

    public boolean hasChest() { return fields.getBool("ChestedHorse"); }
}
