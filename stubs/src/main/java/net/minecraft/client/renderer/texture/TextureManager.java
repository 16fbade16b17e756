// Stand-in for Minecraft 1.20.1: the registered textures by id. Here a map of the dynamic textures registered and not yet released.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counts = new HashMap<>();

    public TextureManager() {
    }

    /** register a dynamic texture under a fresh id {@code minecraft:dynamic/<prefix>_<n>}. */
    public synchronized ResourceLocation m_118490_(String prefix, DynamicTexture texture) {
        int n = counts.merge(prefix, 1, Integer::sum);
        ResourceLocation id = new ResourceLocation("dynamic/" + prefix + "_" + n);
        textures.put(id, texture);
        return id;
    }

    /** release: forgets the texture. */
    public synchronized void m_118513_(ResourceLocation id) {
        // Only forgets the id; the real release also closes the texture.
        textures.remove(id);
    }
}
