// Stand-in for Minecraft 1.20.1: one baked model face (vertices, face direction, sprite, tint index). Here the face data without vertices.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;

    /**
     * Takes no vertex data or shade flag, unlike the real constructor.
     */
    public BakedQuad(int tintIndex, Direction direction, TextureAtlasSprite sprite) {
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
    }

    /** isTinted */
    public boolean m_111304_() {
        return tintIndex != -1;
    }

    /** getTintIndex (-1 when untinted) */
    public int m_111305_() {
        return tintIndex;
    }

    /** getDirection: the face the quad points to. */
    public Direction m_111306_() {
        return direction;
    }

    /** getSprite */
    public TextureAtlasSprite m_173410_() {
        return sprite;
    }
}
