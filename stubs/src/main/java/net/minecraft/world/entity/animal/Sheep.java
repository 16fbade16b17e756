// Stand-in for Minecraft 1.20.1: Sheep (saved Color as the dye id, Sheared). Natural sheep are mostly white.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.ByteTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Sheep extends AgeableMob {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
        fields.define("Color", ByteTag.m_128266_((byte) 0)).define("Sheared", false);
    }

    public DyeColor color() {
        int id = fields.getInt("Color") & 15;
        for (DyeColor c : DyeColor.values()) if (c.m_41060_() == id) return c;
        return DyeColor.WHITE;
    }

    public boolean isSheared() { return fields.getBool("Sheared"); }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        int r = random.m_188503_(100);
        // white, black, gray, light gray, brown, pink
        int color = r < 5 ? 15 : r < 10 ? 7 : r < 15 ? 8 : r < 18 ? 12 : random.m_188503_(500) == 0 ? 6 : 0;
        fields.set("Color", color);
    }
}
