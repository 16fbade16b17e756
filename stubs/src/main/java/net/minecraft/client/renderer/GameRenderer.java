// Stand-in for Minecraft 1.20.1: the frame renderer, owner of the light map and the core shaders. Plain here.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer() {
    }

    /** lightTexture */
    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** The shader for position-and-colour geometry. */
    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }
}
