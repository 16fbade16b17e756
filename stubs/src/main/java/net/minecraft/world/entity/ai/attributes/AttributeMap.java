// Stand-in for Minecraft 1.20.1: AttributeMap, the attributes a living entity has (filled from DefaultAttributes for its
// type); saved and loaded as the {@code Attributes} list of {Name, Base}.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();

    /** hasAttribute. */
    public boolean m_22171_(Attribute attribute) { return instances.containsKey(attribute); }

    /** The instance for an attribute, or null when the entity lacks it. */
    @Nullable
    public AttributeInstance instance(Attribute attribute) { return instances.get(attribute); }

    /** Gives the entity an attribute with a base value (replacing an earlier one). */
    public AttributeInstance add(Attribute attribute, double base) {
        AttributeInstance inst = new AttributeInstance(attribute, base);
        instances.put(attribute, inst);
        return inst;
    }

    public List<AttributeInstance> instances() { return new ArrayList<>(instances.values()); }

    /** The value of an attribute, or its default when the entity lacks it. */
    public double value(Attribute attribute) {
        AttributeInstance inst = instances.get(attribute);
        // Minecraft throws IllegalArgumentException when the entity's type lacks the attribute;
        // this stub returns the attribute's default value instead.
        return inst == null ? attribute.m_22082_() : inst.value();
    }

    /** save: one {Name, Base} entry per attribute. */
    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance inst : instances.values()) list.add(inst.save());
        return list;
    }

    /** load: entries naming an attribute this entity has set its base; the others are skipped. */
    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("Name"));
            Attribute attribute = id == null ? null : BuiltInRegistries.f_256951_.m_7745_(id);
            AttributeInstance inst = attribute == null ? null : instances.get(attribute);
            if (inst != null) inst.load(entry);
        }
    }
}
