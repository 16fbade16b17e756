// Stand-in for Minecraft 1.20.1: ZombieVillager (saved VillagerData like a villager's).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.level.Level;

/**
 * Minecraft also saves Offers, Gossips and ConversionTime, and gives a natural zombie villager its
 * biome's type.
 */
public class ZombieVillager extends Zombie {
    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
        fields.define("VillagerData", VillagerData.initial().save()).define("Xp", 0);
    }

    public VillagerData villagerData() { return VillagerData.load(fields.get("VillagerData")); }
}
