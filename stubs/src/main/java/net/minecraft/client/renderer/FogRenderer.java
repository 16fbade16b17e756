// Stand-in for Minecraft 1.20.1: sets up fog for the frame. Plain here.
package net.minecraft.client.renderer;

/**
 * Sets no fog state, unlike the real class.
 */
public class FogRenderer {
    /** setupNoFog */
    public static void m_109017_() {
    }
}
