// Stand-in for Minecraft 1.20.1: InteractionResult, the outcome of using an item or block. Plain enum with the side-dependent success factory.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    /**
     * Minecraft also has CONSUME_PARTIAL.
     */
    FAIL;

    /** sidedSuccess: SUCCESS on the client, CONSUME on the server. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
