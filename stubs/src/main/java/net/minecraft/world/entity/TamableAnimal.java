// Stand-in for Minecraft 1.20.1: TamableAnimal, an animal a player can tame (saved Tame, Sitting and the Owner UUID).
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends AgeableMob {
    @Nullable private UUID owner;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
        fields.define("Tame", false).define("Sitting", false);
    }

    public boolean isTame() { return fields.getBool("Tame"); }

    public boolean isSitting() { return fields.getBool("Sitting"); }

    @Nullable
    public UUID owner() { return owner; }

    /** Tames the animal to an owner (null untames it). */
    public void tame(@Nullable UUID owner) {
        this.owner = owner;
        fields.set("Tame", owner != null);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (owner != null) tag.m_128362_("Owner", owner);
        else tag.m_128473_("Owner");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Minecraft sets the animal tame when it reads an Owner; here Tame stays separate.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
    }
}
