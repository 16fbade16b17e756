// Stand-in for Minecraft 1.20.1: NarrationElementOutput, what a widget tells the screen reader. Plain: callers (or tests) collect the lines.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface NarrationElementOutput {
    /** Internal: one narration line of the given kind. */
    void add(NarratedElementType type, Component text);
}
