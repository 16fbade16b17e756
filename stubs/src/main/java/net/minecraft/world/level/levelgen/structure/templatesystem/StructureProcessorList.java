// Stand-in for Minecraft 1.20.1: a list of structure processors. Placeholder until the part that uses it fills it in.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureProcessorList {
}
