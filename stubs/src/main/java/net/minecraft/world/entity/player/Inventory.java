// Stand-in for Minecraft 1.20.1: Inventory, a player's items. 36 main slots (0-8 the hotbar), 4 armour slots (36-39) and the offhand (40); add, remove, count, selected slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** Main slots (hotbar included). */
    public static final int MAIN_SIZE = 36;
    /** ALL_ARMOR_SLOTS: the armour slot indices (feet, legs, chest, head). */
    public static final int[] f_150068_ = {0, 1, 2, 3};
    /** The offhand's slot index, right after the main and armour slots. */
    public static final int OFFHAND_SLOT = MAIN_SIZE + 4;

    public final Player player;
    private final ItemStack[] items = new ItemStack[MAIN_SIZE];
    /** items: the main slots (hotbar included), as a list over the same slots. */
    public final List<ItemStack> f_35974_ = Arrays.asList(items);
    private final ItemStack[] armor = new ItemStack[4];
    private final ItemStack[] offhand = new ItemStack[1];
    private int selected;
    private int changes;

    public Inventory(Player player) {
        this.player = player;
        clear();
    }

    /** getSelectionSize: the hotbar's slot count. */
    public static int m_36059_() { return 9; }

    /** getContainerSize: main, armour and offhand slots. */
    public int m_6643_() { return MAIN_SIZE + armor.length + offhand.length; }

    /** getItem: the stack in a slot (empty for an unknown slot). */
    public ItemStack m_8020_(int slot) {
        ItemStack[] part = part(slot);
        return part == null ? ItemStack.f_41583_ : part[index(slot)];
    }

    /** Puts a stack into a slot. */
    public void setItem(int slot, ItemStack stack) {
        ItemStack[] part = part(slot);
        if (part != null) part[index(slot)] = stack == null ? ItemStack.f_41583_ : stack;
    }

    /** Takes up to {@code count} items out of a slot and returns them. */
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41777_();
        int n = Math.min(count, stack.m_41613_());
        taken.m_41764_(n);
        stack.m_41774_(n);
        if (stack.m_41619_()) setItem(slot, ItemStack.f_41583_);
        return taken;
    }

    /** Removes up to {@code count} of an item, slot by slot; returns how many were removed. */
    public int remove(Item item, int count) {
        int removed = 0;
        for (int slot = 0; slot < m_6643_() && removed < count; slot++) {
            if (m_8020_(slot).m_150930_(item)) removed += removeItem(slot, count - removed).m_41613_();
        }
        return removed;
    }

    /** countItem: how many of the item all slots hold. */
    public int m_18947_(Item item) {
        int n = 0;
        for (int slot = 0; slot < m_6643_(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (stack.m_150930_(item)) n += stack.m_41613_();
        }
        return n;
    }

    /**
     * add: stores the stack, first onto the selected slot's and the offhand's matching stacks, then onto
     * other matching stacks, then into free main slots. The given stack shrinks by what was stored;
     * true when it all fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int max = Math.max(1, stack.m_41720_().maxStackSize());
        int[] order = new int[MAIN_SIZE + 1];
        order[0] = selected;
        order[1] = OFFHAND_SLOT;
        for (int i = 0, k = 2; i < MAIN_SIZE; i++) if (i != selected) order[k++] = i;
        for (int slot : order) {
            ItemStack here = m_8020_(slot);
            if (stack.m_41619_()) break;
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41613_() < max) {
                int n = Math.min(max - here.m_41613_(), stack.m_41613_());
                here.m_41764_(here.m_41613_() + n);
                stack.m_41774_(n);
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.m_41619_(); slot++) {
            if (items[slot].m_41619_()) {
                ItemStack put = stack.m_41777_();
                int n = Math.min(max, stack.m_41613_());
                put.m_41764_(n);
                items[slot] = put;
                stack.m_41774_(n);
            }
        }
        // There is no creative case: in the game, a player with instabuild set loses what does not
        // fit, and add returns true.
        return stack.m_41619_();
    }

    /** placeItemBackInInventory: adds the stack; what does not fit is dropped by the player. */
    public void m_150079_(ItemStack stack) {
        if (!m_36054_(stack) && !stack.m_41619_()) player.m_36176_(stack, false);
    }

    /** The stack in the selected hotbar slot. */
    public ItemStack selectedItem() { return items[selected]; }

    public int selected() { return selected; }

    /** Selects a hotbar slot (0-8). */
    public void setSelected(int slot) {
        if (slot >= 0 && slot < m_36059_()) selected = slot;
    }

    /** setChanged: counts the change. */
    public void m_6596_() { changes++; }

    /** How often the inventory was marked changed. */
    public int changes() { return changes; }

    /** Empties every slot. */
    public void clear() {
        Arrays.fill(items, ItemStack.f_41583_);
        Arrays.fill(armor, ItemStack.f_41583_);
        Arrays.fill(offhand, ItemStack.f_41583_);
    }

    private ItemStack[] part(int slot) {
        if (slot < 0) return null;
        if (slot < MAIN_SIZE) return items;
        if (slot < MAIN_SIZE + armor.length) return armor;
        if (slot == OFFHAND_SLOT) return offhand;
        return null;
    }

    private static int index(int slot) {
        return slot < MAIN_SIZE ? slot : slot < OFFHAND_SLOT ? slot - MAIN_SIZE : 0;
    }
}
