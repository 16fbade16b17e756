// Stand-in for Minecraft 1.20.1: InteractionHand, the hand a player uses. Main hand or offhand.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
