// Stand-in for Minecraft 1.20.1: Horse. Saved Variant packs the colour (low byte) and markings (second byte); horse armour
// is saved as ArmorItem and worn in the chest slot.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) {
        super(type, level);
        fields.define("Variant", 0);
    }

    public int colour() { return fields.getInt("Variant") & 0xFF; }

    public int markings() { return (fields.getInt("Variant") >> 8) & 0xFF; }

    /** Natural horses get one of the 7 colours and 5 markings. */
    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        fields.set("Variant", random.m_188503_(7) | random.m_188503_(5) << 8);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        ItemStack armor = itemBySlot(EquipmentSlot.CHEST);
        if (!armor.m_41619_()) tag.m_128365_("ArmorItem", armor.m_41739_(new CompoundTag()));
        else tag.m_128473_("ArmorItem");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Any item is worn here; Minecraft keeps the ArmorItem stack only if it is horse armour.
        if (tag.m_128425_("ArmorItem", Tag.TAG_COMPOUND)) m_8061_(EquipmentSlot.CHEST, ItemStack.m_41712_(tag.m_128469_("ArmorItem")));
    }
}
