// Stand-in for Minecraft 1.20.1: LivingEntity, an entity with health (saved as Health), attributes (its type's defaults, saved as Attributes), body/head rotation and equipment (hands and armour).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /** yBodyRot, yBodyRotO (previous tick), yHeadRot, yHeadRotO. */
    public float f_20883_, f_20884_, f_20885_, f_20886_;

    private final AttributeMap attributes = new AttributeMap();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float maxHealth = 20.0f;
    private float health = 20.0f;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        if (type != null) DefaultAttributes.fill(type, attributes);
        health = m_21233_();
    }

    /** Also remembers the body and head yaw of the tick's start. */
    @Override
    public void tick() {
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.tick();
    }

    /** setYHeadRot: the head turns to this yaw. */
    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    /** Writes the health. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Minecraft also saves AbsorptionAmount, HurtTime, DeathTime, FallFlying, the active
        // effects and the brain here; this stub saves only Health and Attributes.
        super.addAdditionalSaveData(tag);
        tag.m_128365_("Health", FloatTag.m_128566_(health));
        tag.m_128365_("Attributes", attributes.save());
    }

    /** Reads the attributes, then the health when the tag has one. */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.m_128425_("Attributes", Tag.TAG_LIST)) attributes.load(tag.m_128437_("Attributes", Tag.TAG_COMPOUND));
        if (tag.m_128423_("Health") instanceof NumericTag) m_21153_((float) tag.m_128459_("Health"));
    }

    /** getAttributes. */
    public AttributeMap m_21204_() { return attributes; }

    /** getAttribute: the instance, or null when this entity lacks the attribute. */
    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.instance(attribute); }

    /** getMaxHealth: the max-health attribute's value (20 for an entity without it). */
    public float m_21233_() {
        AttributeInstance inst = attributes.instance(Attributes.f_22276_);
        return inst == null ? maxHealth : (float) inst.value();
    }

    public void setMaxHealth(float maxHealth) {
        AttributeInstance inst = attributes.instance(Attributes.f_22276_);
        if (inst != null) inst.setBase(maxHealth);
        else this.maxHealth = maxHealth;
    }

    public float health() { return health; }

    /** setHealth, kept between 0 and the maximum. */
    public void m_21153_(float health) { this.health = Math.max(0, Math.min(health, m_21233_())); }

    /** The stack in an equipment slot. */
    public ItemStack itemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    /** setItemSlot. */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }

    /** getItemInHand. */
    public ItemStack m_21120_(InteractionHand hand) {
        return itemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** getMainHandItem. */
    public ItemStack m_21205_() { return itemBySlot(EquipmentSlot.MAINHAND); }

    /** getOffhandItem. */
    public ItemStack m_21206_() { return itemBySlot(EquipmentSlot.OFFHAND); }

    /** getHandSlots: main hand, then offhand. */
    public Iterable<ItemStack> m_6167_() { return List.of(m_21205_(), m_21206_()); }

    /** getArmorSlots: feet, legs, chest, head. */
    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> out = new ArrayList<>(4);
        for (EquipmentSlot slot : EquipmentSlot.values()) if (!slot.isHand()) out.add(itemBySlot(slot));
        return out;
    }
}
