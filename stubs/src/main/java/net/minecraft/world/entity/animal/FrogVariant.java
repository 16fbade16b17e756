// Stand-in for Minecraft 1.20.1: a frog variant. Placeholder until the part that uses it fills it in.
package net.minecraft.world.entity.animal;

public class FrogVariant {
}
