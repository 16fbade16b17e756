// Stand-in for Minecraft 1.20.1: a particle to show. Nothing draws particles here.
package net.minecraft.core.particles;

/**
 * Declares no methods, unlike the game's interface, which has getType and write methods.
 */
public interface ParticleOptions {
}
