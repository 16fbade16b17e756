// Stand-in for Minecraft 1.20.1: ItemFrame, a frame on a block face holding an item (saved Facing as the 3D direction index,
// Item, ItemRotation, ItemDropChance, Fixed, Invisible).
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SavedFields;
import net.minecraft.world.entity.VanillaEntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private final SavedFields fields = new SavedFields().define("ItemRotation", ByteTag.m_128266_((byte) 0))
            .define("ItemDropChance", FloatTag.m_128566_(1.0F)).define("Fixed", false).define("Invisible", false);
    private ItemStack item = ItemStack.f_41583_;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    /** A frame in the block at {@code pos} facing {@code direction}. */
    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(VanillaEntityTypes.<ItemFrame>type("item_frame"), level, pos, direction);
    }

    protected ItemFrame(EntityType<? extends ItemFrame> type, Level level, BlockPos pos, Direction direction) {
        super(type, level, pos);
        setDirection(direction);
    }

    @Override
    protected void setDirection(Direction direction) {
        super.setDirection(direction);
        m_146926_(direction.m_122434_().m_122479_() ? 0 : -90 * direction.m_122430_());
        xRotO = m_146909_();
    }

    public ItemStack item() { return item; }

    /** setItem: puts a copy of one of the stack in the frame. */
    public void m_31789_(ItemStack stack, boolean updateNeighbours) {
        // updateNeighbours is ignored in this stub; Minecraft's setItem uses it to update the
        // comparator output of nearby blocks.
        if (!stack.m_41619_()) {
            stack = stack.m_41777_();
            stack.m_41764_(1);
        }
        this.item = stack;
    }

    public int rotation() { return fields.getInt("ItemRotation"); }

    public boolean isFixed() { return fields.getBool("Fixed"); }

    @Override
    public int width() { return 12; }

    @Override
    public int height() { return 12; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        fields.write(tag);
        tag.m_128344_("Facing", (byte) direction.m_122411_());
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        else tag.m_128473_("Item");
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        fields.read(tag);
        if (tag.m_128441_("Facing")) direction = Direction.m_122376_(tag.m_128445_("Facing"));
        item = tag.m_128425_("Item", Tag.TAG_COMPOUND) ? ItemStack.m_41712_(tag.m_128469_("Item")) : ItemStack.f_41583_;
        super.readAdditionalSaveData(tag);
        setDirection(direction);
    }
}
