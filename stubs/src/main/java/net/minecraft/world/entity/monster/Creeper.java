// Stand-in for Minecraft 1.20.1: Creeper (saved powered, ExplosionRadius as a byte, Fuse as a short).
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
        fields.define("powered", false).define("ExplosionRadius", ByteTag.m_128266_((byte) 3)).define("Fuse", ShortTag.m_129258_((short) 30));
    }

    public boolean isPowered() { return fields.getBool("powered"); }
}
