// Stand-in for Minecraft 1.20.1: the saved facts of a world: its clocks and spawn point.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public class LevelData {
    private long gameTime;
    private long dayTime;
    private BlockPos spawn = new BlockPos(0, 64, 0);

    public long gameTime() { return gameTime; }

    public long dayTime() { return dayTime; }

    public BlockPos spawn() { return spawn; }

    public void setSpawn(BlockPos pos) { spawn = pos.m_7949_(); }

    /** Advances both clocks by one tick. */
    public void tick() { gameTime++; dayTime++; }

    public void setGameTime(long time) { gameTime = time; }

    public void setDayTime(long time) { dayTime = time; }
}
