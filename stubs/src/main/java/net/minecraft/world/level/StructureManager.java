// Stand-in for Minecraft 1.20.1: StructureManager, a level's view of its structures as structure pieces see it while they
// place themselves. Here it only names the level (no structure starts are kept).
package net.minecraft.world.level;

public class StructureManager {
    private final LevelAccessor level;

    public StructureManager(LevelAccessor level) { this.level = level; }

    /** The level the pieces are placed in (internal). */
    public LevelAccessor level() { return level; }
}
