// Stand-in for Minecraft 1.20.1: a status effect type. Placeholder until the part that uses it fills it in.
package net.minecraft.world.effect;

public class MobEffect {
}
