// Stand-in for Minecraft 1.20.1: NarratedElementType, the kind of a narration line. Only the title kind widgets use here.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    /**
     * Minecraft also has POSITION, HINT and USAGE.
     */
    TITLE
}
