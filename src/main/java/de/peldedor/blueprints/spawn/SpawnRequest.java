/*
 * Holds a list of entity designs and their spawn placement, and converts both to and from a
 * CompoundTag. The copying constructor stores the result of copy() for each design and the
 * placement rather than the caller's objects. load reads at most MAX_DESIGNS design entries, drops
 * any that load as null, and loads the placement from its own sub-tag.
 */
package de.peldedor.blueprints.spawn;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Entity designs plus their placement, savable to NBT. */
public final class SpawnRequest
{
    /**
     * Enforced only by load; the designs list itself accepts any number of entries.
     */
    public static final int MAX_DESIGNS = 16;

    public final List<EntityDesign> designs = new ArrayList<>();
    public SpawnPlacement placement = new SpawnPlacement();

    public SpawnRequest() {}

    public SpawnRequest(List<EntityDesign> designs, SpawnPlacement placement)
    {
        for (var d : designs) this.designs.add(d.copy());
        this.placement = placement.copy();
    }

    public CompoundTag save()
    {
        var tag = new CompoundTag();
        var list = new ListTag();
        // Designs are written in list order, which load preserves, so design indices stored in
        // spots stay valid.
        for (var d : designs) list.add(d.save());
        tag.m_128365_("designs", list);
        tag.m_128365_("placement", placement.save());
        return tag;
    }

    public static SpawnRequest load(CompoundTag tag)
    {
        var r = new SpawnRequest();
        var list = tag.m_128437_("designs", 10); // 10 = compound tag type
        for (int i = 0; i < list.size() && i < MAX_DESIGNS; i++)
        {
            var d = EntityDesign.load(list.m_128728_(i));
            if (d != null) r.designs.add(d);
        }
        r.placement = SpawnPlacement.load(tag.m_128469_("placement"));
        return r;
    }
}
