// Stand-in for Minecraft 1.20.1: a loaded shader program and its uniforms. Plain here (no program; the uniforms keep their values).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance {
    /** The chunk offset uniform (may be null on shaders without one). */
    public final Uniform f_173320_ = new Uniform();

    /**
     * Here the chunk offset uniform is never null.
     */
    public ShaderInstance() {
    }
}
