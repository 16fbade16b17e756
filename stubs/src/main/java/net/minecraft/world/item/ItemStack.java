// Stand-in for Minecraft 1.20.1: ItemStack, an item with a count and an optional NBT tag. Copies, compares, counts and saves/loads as {id, Count, tag}.
package net.minecraft.world.item;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ItemStack {
    /** The empty stack. */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    @Nullable private final Item item;
    private int count;
    @Nullable private CompoundTag tag;

    public ItemStack(@Nullable Item item) {
        this(item, 1);
    }

    public ItemStack(@Nullable Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** of: reads a stack saved by {@link #m_41739_}; unknown items give the empty stack. */
    public static ItemStack m_41712_(CompoundTag nbt) {
        ResourceLocation id = ResourceLocation.m_135820_(nbt.m_128461_("id"));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) return f_41583_;
        ItemStack stack = new ItemStack(item, nbt.m_128445_("Count"));
        if (nbt.m_128425_("tag", 10)) stack.tag = nbt.m_128469_("tag").m_6426_();
        return stack;
    }

    /** save: writes id, Count and tag into the compound and returns it. */
    public CompoundTag m_41739_(CompoundTag nbt) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        nbt.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        nbt.m_128344_("Count", (byte) count);
        if (tag != null) nbt.m_128365_("tag", tag.m_6426_());
        return nbt;
    }

    /** isEmpty. */
    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: the item, air when empty. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(Item). */
    public boolean m_150930_(Item other) { return m_41720_() == other; }

    /** getCount. */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount. */
    public void m_41764_(int count) { this.count = count; }

    /** shrink. */
    public void m_41774_(int amount) { this.count -= amount; }

    /** copy: an independent stack (the empty stack stays shared). */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** hasTag: a non-empty tag is present. */
    public boolean m_41782_() { return tag != null && !tag.m_128456_(); }

    /** getTag, or null. */
    @Nullable
    public CompoundTag m_41783_() { return tag; }

    /** getOrCreateTag. */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void setTag(@Nullable CompoundTag tag) { this.tag = tag; }

    /** getHoverName: the custom name in display.Name, otherwise the item's name. */
    public Component m_41786_() {
        if (tag != null && tag.m_128425_("display", 10)) {
            CompoundTag display = tag.m_128469_("display");
            if (display.m_128425_("Name", 8)) {
                // Leaves an unreadable or null name in the tag; the game removes display.Name in
                // that case.
                try {
                    Component name = Component.Serializer.m_130701_(display.m_128461_("Name"));
                    if (name != null) return name;
                } catch (RuntimeException ignored) {
                    // a broken name falls back to the item's name
                }
            }
        }
        return m_41720_().m_41466_();
    }

    /** isSameItem. */
    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }

    /** isSameItemSameTags. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        return Objects.equals(a.tag, b.tag);
    }

    @Override
    public String toString() { return m_41613_() + " " + m_41720_(); }
}
