// Stand-in for Minecraft 1.20.1: Cat (saved variant as a cat-variant id, CollarColor). Natural cats get a random variant.
package net.minecraft.world.entity.animal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
        fields.define("variant", "minecraft:tabby").define("CollarColor", ByteTag.m_128266_((byte) DyeColor.RED.m_41060_()));
    }

    public String variant() { return fields.getString("variant"); }

    @Override
    protected void rollVariants(RandomSource random, ServerLevelAccessor level) {
        // Ignores the moon phase and never rolls all_black; Minecraft draws full-moon cats from a
        // tag that includes it.
        List<ResourceLocation> ids = new ArrayList<>(BuiltInRegistries.f_256754_.keySet());
        ids.remove(new ResourceLocation("all_black"));
        if (!ids.isEmpty()) fields.set("variant", ids.get(random.m_188503_(ids.size())).toString());
    }
}
