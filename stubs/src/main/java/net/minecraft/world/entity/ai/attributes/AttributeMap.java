// Stand-in for Minecraft 1.20.1: AttributeMap, the attributes a living entity has. Placeholder until the part that uses it fills it in: holds the instances given to it.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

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
}
