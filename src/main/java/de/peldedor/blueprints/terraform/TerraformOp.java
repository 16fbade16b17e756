/*
 * One terraform operation: rule set id, params, material overrides and input, plus NBT save and
 * load. The constructor keeps unmodifiable copies, and Map.copyOf throws on null keys or values.
 * load reads the stored params back by tag type and caps the params and materials it reads.
 */
package de.peldedor.blueprints.terraform;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * One terraform operation: rule set id, parameters, material overrides and
 * input, storable as NBT.
 */
public record TerraformOp(
        String ruleSet,
        Map<String, Object> params,
        Map<String, String> materials,
        TerraformInput input) {

    public TerraformOp {
        params = Map.copyOf(params);
        materials = Map.copyOf(materials);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("RuleSet", ruleSet);
        CompoundTag p = new CompoundTag();
        for (var e : params.entrySet()) {
            // Integers and booleans are stored typed; any other value is stored as its toString
            // text and does not come back with its original type.
            if (e.getValue() instanceof Integer i) p.m_128405_(e.getKey(), i);
            else if (e.getValue() instanceof Boolean b) p.m_128379_(e.getKey(), b);
            else if (e.getValue() != null) p.m_128359_(e.getKey(), e.getValue().toString());
        }
        tag.m_128365_("Params", p);
        CompoundTag m = new CompoundTag();
        materials.forEach(m::m_128359_);
        tag.m_128365_("Materials", m);
        tag.m_128365_("Input", input.save());
        return tag;
    }

    public static TerraformOp load(CompoundTag tag) {
        Map<String, Object> params = new LinkedHashMap<>();
        CompoundTag p = tag.m_128469_("Params");
        int count = 0;
        for (String key : p.m_128431_()) {
            // The check passes for counts 0 to 128, so up to 129 keys are read; the 130th triggers
            // the break.
            if (count++ > 128) break;
            Tag t = p.m_128423_(key);
            if (t == null) continue;
            // Only tag types 1, 2 to 4 and 8 are kept; a param stored under any other type is
            // dropped.
            switch (t.m_7060_()) {
                case 1 -> params.put(key, p.m_128471_(key));
                case 2, 3, 4 -> params.put(key, p.m_128451_(key));
                case 8 -> params.put(key, p.m_128461_(key));
                default -> {
                }
            }
        }
        Map<String, String> materials = new LinkedHashMap<>();
        CompoundTag m = tag.m_128469_("Materials");
        // At most 64 materials are kept, in key-set order; later keys are still iterated but
        // ignored.
        for (String key : m.m_128431_()) if (materials.size() < 64) materials.put(key, m.m_128461_(key));
        return new TerraformOp(tag.m_128461_("RuleSet"), params, materials,
                TerraformInput.load(tag.m_128469_("Input")));
    }
}
