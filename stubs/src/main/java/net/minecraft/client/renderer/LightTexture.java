// Stand-in for Minecraft 1.20.1: the light map texture geometry samples for block and sky light. Plain here (no texture).
package net.minecraft.client.renderer;

/**
 * Binds nothing, unlike the real light map.
 */
public class LightTexture {
    public LightTexture() {
    }

    /** turnOnLightLayer */
    public void m_109896_() {
    }

    /** turnOffLightLayer */
    public void m_109891_() {
    }
}
