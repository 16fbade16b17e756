// Stand-in for Minecraft 1.20.1: a villager profession (none, farmer, librarian...); the vanilla ones are registered by the
// entity content.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
    private final String name;

    public VillagerProfession(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
