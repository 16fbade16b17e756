// Stand-in for Minecraft 1.20.1: Wolf (saved CollarColor).
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.ByteTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal {
    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        fields.define("CollarColor", ByteTag.m_128266_((byte) DyeColor.RED.m_41060_()));
    }
}
