// Stand-in for Minecraft 1.20.1: a jigsaw template pool. Placeholder until the part that uses it fills it in.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
}
