// Stand-in for Minecraft 1.20.1: an entity type. Placeholder until the part that uses it fills it in.
package net.minecraft.world.entity;

public class EntityType<T> {
}
