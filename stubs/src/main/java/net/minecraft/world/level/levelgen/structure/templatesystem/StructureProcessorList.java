// Stand-in for Minecraft 1.20.1: StructureProcessorList, a registered list of structure processors.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

public class StructureProcessorList {
    private final List<StructureProcessor> list;

    public StructureProcessorList(List<StructureProcessor> list) { this.list = List.copyOf(list); }

    /** list. */
    public List<StructureProcessor> m_74425_() { return list; }

    @Override
    public String toString() { return "ProcessorList" + list; }
}
