// Stand-in for Minecraft 1.20.1: scheduled-tick access that drops every tick.
package net.minecraft.world.ticks;

public final class BlackholeTickAccess {
    private static final LevelTickAccess<Object> EMPTY = new LevelTickAccess<>() {};

    private BlackholeTickAccess() {}

    /** emptyLevelList. */
    @SuppressWarnings("unchecked")
    public static <T> LevelTickAccess<T> m_193145_() { return (LevelTickAccess<T>) EMPTY; }
}
