// Stand-in for Minecraft 1.20.1: ArmorStand, a living decoration wearing and holding items (saved ArmorItems, HandItems,
// ShowArms, Small, NoBasePlate, Invisible, Marker, DisabledSlots and the limb Pose as given).
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SavedFields;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    /**
     * Pose is kept as the compound read in; Minecraft parses it into limb rotations and writes
     * back only those differing from the default.
     */
    private final SavedFields fields = new SavedFields().define("ShowArms", false).define("Small", false)
            .define("NoBasePlate", false).define("Invisible", false).define("Marker", false).define("DisabledSlots", 0)
            .define("Pose", new CompoundTag());

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) {
        super(type, level);
    }

    public boolean showArms() { return fields.getBool("ShowArms"); }

    public boolean isSmall() { return fields.getBool("Small"); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        fields.write(tag);
        Mob.saveEquipment(this, tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        fields.read(tag);
        Mob.loadEquipment(this, tag);
    }
}
