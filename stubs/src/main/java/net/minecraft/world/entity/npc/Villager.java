// Stand-in for Minecraft 1.20.1: Villager (saved VillagerData and Xp). A natural villager takes the type of its biome.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Villager extends AgeableMob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        fields.define("VillagerData", VillagerData.initial().save()).define("Xp", 0);
    }

    public VillagerData villagerData() { return VillagerData.load(fields.get("VillagerData")); }

    public void setVillagerData(VillagerData data) { fields.set("VillagerData", data.save()); }

    @Override
    public boolean m_6573_(@Nullable Player player) { return false; }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        String biome;
        try {
            biome = level.m_204166_(m_20183_()).m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("plains");
        } catch (RuntimeException e) {
            biome = "plains"; // a level without biomes (a capture of blocks only)
        }
        // Biome names are matched by word here, so badlands biomes give plains, while Minecraft's
        // villager type table maps them to desert by biome key.
        String type = biome.contains("desert") ? "desert" : biome.contains("jungle") ? "jungle"
                : biome.contains("savanna") ? "savanna" : biome.contains("snow") || biome.contains("ice") ? "snow"
                : biome.contains("swamp") ? "swamp" : biome.contains("taiga") ? "taiga" : "plains";
        ResourceLocation id = new ResourceLocation(type);
        if (!BuiltInRegistries.f_256934_.containsKey(id)) id = new ResourceLocation("plains");
        VillagerData d = villagerData();
        setVillagerData(new VillagerData(id.toString(), d.profession(), d.level()));
    }
}
