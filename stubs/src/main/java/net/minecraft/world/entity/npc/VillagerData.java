// Stand-in for Minecraft 1.20.1: VillagerData, a villager's type, profession and level (1-5), saved as the VillagerData
// compound {type, profession, level}; the experience each level starts at.
package net.minecraft.world.entity.npc;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record VillagerData(String type, String profession, int level) {
    /** Experience at which levels 1 to 5 start. */
    private static final int[] LEVEL_XP = {0, 10, 70, 150, 250};

    /** A new villager's data: plains, no profession, level 1. */
    public static VillagerData initial() { return new VillagerData("minecraft:plains", "minecraft:none", 1); }

    /** getMinXpPerLevel: the experience a villager of this level has at least (0 outside 1-5). */
    public static int m_35572_(int level) {
        // Level 5 gives 250 here; the game gives 0 for it, admitting only levels 1-4.
        return level >= 1 && level <= 5 ? LEVEL_XP[level - 1] : 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", type);
        tag.m_128359_("profession", profession);
        tag.m_128405_("level", level);
        return tag;
    }

    /** Reads the compound; missing parts keep the initial values. */
    public static VillagerData load(Tag tag) {
        VillagerData d = initial();
        if (!(tag instanceof CompoundTag c)) return d;
        return new VillagerData(c.m_128425_("type", 8) ? c.m_128461_("type") : d.type,
                c.m_128425_("profession", 8) ? c.m_128461_("profession") : d.profession,
                c.m_128441_("level") ? Math.max(1, c.m_128451_("level")) : d.level);
    }
}
