// Stand-in for Minecraft 1.20.1: the structure template manager. Placeholder until the part that uses it fills it in (the server makes it over its ResourceManager).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    public StructureTemplateManager(ResourceManager resources) {
    }
}
