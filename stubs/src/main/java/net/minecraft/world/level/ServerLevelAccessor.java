// Stand-in for Minecraft 1.20.1: a world accessor on the server side, which can name the server level behind it.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends LevelAccessor {
    /** getLevel. */
    ServerLevel m_6018_();
}
