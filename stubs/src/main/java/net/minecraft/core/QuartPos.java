// Stand-in for Minecraft 1.20.1: coordinates on the 4x4x4 biome grid. Real shifts.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    /** block -> quart */
    public static int m_175400_(int block) { return block >> 2; }
    /** quart -> first block of the cell */
    public static int m_175402_(int quart) { return quart << 2; }
    /** section / chunk -> first quart */
    public static int m_175404_(int section) { return section << 2; }
    /** quart -> section / chunk */
    public static int m_175406_(int quart) { return quart >> 2; }
}
