// Stand-in for Minecraft 1.20.1: LevelResource, a named place inside the world folder. ROOT is the world folder itself.
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** ROOT: the world folder. */
    public static final LevelResource f_78182_ = new LevelResource(".");

    private final String id;

    public LevelResource(String id) { this.id = id; }

    /** The path inside the world folder. */
    public String getId() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
