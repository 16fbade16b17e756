package de.peldedor.blueprints.terraform.worldgen;

import de.peldedor.blueprints.terraform.TerraformInput;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * A world-gen run: which entry, where (the points and shape of the
 * {@link TerraformInput}), with which seed, how often, and how it is
 * oriented.
 */
public record WorldGenRequest(
        String id,
        WorldGenEntry.Kind kind,
        TerraformInput input,
        long seed,
        int count,
        Rotation rotation,
        Mirror mirror,
        /**
         * Whether placed features run with their placement rules instead of
         * placing their configured feature directly at the origin.
         */
        boolean rules,
        boolean snap) {

    /** Upper bound for {@link #count}. */
    public static final int MAX_COUNT = 256;

    public WorldGenRequest {
        // Count is clamped to 1..MAX_COUNT here, so both loading and direct construction yield a
        // usable value; e.g. 0 becomes 1 and 999 becomes 256.
        count = Math.max(1, Math.min(MAX_COUNT, count));
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Id", id);
        t.m_128359_("Kind", kind.name());
        t.m_128365_("Input", input.save());
        t.m_128356_("Seed", seed);
        t.m_128405_("Count", count);
        t.m_128359_("Rotation", rotation.name());
        t.m_128359_("Mirror", mirror.name());
        t.m_128379_("Rules", rules);
        t.m_128379_("Snap", snap);
        return t;
    }

    public static WorldGenRequest load(CompoundTag t) {
        WorldGenEntry.Kind kind;
        // An unknown or missing kind name falls back to FEATURE instead of failing the whole load.
        try {
            kind = WorldGenEntry.Kind.valueOf(t.m_128461_("Kind"));
        } catch (IllegalArgumentException e) {
            kind = WorldGenEntry.Kind.FEATURE;
        }
        Rotation rotation;
        try {
            rotation = Rotation.valueOf(t.m_128461_("Rotation"));
        } catch (IllegalArgumentException e) {
            rotation = Rotation.NONE;
        }
        Mirror mirror;
        try {
            mirror = Mirror.valueOf(t.m_128461_("Mirror"));
        } catch (IllegalArgumentException e) {
            mirror = Mirror.NONE;
        }
        return new WorldGenRequest(
                t.m_128461_("Id"),
                kind,
                TerraformInput.load(t.m_128469_("Input")),
                t.m_128454_("Seed"),
                t.m_128441_("Count") ? t.m_128451_("Count") : 1,
                rotation,
                mirror,
                t.m_128471_("Rules"),
                !t.m_128441_("Snap") || t.m_128471_("Snap"));
    }
}
