/*
 * Holds the placement options of a kit piece as an immutable record, whose with-methods each
 * return a copy with one field changed. save and load turn it into NBT and back, and write and
 * read carry that same tag over a network buffer. PreviewRequest encodes its options with write
 * and decodes them with read.
 */
package de.peldedor.blueprints.kit;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** Placement options of a kit piece. */
public record KitOptions(boolean processors, Terrain terrain, boolean loot, boolean entities,
                         boolean allowOverlap, long seed) {

    public enum Terrain { AUTO, NONE, BEARD, BURY }

    public static final KitOptions DEFAULT = new KitOptions(true, Terrain.AUTO, true, true, false, 0L);

    public KitOptions withSeed(long s) { return new KitOptions(processors, terrain, loot, entities, allowOverlap, s); }

    public KitOptions withLoot(boolean l) { return new KitOptions(processors, terrain, l, entities, allowOverlap, seed); }

    public KitOptions withEntities(boolean e) { return new KitOptions(processors, terrain, loot, e, allowOverlap, seed); }

    public KitOptions withProcessors(boolean p) { return new KitOptions(p, terrain, loot, entities, allowOverlap, seed); }

    public KitOptions withTerrain(Terrain t) { return new KitOptions(processors, t, loot, entities, allowOverlap, seed); }

    public KitOptions withAllowOverlap(boolean a) { return new KitOptions(processors, terrain, loot, entities, a, seed); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128379_("Processors", processors);
        t.m_128359_("Terrain", terrain.name());
        t.m_128379_("Loot", loot);
        t.m_128379_("Entities", entities);
        t.m_128379_("AllowOverlap", allowOverlap);
        t.m_128356_("Seed", seed);
        return t;
    }

    public static KitOptions load(CompoundTag t) {
        // An empty tag yields DEFAULT as a whole; a non-empty tag is read field by field, so
        // missing fields fall back as shown below.
        if (t.m_128456_()) return DEFAULT;
        Terrain terrain;
        try {
            // A stored name that matches no constant throws here, and AUTO is used instead of
            // failing the load.
            terrain = Terrain.valueOf(t.m_128461_("Terrain"));
        } catch (IllegalArgumentException e) {
            terrain = Terrain.AUTO;
        }
        // Processors is true when its key is absent, but Loot, Entities and AllowOverlap read as
        // false when absent, so a partial tag is not the same as DEFAULT.
        return new KitOptions(!t.m_128441_("Processors") || t.m_128471_("Processors"), terrain,
                t.m_128471_("Loot"), t.m_128471_("Entities"),
                t.m_128471_("AllowOverlap"), t.m_128454_("Seed"));
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130079_(save());
    }

    public static KitOptions read(FriendlyByteBuf buf) {
        CompoundTag t = buf.m_130260_();
        // A null tag read from the buffer yields DEFAULT.
        return t == null ? DEFAULT : load(t);
    }
}
