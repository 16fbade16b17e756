// Stand-in for Minecraft 1.20.1: a sprite placed in a texture atlas. Here it wraps its contents.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(SpriteContents contents) {
        this.contents = contents;
    }

    /** contents */
    public SpriteContents m_245424_() {
        return contents;
    }
}
