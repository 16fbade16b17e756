// Stand-in for Minecraft 1.20.1: Mob, a living entity with AI flags, equipment saved as ArmorItems/HandItems, persistence,
// a leash and finalize-spawn (which rolls the natural variants of the subclasses).
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    /** Armour slots in saved order (ArmorItems: feet, legs, chest, head). */
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
    private static final EquipmentSlot[] HANDS = {EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    /** The saved values of this mob and its subclasses. */
    protected final SavedFields fields = new SavedFields()
            .define("NoAI", false).define("PersistenceRequired", false).define("LeftHanded", false).define("CanPickUpLoot", false);
    @Nullable private Entity leashHolder;
    /** A leash read from NBT, kept until saved again. */
    @Nullable private CompoundTag leashTag;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    /** setPersistenceRequired: the mob never despawns. */
    public void m_21530_() { fields.set("PersistenceRequired", true); }

    public boolean isPersistenceRequired() { return fields.getBool("PersistenceRequired"); }

    public boolean isNoAi() { return fields.getBool("NoAI"); }

    public void setNoAi(boolean noAi) { fields.set("NoAI", noAi); }

    public boolean isLeftHanded() { return fields.getBool("LeftHanded"); }

    /** canBeLeashed: true for mobs that are not already leashed; hostile mobs and villagers say no. */
    public boolean m_6573_(@Nullable Player player) { return !isLeashed(); }

    public boolean isLeashed() { return leashHolder != null || leashTag != null; }

    @Nullable
    public Entity leashHolder() { return leashHolder; }

    /** setLeashedTo: ties the mob to a holder (a fence knot, a player...). */
    public void m_21463_(Entity holder, boolean broadcast) {
        // Broadcast is ignored. When it is true, Minecraft sends a leash link packet to clients,
        // and it also makes a riding mob dismount.
        this.leashHolder = holder;
        this.leashTag = null;
    }

    public void dropLeash() {
        leashHolder = null;
        leashTag = null;
    }

    /**
     * finalizeSpawn: the natural set-up of a newly spawned mob (left-handedness, the subclass's variants) using the level's
     * random source; returns the group data unchanged.
     */
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData groupData, @Nullable CompoundTag tag) {
        // Minecraft also gives each new mob a random follow-range bonus modifier here; this stub
        // only rolls handedness and variants.
        RandomSource random = level.m_213780_();
        fields.set("LeftHanded", random.m_188501_() < 0.05F);
        rollVariants(random, level);
        return groupData;
    }

    /** Subclasses roll their natural variants here. */
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        fields.write(tag);
        saveEquipment(this, tag);
        if (!tag.m_128425_("ArmorDropChances", Tag.TAG_LIST)) tag.m_128365_("ArmorDropChances", chances(4));
        if (!tag.m_128425_("HandDropChances", Tag.TAG_LIST)) tag.m_128365_("HandDropChances", chances(2));
        if (leashHolder instanceof LeashFenceKnotEntity knot) {
            BlockPos pos = knot.tilePos();
            CompoundTag leash = new CompoundTag();
            leash.m_128405_("X", pos.m_123341_());
            leash.m_128405_("Y", pos.m_123342_());
            leash.m_128405_("Z", pos.m_123343_());
            tag.m_128365_("Leash", leash);
        } else if (leashHolder != null) {
            CompoundTag leash = new CompoundTag();
            UUID id = leashHolder.m_20148_();
            leash.m_128362_("UUID", id);
            tag.m_128365_("Leash", leash);
        } else if (leashTag != null) {
            tag.m_128365_("Leash", leashTag.m_6426_());
        } else {
            tag.m_128473_("Leash");
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        fields.read(tag);
        loadEquipment(this, tag);
        if (tag.m_128425_("Leash", Tag.TAG_COMPOUND)) {
            leashHolder = null;
            leashTag = tag.m_128469_("Leash").m_6426_();
        }
    }

    /** Writes the equipment of a living entity as ArmorItems (feet to head) and HandItems (main, off); empty slots are {}. */
    public static void saveEquipment(LivingEntity entity, CompoundTag tag) {
        tag.m_128365_("ArmorItems", saveSlots(entity, ARMOR));
        tag.m_128365_("HandItems", saveSlots(entity, HANDS));
    }

    /** Reads ArmorItems and HandItems (when present) into the equipment slots. */
    public static void loadEquipment(LivingEntity entity, CompoundTag tag) {
        if (tag.m_128425_("ArmorItems", Tag.TAG_LIST)) loadSlots(entity, tag.m_128437_("ArmorItems", Tag.TAG_COMPOUND), ARMOR);
        if (tag.m_128425_("HandItems", Tag.TAG_LIST)) loadSlots(entity, tag.m_128437_("HandItems", Tag.TAG_COMPOUND), HANDS);
    }

    private static ListTag saveSlots(LivingEntity entity, EquipmentSlot[] slots) {
        ListTag list = new ListTag();
        for (EquipmentSlot slot : slots) {
            ItemStack stack = entity.itemBySlot(slot);
            list.add(stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag()));
        }
        return list;
    }

    private static void loadSlots(LivingEntity entity, ListTag list, EquipmentSlot[] slots) {
        for (int i = 0; i < slots.length; i++) {
            entity.m_8061_(slots[i], i < list.size() ? ItemStack.m_41712_(list.m_128728_(i)) : ItemStack.f_41583_);
        }
    }

    private static ListTag chances(int n) {
        ListTag list = new ListTag();
        for (int i = 0; i < n; i++) list.add(FloatTag.m_128566_(0.085F));
        return list;
    }
}
