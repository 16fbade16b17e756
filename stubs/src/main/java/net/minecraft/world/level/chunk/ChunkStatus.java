// Stand-in for Minecraft 1.20.1: how far a chunk has been generated. Chunks here are whole (FULL) from the start.
package net.minecraft.world.level.chunk;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes");
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
