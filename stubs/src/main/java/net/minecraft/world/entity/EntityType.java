// Stand-in for Minecraft 1.20.1: a kind of entity: how to make one, its size, spawning category and whether commands may summon
// it. Makes entities, alone or with their passengers from NBT.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class EntityType<T extends Entity> {
    /** Makes a new entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable
        T create(EntityType<T> type, Level level);
    }

    /** HORSE */
    public static final EntityType<Horse> f_20457_ = VanillaEntityTypes.type("horse");
    /** WITHER_SKELETON */
    public static final EntityType<WitherSkeleton> f_20497_ = VanillaEntityTypes.type("wither_skeleton");

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final boolean summonable;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean summonable) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.summonable = summonable;
    }

    /** The registry id, or null when not registered. */
    @Nullable
    public ResourceLocation id() { return BuiltInRegistries.ENTITY_TYPE.m_7981_(this); }

    /** create: a new entity of this type in the level (not added to it), or null when this type cannot be made so. */
    @Nullable
    public T m_20615_(Level level) { return factory.create(this, level); }

    /** byString: the type with this id. */
    public static Optional<EntityType<?>> m_20632_(String id) {
        return BuiltInRegistries.ENTITY_TYPE.m_6612_(ResourceLocation.m_135820_(id));
    }

    /** create: a new entity of the type the tag's {@code id} names, loaded from the tag. */
    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return m_20632_(tag.m_128461_("id")).<Entity>map(t -> t.m_20615_(level)).map(e -> {
            e.m_20258_(tag);
            return e;
        });
    }

    /** loadEntityRecursive: the entity of the tag and its passengers, each passed through {@code after}; null when it cannot be made. */
    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        Entity entity = create(tag, level).map(after).orElse(null);
        if (entity == null) return null;
        if (tag.m_128425_("Passengers", Tag.TAG_LIST)) {
            ListTag list = tag.m_128437_("Passengers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                Entity passenger = m_20645_(list.m_128728_(i), level, after);
                // Minecraft calls startRiding(entity, true) here, forcing the ride; this stub
                // calls the one-argument form.
                if (passenger != null) passenger.startRiding(entity);
            }
        }
        return entity;
    }

    /** canSummon. */
    public boolean m_20654_() { return summonable; }

    /** getCategory. */
    public MobCategory m_20674_() { return category; }

    /** getWidth. */
    public float m_20678_() { return width; }

    /** getHeight. */
    public float m_20679_() { return height; }

    /** getAABB: the box of an entity of this type standing at a position. */
    public AABB m_20585_(double x, double y, double z) {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    /** getDescriptionId: {@code entity.<namespace>.<path>}. */
    public String m_20675_() {
        ResourceLocation id = id();
        // An unregistered type gives entity.unregistered here; Minecraft gives
        // entity.unregistered_sadface.
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** getDescription: the translated name. */
    public Component m_20676_() { return Component.m_237115_(m_20675_()); }

    @Override
    public String toString() { return "EntityType[" + id() + "]"; }
}
