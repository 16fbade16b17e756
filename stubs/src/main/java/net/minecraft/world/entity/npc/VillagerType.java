// Stand-in for Minecraft 1.20.1: a villager type. Placeholder until the part that uses it fills it in.
package net.minecraft.world.entity.npc;

public class VillagerType {
}
