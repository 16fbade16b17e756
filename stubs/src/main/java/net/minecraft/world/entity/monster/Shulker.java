// Stand-in for Minecraft 1.20.1: Shulker (saved Color as the dye id, 16 = no colour).
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.ByteTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Shulker extends Monster {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
        fields.define("Color", ByteTag.m_128266_((byte) 16));
    }
}
