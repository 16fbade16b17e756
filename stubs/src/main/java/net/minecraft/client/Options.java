// Stand-in for Minecraft 1.20.1: the client's options. Here the render distance and the key mappings (every mapping created, the mod's among them).
package net.minecraft.client;

import java.util.List;

public class Options {
    /**
     * Fixed at 12; Minecraft's option is user-set.
     */
    private final int renderDistance = 12;

    public Options() {
    }

    /** getEffectiveRenderDistance: the render distance in chunks, capped by the integrated server's view distance in a world. */
    public int m_193772_() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != null) return Math.min(renderDistance, mc.f_91073_.serverLevel().viewDistance());
        return renderDistance;
    }

    /** The key mappings: every mapping created so far, in order. */
    public List<KeyMapping> keyMappings() { return List.copyOf(KeyMapping.ALL); }
}
