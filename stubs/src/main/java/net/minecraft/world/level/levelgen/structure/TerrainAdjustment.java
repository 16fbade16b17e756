// Stand-in for Minecraft 1.20.1: TerrainAdjustment, how the terrain is shaped around a structure (none, bury, beards, encapsulate).
package net.minecraft.world.level.levelgen.structure;

public enum TerrainAdjustment {
    NONE("none"), BURY("bury"), BEARD_THIN("beard_thin"), BEARD_BOX("beard_box"), ENCAPSULATE("encapsulate");

    private final String id;

    TerrainAdjustment(String id) { this.id = id; }

    /** getSerializedName. */
    public String m_7912_() { return id; }
}
