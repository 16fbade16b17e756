// Stand-in for Minecraft 1.20.1: a painting variant. Placeholder until the part that uses it fills it in.
package net.minecraft.world.entity.decoration;

public class PaintingVariant {
}
