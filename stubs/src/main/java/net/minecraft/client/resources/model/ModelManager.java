// Stand-in for Minecraft 1.20.1: the loaded block and item models. Plain here: it holds the block model shaper.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockModelShaper;

public class ModelManager {
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();

    public ModelManager() {
    }

    /** getBlockModelShaper */
    public BlockModelShaper m_119430_() {
        return blockModelShaper;
    }
}
