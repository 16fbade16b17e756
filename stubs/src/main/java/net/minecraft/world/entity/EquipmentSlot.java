// Stand-in for Minecraft 1.20.1: EquipmentSlot, where a living entity holds or wears an item. Hands and the four armour slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(true, 0),
    OFFHAND(true, 1),
    FEET(false, 0),
    LEGS(false, 1),
    CHEST(false, 2),
    HEAD(false, 3);

    private final boolean hand;
    private final int index;

    EquipmentSlot(boolean hand, int index) {
        this.hand = hand;
        this.index = index;
    }

    /** True for the two hand slots. */
    public boolean isHand() { return hand; }

    /** Index within its kind: hands 0-1, armour 0 (feet) to 3 (head). */
    public int index() { return index; }
}
