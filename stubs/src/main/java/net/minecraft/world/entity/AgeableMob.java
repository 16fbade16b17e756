// Stand-in for Minecraft 1.20.1: AgeableMob, a mob that grows up: saved Age below 0 is a baby (-24000 when born).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends Mob {
    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) {
        super(type, level);
        fields.define("Age", 0);
    }

    public int age() { return fields.getInt("Age"); }

    public void setAge(int age) { fields.set("Age", age); }

    public boolean isBaby() { return age() < 0; }

    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }
}
