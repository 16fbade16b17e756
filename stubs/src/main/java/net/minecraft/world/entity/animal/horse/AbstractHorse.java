// Stand-in for Minecraft 1.20.1: AbstractHorse, a rideable, tameable animal with a saddle slot (saved SaddleItem), Tame
// and Temper, and its state flags (bit 4 = saddled).
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends AgeableMob {
    /** Flag bits. */
    protected static final int FLAG_TAME = 2, FLAG_SADDLE = 4;

    private int flags;
    private ItemStack saddle = ItemStack.f_41583_;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
        fields.define("Tame", false).define("Temper", 0);
    }

    /** setFlag: sets or clears a state bit. */
    protected void m_30597_(int flag, boolean set) {
        flags = set ? flags | flag : flags & ~flag;
    }

    protected boolean flag(int flag) { return (flags & flag) != 0; }

    public boolean isTamed() { return fields.getBool("Tame"); }

    public void setTamed(boolean tamed) {
        fields.set("Tame", tamed);
        m_30597_(FLAG_TAME, tamed);
    }

    public boolean isSaddled() { return flag(FLAG_SADDLE); }

    public ItemStack saddle() { return saddle; }

    /** isSaddleable: an adult, tamed, living horse can wear a saddle. */
    public boolean m_6741_() { return m_6084_() && !isBaby() && isTamed(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (!saddle.m_41619_()) tag.m_128365_("SaddleItem", saddle.m_41739_(new CompoundTag()));
        else tag.m_128473_("SaddleItem");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        m_30597_(FLAG_TAME, isTamed());
        // Any item under SaddleItem is kept and counts as a saddle here; Minecraft keeps it only
        // if it is a saddle.
        saddle = tag.m_128425_("SaddleItem", Tag.TAG_COMPOUND) ? ItemStack.m_41712_(tag.m_128469_("SaddleItem")) : ItemStack.f_41583_;
        m_30597_(FLAG_SADDLE, !saddle.m_41619_());
    }
}
