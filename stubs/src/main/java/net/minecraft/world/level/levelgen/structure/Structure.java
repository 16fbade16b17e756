// Stand-in for Minecraft 1.20.1: a structure type. Placeholder until the part that uses it fills it in.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
