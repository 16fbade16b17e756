package de.peldedor.blueprints.spawn;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * One placeable entity variant: which type it is and how it is dressed. The dressing is an NBT overlay
 * merged onto the entity's own freshly saved data, so keys it does not name keep their vanilla values.
 */
public final class EntityDesign {

    /** Designer-only metadata, kept inside the overlay. */
    public static final String META = "architect";

    /** Never kept from an overlay — entity identity and transient live state. */
    public static final Set<String> NEVER = Set.of(
            "id", "UUID", "Pos", "Motion", "Rotation", "Dimension", "Passengers", "Brain",
            "FallDistance", "OnGround", "PortalCooldown", "HurtTime", "HurtByTimestamp",
            "DeathTime", "FallFlying", "SleepingX", "SleepingY", "SleepingZ", "ForgeCaps",
            "WorldUUIDLeast", "WorldUUIDMost", "Paper.Origin", "TileX", "TileY", "TileZ");

    public ResourceLocation type;
    public CompoundTag overlay = new CompoundTag();
    public int weight = 1;
    public boolean randomVariants;

    public EntityDesign(ResourceLocation type) {
        this.type = type;
    }

    @Nullable
    public EntityType<?> entityType() {
        return ForgeRegistries.ENTITY_TYPES.getValue(type);
    }

    public EntityDesign copy() {
        EntityDesign d = new EntityDesign(type);
        // The overlay is deep-copied so edits to the copy never reach this design.
        d.overlay = overlay.m_6426_();
        d.weight = weight;
        d.randomVariants = randomVariants;
        return d;
    }

    public CompoundTag meta() {
        return overlay.m_128469_(META);
    }

    public boolean metaFlag(String key, boolean fallback) {
        CompoundTag meta = meta();
        // A missing key yields the fallback, while a stored false stays false.
        return meta.m_128441_(key) ? meta.m_128471_(key) : fallback;
    }

    public void setMetaFlag(String key, boolean value) {
        // The metadata compound is written back after the change, so the flag sticks even when
        // META was absent before.
        CompoundTag meta = overlay.m_128469_(META);
        meta.m_128379_(key, value);
        overlay.m_128365_(META, meta);
    }

    /** Designer preview: the overlay merged onto a copy of {@code base}. */
    public static CompoundTag effective(CompoundTag base, CompoundTag overlay) {
        // Both sides are copied, so neither the base nor the overlay is changed by the merge.
        return base.m_6426_().m_128391_(overlay.m_6426_());
    }

    /**
     * Applies the overlay to a live entity: metadata and {@link #NEVER} keys are stripped, a "tamed" flag
     * sets the owner, and the rest is merged onto the entity's saved data before it is loaded back.
     */
    public static void applyTo(Entity entity, CompoundTag overlay, @Nullable UUID owner) {
        // Starting from the entity's own saved data keeps every key the overlay does not name.
        CompoundTag full = entity.m_20240_(new CompoundTag());
        CompoundTag clean = overlay.m_6426_();
        CompoundTag meta = clean.m_128469_(META);
        // Metadata is read before it is removed, because the tamed flag lives inside it.
        clean.m_128473_(META);
        for (String key : NEVER) clean.m_128473_(key);

        // Taming needs both the flag and an owner; with no owner the overlay stays untamed.
        if (meta.m_128471_("tamed") && owner != null) {
            clean.m_128362_("Owner", owner);
            clean.m_128379_("Tame", true);
        }
        // Merging after stripping keeps the entity's id, UUID, position and other NEVER keys from
        // being overwritten.
        full.m_128391_(clean);
        entity.m_20258_(full);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("type", type.toString());
        tag.m_128365_("nbt", overlay.m_6426_());
        tag.m_128405_("weight", weight);
        tag.m_128379_("randomVariants", randomVariants);
        return tag;
    }

    @Nullable
    public static EntityDesign load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("type"));
        if (id == null) return null;
        EntityDesign d = new EntityDesign(id);
        d.overlay = tag.m_128469_("nbt").m_6426_();
        // A stored weight below 1 is raised to 1; a missing weight also gives 1.
        d.weight = tag.m_128441_("weight") ? Math.max(1, tag.m_128451_("weight")) : 1;
        d.randomVariants = tag.m_128471_("randomVariants");
        return d;
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("type", type.toString());
        // Default values are left out, so a plain entry holds only type and nbt.
        if (weight != 1) o.addProperty("weight", weight);
        if (randomVariants) o.addProperty("randomVariants", true);
        o.addProperty("nbt", overlay.toString());
        return o;
    }

    public static EntityDesign fromJson(JsonObject o) throws CommandSyntaxException {
        ResourceLocation id = new ResourceLocation(o.get("type").getAsString());
        EntityDesign d = new EntityDesign(id);
        if (o.has("nbt")) d.overlay = TagParser.m_129359_(o.get("nbt").getAsString());
        // Weights below 1 are raised to 1, the same rule load applies.
        if (o.has("weight")) d.weight = Math.max(1, o.get("weight").getAsInt());
        if (o.has("randomVariants")) d.randomVariants = o.get("randomVariants").getAsBoolean();
        return d;
    }

    /** The numeric value of {@code tag}, or 0 when it is not a number. */
    static double num(@Nullable Tag tag) {
        return numOf(tag);
    }

    public static double numOf(@Nullable Tag tag) {
        return tag instanceof NumericTag n ? n.m_7061_() : 0;
    }
}
