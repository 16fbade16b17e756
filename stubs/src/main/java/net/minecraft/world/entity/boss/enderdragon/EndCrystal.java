// Stand-in for Minecraft 1.20.1: EndCrystal (saved ShowBottom).
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SavedFields;
import net.minecraft.world.level.Level;

/**
 * Minecraft's end crystal also saves a BeamTarget position when it has one.
 */
public class EndCrystal extends Entity {
    private final SavedFields fields = new SavedFields().define("ShowBottom", true);

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        fields.write(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        fields.read(tag);
    }
}
