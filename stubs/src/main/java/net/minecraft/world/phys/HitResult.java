// Stand-in for Minecraft 1.20.1: HitResult, what a look ray met. Carries the hit point and its kind (miss, block, entity).
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) { this.location = location; }

    /** getType. */
    public abstract Type m_6662_();

    /** The point where the ray ended. */
    public Vec3 location() { return location; }

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
