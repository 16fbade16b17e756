// Stand-in for Minecraft 1.20.1: an entity attribute. Placeholder until the part that uses it fills it in.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
